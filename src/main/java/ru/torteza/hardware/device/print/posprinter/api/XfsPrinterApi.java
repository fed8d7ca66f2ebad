/*
 * Holds a printer command API and a device type but no port of its own. open and close do nothing,
 * look always reports the device absent, and getPort throws UnsupportedOperationException. Callers
 * must therefore reach the printer only through getEquipmentApi.
 */
package ru.torteza.hardware.device.print.posprinter.api;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.Port;

/**
 * API XFS-принтера.
 */
public class XfsPrinterApi implements PrinterDeviceApi {

    protected PrinterApi api;
    protected DeviceType deviceType;
    protected Logger log;

    public XfsPrinterApi(PrinterApi api, DeviceType deviceType) {
        if (api == null) {
            throw new IllegalArgumentException("Нуждаюсь в api");
        }
        if (deviceType == null) {
            throw new IllegalArgumentException("Нуждаюсь в deviceType");
        }
        log = Logger.getLogger("print");
        log.setAdditivity(false);
        this.api = api;
        this.deviceType = deviceType;
    }

    public void open() throws IOException {
    }

    public void close() {
    }

    /**
     * No probe is attempted, so automatic detection never yields this device type.
     */
    public DeviceType look(boolean lookForPreferredDevice) throws NoSuchDeviceException {
        throw new NoSuchDeviceException();
    }

    public PrinterApi getEquipmentApi() {
        return api;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public Port getPort() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
