/*
 * Talks to a relay board over a serial port; each mask written is answered by two bytes, and only
 * the second byte is checked. look probes with masks 0x00 and 0xff, expects the second reply byte
 * to be their complement, and closes the port after every attempt. modifyRelayMask needs the port
 * opened first and closed afterwards. The only parameter set is 9600 baud, 8N1.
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

public class Karat2Api implements SerialDeviceApi {

    /**
     * Three relay bits; combined they give 0x1C, which Karat2WatchDog uses to switch these relays
     * together.
     */
    public static final int RLC1_ON = 0x10;
    public static final int RLC2_ON = 0x08;
    public static final int RLC3_ON = 0x04;

    private SerialPort serialPort;
    private SerialParams[] serialParams;

    public Karat2Api(SerialPort serialPort) {
        if (serialPort == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.serialPort = serialPort;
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
                    // Mask 0x00 must give 0xff in reply byte 1, and mask 0xff must give 0x00; any
                    // mismatch, short reply or exception moves on to the next parameter set.
                    byte[] res = modifyRelayMask(0x00);
                    if (BU.c(res[1]) != 0xff) {
                        continue;
                    }
                    res = modifyRelayMask(0xff);
                    if (BU.c(res[1]) != 0x00) {
                        continue;
                    }
                    // Success is signalled by returning normally with null.
                    return null;
                } catch (Exception ex) {
                    // try the next parameters
                } finally {
                    // This also runs on the success return, so the port is closed whatever the
                    // outcome.
                    close();
                }
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.Karat2;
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
     * Reads exactly two reply bytes; the port must already be open.
     */
    public byte[] modifyRelayMask(int r1r8) throws IOException {
        serialPort.write(BU.c(r1r8));
        return serialPort.read(2);
    }
}
