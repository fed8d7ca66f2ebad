/*
 * Wraps a parallel port and a printer command API as one device. The constructor rejects any null
 * argument, and open and close are passed straight to the port. look asks that API for the printer
 * status to decide whether the device is present.
 */
package ru.torteza.hardware.device.print.posprinter.api;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.Port;
import ru.torteza.io.parallel.ParallelPort;

public class ParallelPrinterApi implements PrinterDeviceApi {

    protected ParallelPort port;
    protected PrinterApi api;
    protected DeviceType deviceType;

    public ParallelPrinterApi(ParallelPort port, PrinterApi api, DeviceType deviceType) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в ParallelPort");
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
    }

    public PrinterApi getEquipmentApi() {
        return api;
    }

    /**
     * Ends without an exception only when the printer reports itself online. An offline status, or
     * an IOException from getStatus, falls through to the exception naming the port and the
     * expected device type.
     */
    public DeviceType look(boolean lookForPreferredDevice) throws NoSuchDeviceException {
        boolean printerOnline = false;
        try {
            printerOnline = api.getStatus().isOnline();
            if (printerOnline) {
                return null;
            }
        } catch (IOException ex) {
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
