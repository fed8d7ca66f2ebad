/*
 * Sends framed commands to a Platix device over a serial port set to 115200 baud, 8 data bits, one
 * stop bit and no parity. The caller opens the port, calls getVersion, which goes through
 * sendCommand to frame, checksum, write and read, and then closes the port. Request and reply
 * bytes are printed to standard output. look always throws NoSuchDeviceException naming the port.
 */
package ru.torteza.hardware.device.watchdog.platix;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class PlatixApi implements SerialDeviceApi {

    private SerialPort serialPort;
    private SerialParams[] serialParams;

    public PlatixApi(SerialPort serialPort) {
        if (serialPort == null) throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        this.serialPort = serialPort;
        this.serialPort.setTimeout(300);
        serialParams = new SerialParams[]{new SerialParams(115200,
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
        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.Platix;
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
     * The reply is printed by sendCommand and is not returned.
     */
    public void getVersion() throws IOException {
        sendCommand(0x11, null);
    }

    private void sendCommand(int cmd, byte[] data) throws IOException {
        // Frame layout is 0xC0, total length, command, payload, then checksum, so the frame is
        // four bytes longer than the payload; the length byte is a plain cast to byte.
        byte[] request = new byte[4+(data == null?0:data.length)];
        request[0] = (byte) 0xc0;
        request[1] = (byte) request.length;
        request[2] = (byte) cmd;
        if (data != null) {
            System.arraycopy(data, 0, request, 3, data.length);
        }
        // The checksum is a byte-wrapping sum of all preceding bytes; getVersion sends C0 04 11,
        // and 0xC0+0x04+0x11 = 0xD5 becomes the last byte.
        byte crc = 0;
        for (int i = 0; i < request.length-1; i++) {
            crc += request[i];
        }
        request[request.length-1] = crc;
        System.out.println(">>" + ByteUtils.toString(request));

        serialPort.write(request);

        byte[] responce = serialPort.tryRead();
        System.out.println(">>"+ ByteUtils.toString(responce));


    }


}
