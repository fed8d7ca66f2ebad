package ru.torteza.update.updater;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * TLS sockets for an https update store: the JDK's default trust store and host name check.
 */
@SuppressWarnings("deprecation")
public class SocketFactory {
    public static SSLSocketFactory getFactory() {
        return SSLSocketFactory.getSocketFactory();
    }
}
