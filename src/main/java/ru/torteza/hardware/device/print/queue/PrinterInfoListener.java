/*
 * Receives the device's info each time the queue opens and initializes it.
 */
package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.DeviceInfo;

public interface PrinterInfoListener {

    void onInfo(DeviceInfo info);
}
