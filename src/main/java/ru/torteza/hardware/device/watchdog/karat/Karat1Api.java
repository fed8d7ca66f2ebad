/*
 * Talks to a relay board over a serial port with a one-byte protocol: each mask written is
 * answered by one byte. look probes the port with two masks and accepts the device only if both
 * replies match, and it closes the port after every attempt. modifyRelayMask needs the port opened
 * first and closed afterwards. The only parameter set offered is 9600 baud, 8 data bits, one stop
 * bit, no parity.
 */
package ru.torteza.hardware.device.watchdog.karat;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.utils.BU;

public class Karat1Api implements SerialDeviceApi {

    private SerialPort serialPort;
    private SerialParams[] serialParams;

    public Karat1Api(SerialPort serialPort) {
        if (serialPort == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.serialPort = serialPort;
        // The read timeout is set once here and applies to every probe and command on this port.
        this.serialPort.setTimeout(300);
        this.serialParams = new SerialParams[]{
            new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
        };
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return serialParams;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // When preferred is false no probe is made and the method always throws.
        if (preferred) {
            for (SerialParams params : getAvailableParameters()) {
                try {
                    serialPort.putParams(params);
                    open();
                    // Mask 0x10 must be answered by 0xf0, then mask 0xff by 0xff; a mismatch, a
                    // short read or an exception moves on to the next parameter set.
                    byte[] res = modifyRelayMask(0x10);
                    if (BU.c(res[0]) != 0xf0) {
                        continue;
                    }
                    res = modifyRelayMask(0xff);
                    if (BU.c(res[0]) != 0xff) {
                        continue;
                    }
                    // Success is signalled by returning normally, and the returned value is null.
                    return null;
                } catch (Exception ex) {
                    // try the next parameters
                } finally {
                    // This also runs on the success return, so the port is always closed when look
                    // ends.
                    close();
                }
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.Karat1;
    }

    @Override
    public void open() throws IOException {
        serialPort.open();
    }

    @Override
    public void close() {
        serialPort.close();
    }

    /**
     * Writes the mask and reads exactly one reply byte; the port must already be open.
     */
    public byte[] modifyRelayMask(int r1r8) throws IOException {
        serialPort.write(BU.c(r1r8));
        return serialPort.read(1);
    }
}
