/*
 * Holds a device type and a port in final fields. The class is generic in the port class P, so
 * getPort returns that specific type without a cast.
 */
package ru.torteza.app.configuration;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.Port;

/**
 * Настройка устройства: тип и порт
 */
public class DeviceConfiguration<P extends Port> {

    private final DeviceType deviceType;
    private final P port;

    public DeviceConfiguration(DeviceType deviceType, P port) {
        this.deviceType = deviceType;
        this.port = port;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public P getPort() {
        return port;
    }
}
