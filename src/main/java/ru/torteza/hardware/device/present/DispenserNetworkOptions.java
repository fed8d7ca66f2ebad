/*
 * Settings bean for the gift dispenser's address; both fields start null, and the boxed Integer
 * port lets an unset value differ from zero.
 */
package ru.torteza.hardware.device.present;

/**
 * Сетевой адрес раздатчика подарков. Незаданные значения заменяются на 127.0.0.1:20000.
 */
public class DispenserNetworkOptions {
    private String host;
    private Integer port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
