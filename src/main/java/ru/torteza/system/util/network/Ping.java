package ru.torteza.system.util.network;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Проверка наличия сети: есть ли поднятый сетевой интерфейс (кроме loopback) с адресом.
 * Pppd убирает свой интерфейс при обрыве, так что обрыв модемной связи виден здесь.
 */
public final class Ping {

    private Ping() {
    }

    public static boolean isNetworkAlive() {
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e != null && e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
            Logger.getLogger("net").error("Ошибка при проверке сетевых интерфейсов", ex);
        }
        return false;
    }
}
