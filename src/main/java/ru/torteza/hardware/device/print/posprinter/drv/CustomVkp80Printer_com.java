/*
 * Serial-port driver entry for the Custom VKP80 printer type. The constructor hands the port to
 * SerialPrinterApi together with a CustomVkp80Api_bd command layer that is built on that same
 * port.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.posprinter.api.SerialPrinterApi;
import ru.torteza.io.serial.SerialPort;

public class CustomVkp80Printer_com extends SerialPrinterApi {

    public CustomVkp80Printer_com(SerialPort bridge) {
        super(bridge, null, new CustomVkp80Api_bd(bridge), DeviceType.CustomVkp80);
    }

    /**
     * Rejects every probe: look throws NoSuchDeviceException whatever inPlace is, so it never
     * returns a device type.
     */
    @Override
    public DeviceType look(boolean inPlace) throws NoSuchDeviceException {
        throw new NoSuchDeviceException("Найденный принтер не является Custom VKP80");
    }
}
