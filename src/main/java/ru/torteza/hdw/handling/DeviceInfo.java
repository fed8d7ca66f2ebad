/*
 * Collects what a driver learns about a device during initialization. The device class and type
 * are fixed at construction. The port, vendor, protocol, driver, model, info text and cash info
 * are filled in afterwards through setters, and each stays null until it is set.
 */
package ru.torteza.hdw.handling;

/**
 * Сведения об устройстве, которые драйвер собирает при инициализации.
 */
public class DeviceInfo {

    private final short deviceClass;
    private final String type;
    private String port;
    private String vendor;
    private String proto;
    private String driver;
    private String model;
    private String info;
    private CashInfo cashInfo;

    public DeviceInfo(short deviceClass, String type) {
        this.deviceClass = deviceClass;
        this.type = type;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setProto(String proto) {
        this.proto = proto;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setCashInfo(CashInfo cashInfo) {
        this.cashInfo = cashInfo;
    }
}
