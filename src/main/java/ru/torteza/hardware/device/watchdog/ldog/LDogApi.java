/*
 * Sends one command through LDogConnector for each operation and decodes the reply payload.
 * Multi-byte values are little-endian: the id is four bytes, and timeouts are four 16-bit fields
 * in the order start, ping, reset-PC, reset-modem. The boolean commands return true only when the
 * first reply byte is 0x50. look uses the single 9600-8N1 setting, writes three 0x0d bytes, and
 * accepts the device if getId returns without an IOException.
 */
package ru.torteza.hardware.device.watchdog.ldog;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class LDogApi implements SerialDeviceApi {

    private SerialPort port;
    private LDogConnector connector;
    private SerialParams[] params;

    public LDogApi(SerialPort port) {
        this.port = port;
        connector = new LDogConnector(port);
        params = new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return params;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        DeviceType type = null;
        if (preferred) {
            // Only IOException is caught, so any other exception from the probe leaves look at
            // once, after the port is closed.
            for (SerialParams sp : params) {
                try {
                    port.putParams(sp);
                    port.open();
                    // 0x0d is the byte LDogConnector uses to end a frame; three of them are sent
                    // before the id request.
                    port.write(new byte[]{0x0d, 0x0d, 0x0d});
                    getId();
                    // type is still null here, so a successful probe returns null.
                    return type;
                } catch (IOException ex) {
                    // try the next parameters
                } finally {
                    port.close();
                }
            }
        }
        throw new NoSuchDeviceException("Устройво на порту " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.LDog;
    }

    @Override
    public void open() throws IOException {
        port.open();
    }

    @Override
    public void close() {
        port.close();
    }

    public int getId() throws IOException {
        byte[] data = connector.sendCommand(0x11, null);
        // Example: payload 01 02 00 00 gives 1 + 2·256 = 513.
        return (data[0] & 0xff) + ((data[1] & 0xff) << 8) + ((data[2] & 0xff) << 16) + ((data[3] & 0xff) << 24);
    }

    public boolean resetModem() throws IOException {
        byte[] data = connector.sendCommand(0x01, null);
        return (data[0] & 0xff) == 0x50;
    }

    public boolean resetPc() throws IOException {
        byte[] data = connector.sendCommand(0x00, null);
        return (data[0] & 0xff) == 0x50;
    }

    public boolean startTimer() throws IOException {
        byte[] data = connector.sendCommand(0x03, null);
        return (data[0] & 0xff) == 0x50;
    }

    public LDogTimeouts getTimeouts() throws IOException {
        byte[] data = connector.sendCommand(0x04, null);
        LDogTimeouts ldt = new LDogTimeouts();
        // Each field is low byte then high byte; for example 2C 01 gives 0x012C = 300.
        ldt.setStartTimeout((data[0] & 0xff) + ((data[1] & 0xff) << 8));
        ldt.setPingTimeout((data[2] & 0xff) + ((data[3] & 0xff) << 8));
        ldt.setResetPcTimeout((data[4] & 0xff) + ((data[5] & 0xff) << 8));
        ldt.setResetModemTimeout((data[6] & 0xff) + ((data[7] & 0xff) << 8));
        return ldt;
    }

    public boolean setTimeouts(LDogTimeouts ldt) throws IOException {
        byte[] timeouts = new byte[8];
        // Only the low 16 bits are kept: 70000 (0x11170) is sent as 70 11, which the device reads
        // as 0x1170 = 4464.
        timeouts[1] = (byte) ((ldt.getStartTimeout() & 0xff00) >> 8);
        timeouts[0] = (byte) ((ldt.getStartTimeout() & 0xff));
        timeouts[3] = (byte) ((ldt.getPingTimeout() & 0xff00) >> 8);
        timeouts[2] = (byte) ((ldt.getPingTimeout() & 0xff));
        timeouts[5] = (byte) ((ldt.getResetPcTimeout() & 0xff00) >> 8);
        timeouts[4] = (byte) ((ldt.getResetPcTimeout() & 0xff));
        timeouts[7] = (byte) ((ldt.getResetModemTimeout() & 0xff00) >> 8);
        timeouts[6] = (byte) ((ldt.getResetModemTimeout() & 0xff));
        // Command 0x05 is the only one that carries a payload, eight bytes here.
        byte[] data = connector.sendCommand(0x05, timeouts);
        return (data[0] & 0xff) == 0x50;
    }
}
