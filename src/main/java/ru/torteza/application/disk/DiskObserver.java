/*
 * Reports the free space of the program's home directory to the server in whole megabytes, sending
 * only when the value differs from the last report, and checks again every ten minutes until the
 * thread is interrupted.
 */
package ru.torteza.application.disk;

import java.io.File;

import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.PathUtils;

/**
 * Раз в 10 минут сообщает серверу свободное место (Мб) на диске программы, если оно изменилось
 */
public class DiskObserver implements Runnable {

    private final ClientInterface clientInterface;
    /**
     * Last reported value in megabytes; starting at -1 makes the first check always send, because
     * the computed free space is never negative.
     */
    private int last = -1;

    public DiskObserver(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            int free = (int) (new File(PathUtils.getAppHome()).getUsableSpace() / 1024 / 1024);
            if (free != last) {
                last = free;
                clientInterface.sendSpace(free);
            }
            try {
                Thread.sleep(10 * 60 * 1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
