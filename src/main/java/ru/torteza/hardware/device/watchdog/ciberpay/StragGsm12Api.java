/*
 * Binds the native watchdog lookup to vendor id 1003 and product id 2.
 */
package ru.torteza.hardware.device.watchdog.ciberpay;

public class StragGsm12Api extends StragGsmApi {
    public StragGsm12Api() {
        super((short)1003, (short)0002);
    }

    public String getName() {
        return "Страж GSM 1.2";
    }
}
