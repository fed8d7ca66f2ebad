/*
 * Drives a printer over a serial port, keeping a preferred set of line settings and a fallback
 * set. The constructor fills both sets, and open applies a setting only when exactly one preferred
 * setting and no fallback exist. look tries each setting in turn: it opens the port, reads the
 * model ID and status through the printer API, and maps the ID to a device type. look closes the
 * port after every attempt, so printing still needs a later open call.
 */
package ru.torteza.hardware.device.print.posprinter.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.Port;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayUtils;

/** API для серийного принтера*/
public class SerialPrinterApi implements PrinterDeviceApi, SerialDeviceApi {

    protected SerialPort serialPort;
    /**
     * Key true holds the preferred settings and key false the fallback settings. Both keys are
     * filled in the constructor, so open and getAvailableParameters read them without null checks.
     */
    protected Map<Boolean, SerialParams[]> serialParams;
    protected PrinterApi api;
    protected DeviceType deviceType;
    protected Logger log;

    public SerialPrinterApi(SerialPort connection, SerialParams[] serialParams, PrinterApi api, DeviceType deviceType) {
        if (connection == null) {
            throw new IllegalArgumentException("Нуждаюсь в connection");
        }
        if (api == null) {
            throw new IllegalArgumentException("Нуждаюсь в api");
        }
        if (deviceType == null) {
            throw new IllegalArgumentException("Нуждаюсь в deviceType");
        }
        log = Logger.getLogger("print");
        // With additivity off, messages on the print logger go only to its own appenders, not to
        // those of parent loggers.
        log.setAdditivity(false);

        this.serialPort = connection;

            this.serialParams = new HashMap<Boolean, SerialParams[]>();
            // Without caller settings, 9600 8N1 becomes the only preferred entry and ten other
            // rate and parity combinations form the fallback. With caller settings, those become
            // the preferred list and the fallback stays empty.
            if (serialParams == null) {
            this.serialParams.put(true, new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)});
            this.serialParams.put(false, new SerialParams[]{new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),

            new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even),
            new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.Even),
            new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.Even),
            new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.Even),
            new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.Even),

            new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.Mark),});
                log.debug("Скорости ком-порта не заданы. Использую скорости по умолчанию");
            } else {
            this.serialParams.put(true, serialParams);
            this.serialParams.put(false, new SerialParams[]{});

        }

        this.api = api;
        this.deviceType = deviceType;
    }

    public void open() throws IOException {
        SerialParams[] preferredParams = serialParams.get(true);
        // Example: a caller passing one setting gets it applied here. With the defaults the
        // fallback has ten entries, so the port opens with whatever settings it already holds.
        if (preferredParams.length == 1 && serialParams.get(false).length == 0) {
            serialPort.putParams(preferredParams[0]);
        }
        serialPort.open();
        serialPort.setFlow(Flow.None);
    }

    public void close() {
        serialPort.close();
    }

    public SerialParams[] getAvailableParameters() {
        // Preferred settings come first, so look tries them before any fallback.
        return ArrayUtils.arrayMerge(new SerialParams[][]{serialParams.get(true), serialParams.get(false)});
    }

    public DeviceType look(boolean lookForPreferredDevice) throws NoSuchDeviceException {
        DeviceType precreatedDeviceType = DeviceType.CitizenCbm1000;
        // For this type no probe runs, and the device is always reported as absent.
        if (deviceType == precreatedDeviceType) {
            throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());
        } else {
            for (SerialParams serialParams : getAvailableParameters()) {
                try {
                    serialPort.putParams(serialParams);
                    serialPort.open();
                    int modelId = api.getModelId();

                    log.info(String.format("Printer ID: 0x%02x", modelId));
                   
                    // IDs 0x75 and 0x00 continue the outer loop to the next setting, and finally
                    // still closes the port. An ID not listed here leaves deviceType unchanged.
                    switch (modelId){
                        case 0x75:
                        case 0x00:
                             continue;
                        case 0x5d:
                        case 0x5e:
                            deviceType = DeviceType.CustomVkp80;
                            break;
                        case 0x93:
                            deviceType = DeviceType.CustomTg2480;
                            break;
                        case 0x5f:
                            deviceType = DeviceType.SnbcT080;
                            break;
                        case 0xa8:
                            deviceType = DeviceType.CustomTg2480;
                            break;
                    }
                    // Both status reads must succeed. Any exception from open, getModelId or these
                    // calls is swallowed, and the next setting is tried.
                    api.getStatus();
                    api.getStatus();
                    return deviceType;
                } catch (Exception ex) {
                } finally {
                    // Runs on every path, including the return, so the port is left closed after a
                    // successful probe.
                    serialPort.close();
                }
            }
            // Reached once every setting has been rejected or has failed.
            throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());
        }
    }

    public PrinterApi getEquipmentApi() {
        return api;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public Port getPort() {
        return serialPort;
    }
}
