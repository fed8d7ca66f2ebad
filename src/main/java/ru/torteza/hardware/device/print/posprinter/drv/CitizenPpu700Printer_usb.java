/*
 * USB driver for the PPU-700 that uses the plain GenericPrinterApi2_bd command layer on the same
 * port and reports the CitizenPpu700 device type.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.posprinter.api.UsbPrinterApi;
import ru.torteza.io.usb.UsbPort;

public class CitizenPpu700Printer_usb extends UsbPrinterApi {

    public CitizenPpu700Printer_usb(UsbPort bridge) {
        // The same port object is both the transport and the port of the command layer.
        super(bridge, new GenericPrinterApi2_bd(bridge), DeviceType.CitizenPpu700);
    }

    /**
     * Throws NoSuchDeviceException for both values of inPlace, so look never returns a type.
     */
    @Override
    public DeviceType look(boolean inPlace) throws NoSuchDeviceException {
        throw new NoSuchDeviceException("Найденный принтер не является Citizen PPU-700");
    }
}
