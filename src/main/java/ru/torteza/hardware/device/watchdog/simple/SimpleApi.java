/*
 * Controls a watchdog that has no data protocol: the modem is reset by pulsing the RTS line of a
 * 9600-baud 8N1 port. look always throws, and open turns flow control off so that RTS follows the
 * setRTS calls alone.
 */
package ru.torteza.hardware.device.watchdog.simple;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ThreadUtil;

public class SimpleApi implements SerialDeviceApi {

    private SerialPort serialPort;
    private SerialParams[] serialParams;

    public SimpleApi(SerialPort serialPort) {
        if (serialPort == null) throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        this.serialPort = serialPort;
        // No port timeout is set here, since this API never reads from the port.
        serialParams = new SerialParams[]{new SerialParams(9600,
                DataBits.Eight,
                StopBits.One,
                Parity.None)};
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return serialParams;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        throw new NoSuchDeviceException("Не ищется");
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.SimpleRTS;
    }

    @Override
    public void open() throws IOException {
        serialPort.open();
        serialPort.setFlow(Flow.None);
    }

    @Override
    public void close() {
        serialPort.close();
    }

    /**
     * Asserts RTS, waits for ThreadUtil.sleep(1000), then drops it again. The port must already be
     * open, and the caller is blocked for the whole pulse.
     */
    public final void resetModem() throws IOException {
        serialPort.setRTS(true);
        ThreadUtil.sleep(1000);
        serialPort.setRTS(false);
    }


}
