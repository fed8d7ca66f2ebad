/*
 * Extends the device contract with access to the port and the wrapped printer command API.
 */
package ru.torteza.hardware.device.print.posprinter.api;

import ru.torteza.hardware.api.DeviceApi;
import ru.torteza.io.Port;

public interface PrinterDeviceApi extends DeviceApi {

    public Port getPort();

    public PrinterApi getEquipmentApi();

}
