/*
 * Holds the values that describe a terminal key: the terminal's key strings, the server's open
 * key, the server address, its HTTP and HTTPS ports, and the point number. The constructor sets
 * every value once, and with no setters an instance never changes after it is created.
 */
package ru.torteza.configurator;

/**
 * Ключ терминала: ключи терминала (Base64), открытый ключ сервера, адрес и порты сервера,
 * номер точки.
 */
public class TerminalKey {

    private String privateKey;
    private String publicKey;
    private String openServerKey;
    private String serverAddress;
    private int httpPort;
    private int httpsPort;
    private int point;

    /**
     * Arguments are stored as given, with no checks for null strings or for port ranges.
     */
    public TerminalKey(String privateKey, String publicKey, String openServerKey, String serverAddress,
            int httpPort, int httpsPort, int point) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.openServerKey = openServerKey;
        this.serverAddress = serverAddress;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.point = point;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getOpenServerKey() {
        return openServerKey;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public int getPoint() {
        return point;
    }
}
