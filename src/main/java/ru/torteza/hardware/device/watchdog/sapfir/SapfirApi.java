/*
 * Drives a Sapfir watchdog over a 9600-baud, 8N1 serial link with short request/reply exchanges.
 * Every public command goes through sendCommand. It appends a CRC to the request, reads a reply
 * whose length the caller fixes, checks the reply's trailing CRC and strips it. The port must be
 * opened with open before any command and closed afterwards; look does both itself while probing.
 */
package ru.torteza.hardware.device.watchdog.sapfir;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class SapfirApi implements SerialDeviceApi {

    private SerialPort port;
    private SerialParams[] serialParams;

    public SapfirApi(SerialPort port) {
        if (port == null) throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        this.port = port;
        this.port.setTimeout(1000);
        serialParams = new SerialParams[] {new SerialParams(9600,
                                                          DataBits.Eight,
                                                          StopBits.One,
                                                          Parity.None)};
    }

    public String getName() throws IOException {
        // Ten bytes are expected, so the name is the 9 bytes left once the CRC is removed, decoded
        // with the platform default charset.
        byte[] res = sendCommand(0x02, null, 10);
        return new String(res);
    }

    /**
     * Command 0x20 with argument 1 starts the timer and with 0 stops it; the 3-byte replies are
     * checked only for their CRC.
     */
    public void startTimer() throws IOException {
        sendCommand(0x20, new byte[]{(byte) 1}, 3);
    }

    public void stopTimer() throws IOException {
        sendCommand(0x20, new byte[]{(byte) 0}, 3);
    }

    public void resetPc() throws IOException {
        sendCommand(0x27, new byte[]{(byte) 1}, 3);
    }

    public void resetModem() throws IOException {
        sendCommand(0x28, new byte[]{(byte) 1}, 3);
    }

    public void resetModem2() throws IOException {
        sendCommand(0x29, new byte[]{(byte) 1}, 3);
    }

    public String getFirmwareDate() throws IOException {
        return new String(sendCommand(0x11, null, 9));
    }

    public String getFirmwareType() throws IOException {
        return new String(sendCommand(0x31, null, 7));
    }

    public String getFirmwareVersion() throws IOException {
        return new String(sendCommand(0x32, null, 6));
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return serialParams;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Probing only happens when preferred is true. A successful getName returns null rather
        // than a DeviceType, and any failure moves on to the next parameter set. finally closes
        // the port after every attempt, successful ones included.
        if (preferred) {
            for (SerialParams params : getAvailableParameters()) {
                try {
                    port.putParams(params);
                    open();
                    getName();
                    return null;
                } catch (Exception e) {
                    // no answer with these parameters, try the next ones
                } finally {
                    close();
                }
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.Sapfir;
    }

    @Override
    public void open() throws IOException {
        port.open();
        // Both modem control lines are driven low right after opening.
        port.setRTS(false);
        port.setDTR(false);
    }

    @Override
    public void close() {
        port.close();
    }

    private byte[] sendCommand(int cmd, byte[] data, int answerLen) throws IOException {
        // The request is the command byte, the payload, then one CRC byte; startTimer, for
        // example, sends 20 01 followed by the CRC.
        byte[] request = new byte[2 + (data == null ? 0 : data.length)];
        request[0] = (byte) (cmd & 0xff);
        if (data != null) {
            System.arraycopy(data, 0, request, 1, data.length);
        }
        request[request.length - 1] = crc(request);

        port.write(request);
        byte[] responce = port.read(answerLen);
        // The reply's last byte must equal the CRC of the bytes before it, otherwise IOException
        // is thrown and nothing is returned.
        if (responce[responce.length - 1] != crc(responce)) {
            throw new IOException("crc not correct");
        }

        byte[] result = new byte[responce.length - 1];// crc
        System.arraycopy(responce, 0, result, 0, result.length);
        return result;
    }

    /**
     * Computes a reflected CRC-8 over every byte except the last, which is the CRC slot in both
     * requests and replies. Bits are taken least significant first. When the register's low bit
     * differs from the data bit, the shifted register is XORed with 0x8C and its top bit is set.
     * An array of zero or one bytes yields 0.
     */
    private byte crc(byte[] data) {
        int res = 0;
        for (int i = 0; i < data.length - 1; i++) {
            int d = data[i];
            for (int j = 0; j < 8; j++) {
                int temp = (res << 7) & 0xff;
                res >>= 1;
                if (((temp >> 7) ^ (d & 1)) != 0) {
                    res ^= 0x8c;
                    res |= 0x80;
                }
                d >>= 1;
            }
        }
        return (byte) (res & 0xff);
    }
}
