/*
 * Binds the native watchdog lookup to vendor id 1003 and product id 3.
 */
package ru.torteza.hardware.device.watchdog.ciberpay;

public class StragGsm11Api extends StragGsmApi {
    public StragGsm11Api() {
        super((short)1003, (short)0003);
    }

    public String getName() {
        return "Страж GSM 1.1";
    }
}
