/*
 * Holds the user agent and version that the browser sent in the load call; either may be null when
 * it is absent, and toString prints null as "null".
 */
package ru.torteza.app.html.connector.model;

/**
 * Сведения о браузере, присланные вызовом load.
 */
public class BrowserInfo {

    private String userAgent;
    private String version;

    public BrowserInfo(String userAgent, String version) {
        this.userAgent = userAgent;
        this.version = version;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "BrowserInfo{userAgent=" + userAgent + ", version=" + version + '}';
    }
}
