/*
 * Implements the command set of an OSMP watchdog over a serial port at 9600 baud, 8N1. Each public
 * command goes through sendCommand, which writes a four-byte frame and reads a reply of fixed
 * length. look uses the version query as its probe. Callers must open the port before a command
 * and close it after, because none of the commands do so themselves.
 */
package ru.torteza.hardware.device.watchdog.osmp;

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

public class OsmpApi implements SerialDeviceApi {

    private SerialPort serialPort;
    private SerialParams[] serialParams;
    
    public OsmpApi(SerialPort serialPort) {
        if (serialPort == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.serialPort = serialPort;
        
        this.serialPort.setTimeout(300);
        
        serialParams = new SerialParams[]{
            new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
        };
    }

    @Override
    public final ru.torteza.io.serial.SerialParams[] getAvailableParameters() {
        return serialParams;
    }

    @Override
    public final DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // A device counts as found when the version query answers without error, and the method
        // then returns null. With preferred false, or after every parameter set fails, it throws
        // NoSuchDeviceException.
        if (preferred) {
            SerialParams[] serials = getAvailableParameters();
            for (SerialParams params : serials) {
                try {
                    serialPort.putParams(params);
                    open();
                    getVersion();
                    return null;
                }
                catch (Exception ex) {
                }
                finally {
                    close();
                }
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());
    }

    @Override
    public final DeviceType getDeviceType() {
        return DeviceType.Osmp;
    }

    @Override
    public final void open() throws IOException {
        serialPort.open();
        serialPort.setFlow(Flow.None);
    }

    @Override
    public final void close() {
        serialPort.close();
    }

    public final String getVersion() throws IOException {
        // Reads exactly 9 reply bytes and decodes them as cp1251 text.
        byte b[] = sendCommand((byte)1, 9);
        return new String(b, 0, b.length, "cp1251");
    }

    public final int resetModem() throws IOException {
        byte b[] = sendCommand((byte)2, 1);
        // Each single-byte command returns its one reply byte, sign-extended to int, without
        // checking the value.
        return b[0];
    }

    public final int startTimer() throws IOException {
        byte b[] = sendCommand((byte)3, 1);
        return b[0];
    }

    public final int stopTimer() throws IOException {
        byte b[] = sendCommand((byte)4, 1);
        return b[0];
    }

    public final int resetTimer() throws IOException {
        byte b[] = sendCommand((byte)5, 1);
        return b[0];
    }

    public final int reboot() throws IOException {
        byte b[] = sendCommand((byte)0xAE, 1);
        return b[0];
    }

    /**
     * Frame: 'O', 'S', 'P' and then the command byte. For example, startTimer sends 4F 53 50 03.
     * The caller fixes the reply length.
     */
    private byte[] sendCommand(byte cmd, int answerLen) throws IOException {
        serialPort.write(new byte[] {'O', 'S', 'P', cmd});
        return serialPort.read(answerLen);
    }
}
