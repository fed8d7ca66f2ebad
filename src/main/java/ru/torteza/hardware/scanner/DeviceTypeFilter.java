/*
 * Decides whether the scanner may probe ports for a given device type.
 */
package ru.torteza.hardware.scanner;

import ru.torteza.hardware.device.DeviceType;

public interface DeviceTypeFilter {
    
    boolean isDeviceAllowed(DeviceType deviceType);
}
