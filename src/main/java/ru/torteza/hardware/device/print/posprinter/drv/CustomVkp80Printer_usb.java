/*
 * USB variant of the Custom VKP80 driver. The constructor passes the port to UsbPrinterApi along
 * with a CustomVkp80Api_bd command layer that shares that port.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.posprinter.api.UsbPrinterApi;
import ru.torteza.io.usb.UsbPort;

public class CustomVkp80Printer_usb extends UsbPrinterApi {

    public CustomVkp80Printer_usb(UsbPort bridge) {
        super(bridge, new CustomVkp80Api_bd(bridge), DeviceType.CustomVkp80);
    }

    /**
     * Always throws NoSuchDeviceException, so this driver never confirms a device through look.
     */
    @Override
    public DeviceType look(boolean inPlace) throws NoSuchDeviceException {
        throw new NoSuchDeviceException("Найденный принтер не является Custom VKP80");
    }
}
