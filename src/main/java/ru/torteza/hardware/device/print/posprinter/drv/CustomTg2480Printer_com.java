/*
 * Serial driver for the TG2480 that uses the plain GenericPrinterApi2_bd command layer on the same
 * port and reports the CustomTg2480 device type.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.posprinter.api.SerialPrinterApi;
import ru.torteza.io.serial.SerialPort;

public class CustomTg2480Printer_com extends SerialPrinterApi {

    public CustomTg2480Printer_com(SerialPort bridge) {
        // The same port object is both the transport and the port of the command layer.
        super(bridge, null, new GenericPrinterApi2_bd(bridge), DeviceType.CustomTg2480);
    }

    /**
     * Throws NoSuchDeviceException for both values of inPlace, so look never returns a type.
     */
    @Override
    public DeviceType look(boolean inPlace) throws NoSuchDeviceException {
        throw new NoSuchDeviceException("Найденный принтер не является Custom TG2480");
    }
}
