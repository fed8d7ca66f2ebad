/*
 * USB driver for the CT-S2000 that hands the port to UsbPrinterApi together with a
 * CitizenCTS2000Api_bd command layer and the CitizenCTS2000 device type.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.posprinter.api.UsbPrinterApi;
import ru.torteza.io.usb.UsbPort;

public class CitizenCTS2000Printer_usb extends UsbPrinterApi {

    public CitizenCTS2000Printer_usb(UsbPort bridge) {
        // The same port object is both the transport and the port of the command layer.
        super(bridge, new CitizenCTS2000Api_bd(bridge), DeviceType.CitizenCTS2000);
    }

    /**
     * Throws NoSuchDeviceException for both values of inPlace, so look never returns a type.
     */
    @Override
    public DeviceType look(boolean inPlace) throws NoSuchDeviceException {
        throw new NoSuchDeviceException("Найденный принтер не является Citizen CT-S2000");
    }
}
