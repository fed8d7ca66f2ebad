/*
 * Serial driver for the CT-S2000 that hands the port to SerialPrinterApi together with a
 * CitizenCTS2000Api_bd command layer and the CitizenCTS2000 device type.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.posprinter.api.SerialPrinterApi;
import ru.torteza.io.serial.SerialPort;

public class CitizenCTS2000Printer_com extends SerialPrinterApi {

    public CitizenCTS2000Printer_com(SerialPort bridge) {
        // The same port object is both the transport and the port of the command layer.
        super(bridge, null, new CitizenCTS2000Api_bd(bridge), DeviceType.CitizenCTS2000);
    }

    /**
     * Throws NoSuchDeviceException for both values of inPlace, so look never returns a type.
     */
    @Override
    public DeviceType look(boolean inPlace) throws NoSuchDeviceException {
        throw new NoSuchDeviceException("Найденный принтер не является Citizen CT-S2000");
    }
}
