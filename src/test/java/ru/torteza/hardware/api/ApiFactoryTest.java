/*
 * Checks that, for every DeviceType, ApiFactory returns a DeviceApi for at least one of a serial,
 * a USB and a parallel port exactly when the type is active.
 */
package ru.torteza.hardware.api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class ApiFactoryTest {

    /**
     * DeviceType marks as active the types that ApiFactory can probe on some port; building the
     * probes opens no port.
     */
    @Test
    public void everyActiveTypeHasAProbeAndNoOtherHas() {
        for (DeviceType type : DeviceType.values()) {
            DeviceApi serial = ApiFactory.createDeviceApi(type, new SerialPort("/dev/null"));
            DeviceApi usb = ApiFactory.createDeviceApi(type, new UsbPort("/dev/null"));
            DeviceApi lpt = ApiFactory.createDeviceApi(type, new ParallelPort("/dev/null"));
            // The first non-null result is enough; which kind of port serves a type does not
            // matter to this check.
            DeviceApi any = serial != null ? serial : usb != null ? usb : lpt;
            if (type.isActive()) {
                assertNotNull(type.name(), any);
            } else {
                assertNull(type.name(), any);
            }
        }
    }
}
