/*
 * Callback through which a listener is handed a DeviceInfo describing a device.
 */
package ru.torteza.hardware.device;

public interface DeviceInfoListener {
    public void onDeviceInfo(DeviceInfo info);
}
