/*
 * Serial driver for the IPI 1120E that uses the plain GenericPrinterApi2_bd command layer on the
 * same port and reports the IPI1120E device type.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.posprinter.api.SerialPrinterApi;
import ru.torteza.io.serial.SerialPort;

public class IPI1120EPrinter_com extends SerialPrinterApi {

    public IPI1120EPrinter_com(SerialPort bridge) {
        // The same port object is both the transport and the port of the command layer.
        super(bridge, null, new GenericPrinterApi2_bd(bridge), DeviceType.IPI1120E);
    }

    /**
     * Throws NoSuchDeviceException for both values of inPlace, so look never returns a type.
     */
    @Override
    public DeviceType look(boolean inPlace) throws NoSuchDeviceException {
        throw new NoSuchDeviceException("Найденный принтер не является IPI 1120E");
    }
}
