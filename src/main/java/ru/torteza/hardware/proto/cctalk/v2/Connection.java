/*
 * Frames commands for a serial device and parses the reply. A request is [dest, length, src 0x01,
 * header, data, checksum]. sendMessage writes it, skips the line's echo of those bytes if present,
 * checks the reply and its checksum, and returns only the data bytes, retrying on IOException. NAK
 * and BUSY replies surface as their own exceptions.
 */
package ru.torteza.hardware.proto.cctalk.v2;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/***
 * Обеспечивает низкоуровнего общения с устройством.
 * Обрабатывает эхо и расчитывает crc
 */
public class Connection {

    private SerialPort port;
    private Logger log;
    /**
     * At zero or below, the loop in sendMessage never runs and it throws at once with no cause.
     */
    private int attemptCount = 3;
    private int dest;
    private int defaultTimeout = 1000;

    public Connection(SerialPort port, int dest) {
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        this.port = port;
        this.dest = dest;
        this.log = Logger.getLogger("coin");
        // With additivity off, messages on the "coin" logger reach only its own appenders.
        log.setAdditivity(false);
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public byte[] sendMessage(int header) throws IOException, NakException, BusyException {
        return sendMessage(header, null);
    }

    public byte[] sendMessage(int header, byte[] data) throws IOException, NakException, BusyException {
        return sendMessage(header, data, false, null, null);
    }

    public byte[] sendMessage(int header, boolean checkSupport) throws IOException, NakException, BusyException {
        return sendMessage(header, null, checkSupport, null, null);
    }

    /***
     * Выполнить общение с устройством на низком уровне, не обрабатывая ACK
     */
    public byte[] sendSimpleMessage(int header) throws IOException {
        // Sends once to address 0 with no retry and no checksum check. The timeout set here stays
        // on the port until sendMessage resets it.
        byte[] request = getRequest(0x01, 0, header, null);
        port.setTimeout(3000);
        port.write(request);
        byte[] echo = port.read(request.length);
        if (!Arrays.equals(request, echo))
            throw new IOException("Wrong echo: " + BU.toString(echo));
        return port.tryRead();

    }

    public byte[] sendMessage(int header, byte[] data, boolean checkSupport, Integer destId, Integer timeout) throws IOException, NakException, BusyException {
        IOException last = null;
        int realDest = destId != null ? destId : dest;
        byte[] request = getRequest(0x01, realDest, header, data);
        for (int i = 0; i < attemptCount; i++) {
            try {
                port.flush(Flush.RxTx);
                log.debug(">>" + BU.toString(request));
                port.setTimeout(defaultTimeout);
                port.write(request);

                // A first byte equal to the destination is the echo of the request; replies here
                // start with 0x01.
                int res = port.readByte();
                log.debug("<<" + BU.toHex(res));
                if (res == realDest) {
                    log.debug("<<" + BU.toString(port.read(request.length - 1)));
                    try {
                        // If the reply never follows the echo and checkSupport is set, null is
                        // returned, so a command the device ignores differs from a failure.
                        res = port.readByte();
                        log.debug("<<" + BU.toHex(res));
                    } catch (IOException ex) {
                        if (checkSupport)
                            return null;
                        else throw ex;

                    }
                }
                // Replies must be addressed to 0x01, the source address every request built here
                // carries.
                if (res != 0x01) {
                    log.debug("<<" + BU.toString(port.tryRead()));
                    throw new IOException("Ожидался байт '1'. Получен " + res);
                }
                int packetSize = port.readByte();
                log.debug("packet size=" + packetSize);
                // The rest is source, header, packetSize data bytes and checksum.
                byte[] oth = port.read(3 + packetSize);
                // NakException and BusyException are not IOExceptions, so they leave the retry
                // loop on the first such reply.
                if (oth[1] == 0x05)
                    throw new NakException("NAK");
                if (oth[1] == 0x06)
                    throw new BusyException("BUSY");
                if (oth[1] != 0x00)
                    throw new IOException("Header ответа отличен от нуля. Значение " + oth[1]);

                // Rebuilds the full frame for getCrc. For example, packetSize 2 gives 7 bytes,
                // with data at indexes 4 and 5.
                byte[] responce = new byte[5 + packetSize];
                responce[0] = (byte) res;
                responce[1] = (byte) packetSize;
                System.arraycopy(oth, 0, responce, 0 + 2, oth.length);
                log.debug("<<" + BU.toString(responce));
                byte crc = getCrc(responce);
                if (crc != responce[responce.length - 1])
                    throw new IOException("CRC is not valid");
                byte[] result = new byte[packetSize];
                System.arraycopy(responce, 4, result, 0, packetSize);
                log.debug("<< data=" + BU.toString(result));
                return result;
            } catch (IOException ex) {
                log.debug("Сбой при обмене", ex);
                last = ex;
            }
        }
        throw new IOException("Обмен не завершен за 3 попытки", last);
    }

    private byte[] getRequest(int srcAddress, int destAddress, int header, byte[] data) {
        byte[] request = new byte[5 + (data == null ? 0 : data.length)];
        request[0] = (byte) destAddress;
        request[1] = (byte) (data == null ? 0 : data.length);
        request[2] = (byte) srcAddress;
        request[3] = (byte) header;
        if (data != null && data.length > 0)
            System.arraycopy(data, 0, request, 0 + 4, data.length);
        request[request.length - 1] = getCrc(request);
        return request;
    }

    private byte getCrc(byte[] data) {
        byte crc = 0;
        // Sums all bytes but the last with wrapping byte arithmetic, so the whole frame sums to 0
        // modulo 256. Example: 2,0,1,0xFE sums to 257, which wraps to 1, so the checksum is 0xFF,
        // and 2+0+1+254+255 = 512.
        for (int i = 0; i < data.length - 1; i++)
            crc += data[i];
        return (byte) (256 - crc);

    }
}
