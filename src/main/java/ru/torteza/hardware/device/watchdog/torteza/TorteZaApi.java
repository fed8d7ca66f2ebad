/*
 * Speaks a framed binary protocol to a serial watchdog device over a 9600-baud, 8-bit,
 * one-stop-bit, no-parity port. Each public command builds its request through sendCommand.
 * sendCommand frames the request, writes it, scans for the reply's start byte, checks the byte-sum
 * checksum and returns the payload, retrying on IOException. Callers must open the port before a
 * command and close it afterwards; look does this itself while probing. The attempts field is
 * shared by all commands and is changed by look.
 */
package ru.torteza.hardware.device.watchdog.torteza;

import i18n.B;

import java.io.IOException;
import java.text.MessageFormat;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class TorteZaApi implements SerialDeviceApi {

    private SerialPort serialPort;
    private SerialParams[] serialParams;
    /**
     * Number of tries sendCommand makes per command; look lowers it to 2, and it stays 2 for the
     * rest of the instance's life.
     */
    private int attempts = 3;
    /**
     * Upper bound on the bytes read while hunting for a reply's start byte.
     */
    private static final int MAX_LEN = 200;

    public TorteZaApi(SerialPort serialPort) {
        if (serialPort == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.serialPort = serialPort;
        // Set once here, this timeout applies to every later read on this port.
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
            attempts = 2;
            for (SerialParams params : getAvailableParameters()) {
                try {
                    serialPort.putParams(params);
                    open();
                    // Any valid reply to the version command counts as a match; null is returned,
                    // and the close in finally still runs first.
                    getVersion();
                    return null;
                } catch (Exception ex) {
                } finally {
                    close();
                }
            }
        }

        // Reached when preferred is false or when no parameter set produced a valid version reply.
        throw new NoSuchDeviceException(MessageFormat.format(B.log("hdw.scan.not-found"), serialPort.getName(), getDeviceType()));
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.TorteZa;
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

    public String getVersion() throws IOException {
        byte[] responce = sendCommand((byte) 0x30, null);
        // Payload bytes are printed as signed decimal numbers, so a payload of {1, 2} gives
        // "TorteZa 1.2".
        return "TorteZa " + responce[0] + "." + responce[1];
    }

    /**
     * Like the other command methods, this returns the first payload byte as a signed int without
     * interpreting it.
     */
    public int resetModem() throws IOException {
        byte[] responce = sendCommand((byte) 0x10, new byte[]{10});
        return responce[0];
    }

    public int reset() throws IOException {
        byte[] responce = sendCommand((byte) 0x11, new byte[]{10});
        return responce[0];
    }

    public int powerOff() throws IOException {
        byte[] responce = sendCommand((byte) 0x12, new byte[]{10});
        return responce[0];
    }

    /**
     * The flag only chooses between two command codes, and neither command sends data.
     */
    public int setPowerControl(boolean enable) throws IOException {
        byte[] responce;
        if (enable) {
            responce = sendCommand((byte) 0x40, null);
        } else {
            responce = sendCommand((byte) 0x41, null);
        }
        return responce[0];
    }

    public int startTimer() throws IOException {
        byte[] responce = sendCommand((byte) 0x20, new byte[]{60});
        return responce[0];
    }

    public int stopTimer() throws IOException {
        byte[] responce = sendCommand((byte) 0x21, new byte[]{60});
        return responce[0];
    }

    // Frame: start byte 0x78, length, command, data, byte-sum checksum
    private byte[] sendCommand(byte command, byte[] data) throws IOException {
        IOException last = null;
        for (int i = 0; i < attempts; i++) {
            try {
                // The length counts the start, length, command and checksum bytes plus the data.
                // With data {10}, len is 5 and the length byte is 3, placing the command at index
                // 2, the data at 3 and the checksum at 4.
                int len = 4 + (data == null ? 0 : data.length);
                byte[] request = new byte[len];
                request[0] = (byte) 0x78;
                request[1] = (byte) (len - 2);
                request[2] = command;
                int shift = 3;
                if (data != null) {
                    for (int j = 0; j < data.length; j++) {
                        request[shift++] = data[j];
                    }
                }
                byte crc = 0;
                // The checksum is the sum of all bytes before the last slot, wrapped to a byte,
                // and is then stored in that last slot.
                for (int j = 0; j < request.length - 1; j++) {
                    crc += request[j];
                }
                request[shift] = crc;
                serialPort.write(request);

                readResponse:
                {
                    int z = 0;
                    int b;
                    // Bytes before the start marker are discarded; once more than MAX_LEN bytes
                    // have been read without it, the attempt fails.
                    do {
                        b = serialPort.readByte();
                        z++;
                        if (z > MAX_LEN) {
                            throw new IOException("Start byte not found");
                        }
                    } while (b != 0x78);
                    b = serialPort.readByte();
                    // The length byte counts everything after it, checksum included: b = 3
                    // allocates 5 bytes and reads 3 more.
                    byte[] responce = new byte[b + 2];
                    responce[0] = (byte) 0x78;
                    responce[1] = (byte) b;
                    byte[] oth = serialPort.read(b);
                    System.arraycopy(oth, 0, responce, 2, oth.length);

                    crc = 0;
                    for (int j = 0; j < responce.length - 1; j++) {
                        crc += responce[j];
                    }
                    // A mismatch fails only this attempt; the loop then sends the whole request
                    // again.
                    if (crc != responce[responce.length - 1]) {
                        throw new IOException("CRC failed");
                    }
                    // The payload is every byte after the length byte except the checksum, so b =
                    // 3 yields 2 bytes.
                    byte[] result = new byte[responce.length - 3];
                    for (int j = 0; j < responce.length - 3; j++) {
                        result[j] = responce[j + 2];
                    }
                    return result;
                }
            } catch (IOException ex) {
                // Only IOExceptions are retried; any other exception leaves the method at once.
                last = ex;
            }
        }
        // When every attempt has failed, the last failure is kept as the cause.
        throw new IOException("I/O error", last);
    }
}
