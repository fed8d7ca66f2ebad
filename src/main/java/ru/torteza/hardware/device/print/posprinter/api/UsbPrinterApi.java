/*
 * Presents a USB port and a printer command API as one device, and identifies the printer by its
 * model ID when asked to probe. open and close are passed straight to the port, while look opens
 * and closes the port itself.
 */
package ru.torteza.hardware.device.print.posprinter.api;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.Port;
import ru.torteza.io.usb.UsbPort;

/**
 * API USB-принтера
 * @see UsbPort
 */
public class UsbPrinterApi implements PrinterDeviceApi {

    protected UsbPort port;
    protected PrinterApi api;
    protected DeviceType deviceType;
    protected Logger log;

    public UsbPrinterApi(UsbPort port, PrinterApi api, DeviceType deviceType) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в UsbPort");
        }
        if (api == null) {
            throw new IllegalArgumentException("Нуждаюсь в api");
        }
        if (deviceType == null) {
            throw new IllegalArgumentException("Нуждаюсь в deviceType");
        }
        this.port = port;
        this.api = api;
        this.deviceType = deviceType;
        log = Logger.getLogger("print");
        log.setAdditivity(false);
    }

    public PrinterApi getEquipmentApi() {
        return api;
    }

    public DeviceType look(boolean lookForPreferredDevice) throws NoSuchDeviceException {

        // Without the preferred-device flag no probe runs, and the method goes straight to the
        // exception at its end.
        if (lookForPreferredDevice) {
            try {
                port.open();
                int modelId = api.getModelId();

                log.info(String.format("Printer ID: 0x%02x", modelId));
                // Example: ID 0x00 throws inside the try, the catch swallows it, finally closes
                // the port, and the caller gets the message exception below. ID 0x75 takes the
                // same path after printing the model name. IDs not listed keep the current
                // deviceType.
                switch (modelId) {
                    case 0x00:
                        throw new NoSuchDeviceException();
                    case 0x5d:
                    case 0x5e:
                        deviceType = DeviceType.CustomVkp80;
                        break;
                    case 0x75:
                        System.out.println("api.getModel();" + api.getModel());
                        throw new NoSuchDeviceException();
                    case 0x93:
                        deviceType = DeviceType.CustomTg2480;
                        break;
                    case 0xa8:
                        deviceType = DeviceType.CustomTg2480;
                        break;
                    case 0x51:
                        deviceType = DeviceType.CitizenCTS2000;
                        break;
                }

                // Both status reads must succeed before the type is returned; a failure here is
                // caught the same way as a rejected ID.
                api.getStatus();
                api.getStatus();

                return deviceType;
            } catch (Exception ex) {
            } finally {
                // Closes the port on every outcome, including a successful return.
                port.close();
            }
        }

        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public Port getPort() {
        return port;
    }

    public void open() throws IOException {
        port.open();
    }

    public void close() {
        port.close();
    }
}
