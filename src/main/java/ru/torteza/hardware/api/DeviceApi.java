/*
 * Driver contract: look yields a DeviceType or throws NoSuchDeviceException; open may throw
 * IOException.
 */
package ru.torteza.hardware.api;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceType;

public interface DeviceApi {
    public DeviceType look(boolean preferred) throws NoSuchDeviceException;
    public DeviceType getDeviceType();
    public void open() throws IOException;
    public void close();
}
