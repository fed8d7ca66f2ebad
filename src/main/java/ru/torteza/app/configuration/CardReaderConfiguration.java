/*
 * Holds the settings of one card reader, fixed at construction: the driver name, the port and, for
 * a USB HID device, the vendor, product and serial number. The type parameter lets callers keep
 * the concrete port class.
 */
package ru.torteza.app.configuration;

import ru.torteza.io.Port;

/**
 * Настройка считывателя карт: имя драйвера, порт и, для HID-устройства на USB, vendor/product/serial
 */
public class CardReaderConfiguration<P extends Port> {

    private final String name;
    private final int vendor;
    private final int product;
    private final String serialNo;
    private final P port;

    public CardReaderConfiguration(String name, int vendor, int product, String serialNo, P port) {
        this.name = name;
        this.vendor = vendor;
        this.product = product;
        this.serialNo = serialNo;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public int getVendor() {
        return vendor;
    }

    public int getProduct() {
        return product;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public P getPort() {
        return port;
    }
}
