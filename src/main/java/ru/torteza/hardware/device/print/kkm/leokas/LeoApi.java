/*
 * Finds the device behind a serial port by trying known line settings, then opens and closes it. A
 * map keyed by a preferred flag holds one 115200 baud setting under true and four slower ones
 * under false, all with 8 data bits, 1 stop bit and no parity. look walks one of these lists, and
 * the Api wrapper over the same port carries out the probe, open and close.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayUtils;

public class LeoApi implements SerialDeviceApi {
    private final SerialPort port;
    private final Map<Boolean, SerialParams[]> serialParams;
    private final Api api;

    public LeoApi(SerialPort port) {
        this.port = port;
        api = new Api(port);
        serialParams = new HashMap<Boolean, SerialParams[]>();
        serialParams.put(true, new SerialParams[]{
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
        });
        serialParams.put(false, new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None)
        });
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        // The preferred array is passed first, followed by the four others.
        return ArrayUtils.arrayMerge(new SerialParams[][]{
                serialParams.get(true),
                serialParams.get(false)
        });
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // look(true) tries only 115200; look(false) tries only 9600, 57600, 38400 and 19200, in
        // that order.
        SerialParams[] paramss = serialParams.get(preferred);
        for (SerialParams params : paramss) {
            try {
                // The port keeps the last settings tried, whether the probe succeeded or not.
                port.putParams(params);
                api.open();
                // Any IOException, including a reply that fails the Connector checks on every
                // attempt, moves on to the next settings; other exceptions escape.
                api.getStatus();
                return null;
            } catch (IOException e) {
                // no answer with these params, try the next ones
            }
            finally {
                // Also runs after a successful probe, so the port is closed when look returns.
                api.close();
            }
        }
        // Reached only when every settings entry in the chosen list failed.
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.LeokasPrinter;
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    @Override
    public void close() {
        api.close();
    }
}
