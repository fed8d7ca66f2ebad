/*
 * Sends ccTalk-style request frames over a serial port and returns the data bytes of a checked
 * reply. sendMessage builds the frame with getRequest, writes it, skips the echoed copy if one
 * comes back, then reads the reply and checks its header and checksum. Any IOException in that
 * sequence counts as a failed try, and the whole exchange is repeated up to attemptCount times.
 * getCrc is used both to build requests and to check replies.
 */
package ru.torteza.hardware.device.cashin.coin.cctalk;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.SerialPort;

public class ccTalkConnection {

    private SerialPort port;
    private Logger log;
    /**
     * Number of tries sendMessage makes; at zero or below it throws at once, with no cause
     * attached.
     */
    private int attemptCount = 3;
    private int dest;

    public ccTalkConnection(SerialPort port, int dest) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
        this.dest = dest;
        log = Logger.getLogger("coin");
        // With additivity off, messages reach only appenders attached to the coin logger, not
        // those of its parents.
        log.setAdditivity(false);
        port.setTimeout(1000);
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public byte[] sendMessage(int header) throws IOException {
        return sendMessage(header, null);
    }

    public byte[] sendMessage(int header, byte[] data) throws IOException {

        IOException last = null;

        byte[] request = getRequest(1, dest, header, data);

        for (int i = 0; i < attemptCount; i++) {
            try {
                log.debug(">>" + ByteUtils.toString(request));
                port.write(request);
                int res = port.readByte();
                // A first byte equal to the destination address is taken as the echo of the
                // request. The rest of it is skipped, and the next byte starts the reply.
                if (res == (request[0] & 0xFF)) {
                    port.read(request.length - 1);
                    res = port.readByte();
                }

                // The reply's first byte is its destination, which must be 1, the source address
                // getRequest is always given here.
                if (res != 0x01) {
                    throw new IOException("Ожидался байт '1'. Получен " + res);
                }

                //Считываем остальное
                int packetSize = port.readByte();
                // The remaining 3 + packetSize bytes are source, header, data and checksum, so
                // oth[1] is the reply header; for packetSize 2 this reads five bytes.
                byte[] oth = port.read(3 + packetSize);

                if (oth[1] == 0x05) {
                    throw new IOException("Получен NAK");
                }
                if (oth[1] == 0x06) {
                    throw new IOException("Получен BUSY");
                }
                if (oth[1] != 0x00) {
                    throw new IOException("Header ответа отличен от нуля. Значение " + oth[1]);
                }

                // Rebuilds the whole frame, e.g. 01 02 src 00 d0 d1 crc, so getCrc can check it
                // and the data sits from offset 4.
                byte[] responce = new byte[5 + packetSize];

                responce[0] = (byte) res;
                responce[1] = (byte) packetSize;
                System.arraycopy(oth, 0, responce, 2, oth.length);

                log.debug("<<" + ByteUtils.toString(responce));

                byte crc = getCrc(responce);
                if (crc != responce[responce.length - 1]) {
                    throw new IOException("CRC is not valid");
                }

                byte[] result = new byte[packetSize];
                System.arraycopy(responce, 4, result, 0, packetSize);

                log.debug("<< data=" + ByteUtils.toString(result));

                return result;

            } catch (IOException ex) {
                log.debug("Сбой при обмене", ex);
                last = ex;
            }
        }

        throw new IOException("Обмен не завершен за 3 попытки", last);
    }

    /**
     * Frame layout is destination, data length, source, header, data, checksum; null or empty data
     * gives a 5-byte frame with length 0.
     */
    private byte[] getRequest(int srcAddress, int destAddress, int header, byte[] data) {
        byte[] request = new byte[5 + (data == null ? 0 : data.length)];

        request[0] = (byte) destAddress;
        request[1] = (byte) (data == null ? 0 : data.length);
        request[2] = (byte) srcAddress;
        request[3] = (byte) header;

        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, request, 4, data.length);
        }

        request[request.length - 1] = getCrc(request);

        return request;
    }

    /**
     * Sums every byte except the last and returns 0x100 minus that sum, so all bytes of a valid
     * frame, checksum included, add to 0 modulo 256. Example: 02 00 01 FE sums to 0x101, kept as
     * 0x01 in a byte, giving checksum 0xFF.
     */
    private byte getCrc(byte[] data) {
        byte crc = 0;
        for (int i = 0; i < data.length - 1; i++) {
            crc += data[i];
        }

        return (byte) (0x100 - crc);
    }
}
