/*
 * On the first disk error, sends a SoftwareFault event and starts a background thread that reboots
 * ten minutes later; later calls do nothing.
 */
package ru.torteza.application;

import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.queue.DiskErrorListener;

public class AppDiskErrorListener implements DiskErrorListener {
    private boolean error;
    private ClientInterface client;

    public AppDiskErrorListener(ClientInterface client) {
        this.client = client;
    }

    public void onDiskError() {
        // The flag is never reset, so repeated errors send one event and start one reboot timer.
        if(!error) {
            error = true;
            if(client != null) {
                client.sendEvent(new Event(EventType.SoftwareFault, "hdd error"));
            }
            Thread th = new Thread(new LocalRunner(), "LocalRunner");
            // Daemon, so the pending timer does not keep the JVM alive.
            th.setDaemon(true);
            th.start();
        }
    }

    // Перезагрузка через 10 минут после ошибки диска
    private class LocalRunner implements Runnable {
        public void run() {
            try {
                Thread.sleep(10 * 60 * 1000);
                SafeReboot.getInstance().reboot();
            } catch (InterruptedException ex) {
                // An interrupt during the wait skips the reboot and restores the interrupt flag.
                Thread.currentThread().interrupt();
            }
        }
    }
}
