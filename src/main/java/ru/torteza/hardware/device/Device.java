/*
 * Minimal device contract: every device can describe itself with a DeviceInfo.
 */
package ru.torteza.hardware.device;

public interface Device {
    public DeviceInfo getInfo();
}
