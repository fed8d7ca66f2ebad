package ru.torteza.hardware.device.print.status;

import ru.torteza.hardware.device.DeviceClass;

/**
 * Наблюдатель статусов принтера, подключается к очереди печати.
 */
public interface PrinterStatusObserver {

    void update(DeviceClass deviceClass, PrinterStatus status);

    void errorEvent(String comment);
}
