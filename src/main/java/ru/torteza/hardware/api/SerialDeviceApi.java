/*
 * Serial drivers extend DeviceApi with getAvailableParameters, returning SerialParams.
 */
package ru.torteza.hardware.api;

import ru.torteza.io.serial.SerialParams;

public interface SerialDeviceApi extends DeviceApi{
    public SerialParams[] getAvailableParameters();
}
