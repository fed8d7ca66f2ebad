/*
 * Value object for a server endpoint: an IP string, an https port and an http port, where 0 in the
 * http port means there is no http. Equality and hashing use all three fields, so two instances
 * with the same values act as the same map key.
 */
package ru.torteza.srv.connector;

import java.io.Serializable;

/**
 * Адрес сервера: ip, https-порт и http-порт (0 - нет http).
 */
public class ServerAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ip;
    private int port;
    private int httpPort;

    public ServerAddress() {
    }

    public ServerAddress(String ip, int port, int httpPort) {
        this.ip = ip;
        this.port = port;
        this.httpPort = httpPort;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerAddress)) return false;
        ServerAddress a = (ServerAddress) o;
        // A null ip equals only another null ip, and both ports must match as well.
        return port == a.port && httpPort == a.httpPort && (ip == null ? a.ip == null : ip.equals(a.ip));
    }

    @Override
    public int hashCode() {
        // Example: ip null, port 443 and httpPort 80 give 0 + 3101 + 80 = 3181.
        return (ip == null ? 0 : ip.hashCode()) * 31 + port * 7 + httpPort;
    }

    @Override
    public String toString() {
        return ip + ":" + port + "(http " + httpPort + ")";
    }
}
