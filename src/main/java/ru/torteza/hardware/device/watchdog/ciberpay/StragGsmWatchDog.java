/*
 * Wraps a StragGsmApi as a watchdog. resetModem delegates to it between open and close. getInfo
 * probes the device on every call to fill in its description.
 */
package ru.torteza.hardware.device.watchdog.ciberpay;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;

public class StragGsmWatchDog extends BaseWatchDog {
    private StragGsmApi api;

    public StragGsmWatchDog(StragGsmApi api) {
        if (api == null)
            throw new IllegalArgumentException("Нуждаюсь в StragGsmApi");
        this.api = api;
    }

    public void resetModem() throws IOException {
        try {
            api.open();
            api.resetModem();
        } catch (IOException ex) {
            throw ex;
        } finally {
            // close runs even when the reset fails.
            api.close();
        }
    }

    public DeviceInfo getInfo() {
        try {
            // Calls look with preferred true, so a missing device is detected. In that case the
            // entry is marked as not found and its port is shown as "---".
            api.look(true);
            DeviceInfo info = new DeviceInfo(DeviceType.StragGSM);
            info.setModel(api.getName());
            info.setPort("USB BUS");
            info.setVendor("CiberPay");
            return info;
        } catch (NoSuchDeviceException ex) {
            DeviceInfo info = new DeviceInfo(DeviceType.StragGSM);
            info.setModel(api.getName() + "/Не обнаружен");
            info.setPort("---");
            info.setVendor("CiberPay");
            return info;
        }
    }
}
