/*
 * Probes a serial port for a MetroLogic scanner by trying serial parameter sets in turn. The
 * constructor stores one preferred set under true and four fallback sets under false. look tries
 * one group: for each set it applies the parameters, sends a fixed probe and accepts one of two
 * single-byte replies. open and close forward to the port.
 */
package ru.torteza.hardware.device.scanner.metrologic;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayUtils;

public class MetroLogicApi implements SerialDeviceApi {

    private SerialPort port;
    private Map<Boolean, SerialParams[]> serialParams;
    private Logger log;

    public MetroLogicApi(SerialPort port) {
        this.port = port;
        serialParams = new HashMap<>();

        serialParams.put(true, new SerialParams[]{
            new SerialParams(0x2580, DataBits.Eight, StopBits.One, Parity.None)
        });

        serialParams.put(false, new SerialParams[]{
            new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),});

        this.log = Logger.getLogger("barcode");
        log.setAdditivity(false);
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        // Passes the preferred array first and the fallback array second to ArrayUtils.arrayMerge.
        return ArrayUtils.arrayMerge(new SerialParams[][]{serialParams.get(true), serialParams.get(false)});
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Sets are tried in array order, so the fallback rates go 4800, 19200, 57600, then 38400.
        for (SerialParams params : serialParams.get(preferred)) {
            try {
                log.info(port.getName() + " search metrologic scanner: " + params);
                port.putParams(params);
                port.open();
                port.write(new byte[]{0x02, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39, 0x03});

                int res = port.readByte();
                // A match needs a reply byte of 6 or 0x15 with nothing else pending; any other
                // reply moves on to the next set.
                if ((res == 6 || res == 0x15) && port.avaliable() == 0) {
                    port.write(new byte[]{0x02, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39, 0x03});
                    // Success is signalled by returning null rather than a DeviceType; the finally
                    // block still closes the port.
                    return null;
                }
            } catch (Exception ex) {
                // Any exception from these port calls is logged, and the next set is tried.
                log.error(port.getName() + " Not found");
            } finally {
                port.close();
            }
        }
        // Reached when no set in the chosen group matched.
        throw new NoSuchDeviceException("Device on port " + port.getName() + " is not " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.MetrologicScanner;
    }

    @Override
    public void open() throws IOException {
        port.open();
    }

    @Override
    public void close() {
        port.close();
    }
}
