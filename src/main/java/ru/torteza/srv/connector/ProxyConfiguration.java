/*
 * Mutable holder of proxy settings for server connections: whether a proxy is used, its host and
 * port, and whether it needs a user and password. Each field starts at false or null until its
 * setter is called.
 */
package ru.torteza.srv.connector;

/**
 * Настройки proxy для связи с сервером.
 */
public class ProxyConfiguration {

    private boolean useProxy;
    private String proxyHost;
    /**
     * The port is kept as a string and is not parsed or checked here.
     */
    private String proxyPort;
    private boolean authProxy;
    private String proxyUser;
    private String proxyPassword;

    public boolean isUseProxy() {
        return useProxy;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public boolean isAuthProxy() {
        return authProxy;
    }

    public void setAuthProxy(boolean authProxy) {
        this.authProxy = authProxy;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    @Override
    public String toString() {
        // Prints every setting except the password.
        return "useProxy=" + useProxy + ", host=" + proxyHost + ", port=" + proxyPort + ", auth=" + authProxy + ", user=" + proxyUser;
    }
}
