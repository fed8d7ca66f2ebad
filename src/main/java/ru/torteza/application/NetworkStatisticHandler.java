package ru.torteza.application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.network.NetObserver;

/**
 * Статистика сетевого трафика: раз в час отправляет на сервер число принятых и переданных байт
 * (всех интерфейсов, кроме lo, по /proc/net/dev) за прошедший час. Пока связи с сервером нет,
 * статистика копится.
 */
public class NetworkStatisticHandler implements Runnable, NetObserver {

    private static final File NET_DEV = new File("/proc/net/dev");

    private final Logger log = Logger.getLogger("net");
    private final ClientInterface clientInterface;
    private volatile boolean netError;

    public NetworkStatisticHandler(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public void update(boolean netError) {
        this.netError = netError;
    }

    @Override
    public void run() {
        long[] last = read();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(60 * 60 * 1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
            if (last == null || netError) {
                if (last == null) last = read();
                continue;
            }
            long[] cur = read();
            if (cur == null) {
                continue;
            }
            NetworkStatistics ns = new NetworkStatistics();
            ns.setDate(new Date());
            ns.setReceived(Math.max(0, cur[0] - last[0]));
            ns.setSent(Math.max(0, cur[1] - last[1]));
            clientInterface.sendNetworStatistics(ns);
            last = cur;
        }
    }

    /**
     * {принято, передано} или null, если счетчики недоступны
     */
    private long[] read() {
        try {
            List<String> lines = Files.readAllLines(NET_DEV.toPath());
            long rx = 0;
            long tx = 0;
            for (String line : lines) {
                int i = line.indexOf(':');
                if (i < 0 || line.substring(0, i).trim().equals("lo")) {
                    continue;
                }
                String[] v = line.substring(i + 1).trim().split("\\s+");
                rx += Long.parseLong(v[0]);
                tx += Long.parseLong(v[8]);
            }
            return new long[] {rx, tx};
        } catch (IOException ex) {
            log.debug(ex);
            return null;
        }
    }
}
