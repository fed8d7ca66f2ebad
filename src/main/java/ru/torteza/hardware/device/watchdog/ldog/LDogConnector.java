/*
 * Builds, escapes and sends one command frame, then waits for and checks the reply. A request is
 * 0x10, the command code, the payload, a checksum, and a 0x0d terminator. Every byte before the
 * terminator is escaped: 0x0d becomes 40 CD and 0x40 becomes 40 00. The reply is read after the
 * start byte 0x90 up to the first 0x0d, unescaped, checked for checksum and command echo, and its
 * payload is returned. Any failure is thrown as an IOException.
 */
package ru.torteza.hardware.device.watchdog.ldog;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.SerialPort;

public class LDogConnector {

    private SerialPort port;
    private Logger log;

    public LDogConnector(SerialPort port) {
        if (port == null) {
            throw new NullPointerException("SerialPort");
        }
        this.port = port;
        log = Logger.getLogger("watchdog");
        log.setAdditivity(false);
    }

    public byte[] sendCommand(int cmd, byte[] data) throws IOException {
        Exception last = null;
        // Four bytes of overhead: start byte, command, checksum and terminator.
        byte[] request = new byte[4 + (data != null ? data.length : 0)];
        request[0] = 0x10;
        request[1] = (byte) cmd;
        if (data != null) {
            System.arraycopy(data, 0, request, 2, data.length);
        }
        // The checksum covers the unescaped frame, so it is computed before pack.
        request[request.length - 2] = getCrc(request);
        request[request.length - 1] = 0x0d;
        log.debug("r>>" + ByteUtils.toString(request));
        byte[] prequest = pack(request);
        log.debug("p>>" + ByteUtils.toString(prequest));
        port.setTimeout(1000);
        port.write(prequest);
        // The outer loop runs once, so a failed exchange is logged and then wrapped in the
        // IOException thrown below.
        for (int j = 0; j < 1; j++) {
            try {
                // Up to 100 bytes that are not 0x90 are logged and discarded before the method
                // gives up.
                for (int i = 0; i < 100; i++) {
                    int address = port.readByte();
                    if (address == 0x90) {
                        List<Byte> presponse = new LinkedList<Byte>();
                        presponse.add((byte) 0x90);
                        int val = port.readByte();
                        // The first 13 ends the frame; unpack expects any 13 inside the frame to
                        // arrive escaped as 40 CD.
                        while (val != 13) {
                            presponse.add((byte) val);
                            val = port.readByte();
                        }
                        presponse.add((byte) 0x0d);
                        log.debug("p<<" + ByteUtils.toString(presponse));
                        byte[] response = unpack(presponse);
                        log.debug("r<<" + ByteUtils.toString(response));
                        if (getCrc(response) != response[response.length - 2]) {
                            throw new IOException("CRC not correct");
                        }
                        // The top bit of the reply's command byte is ignored, so a reply carrying
                        // 0x91 matches command 0x11.
                        if ((response[1] & 0x7f) != cmd) {
                            throw new IOException("Получен ответ от другой команды");
                        }
                        // The payload is everything between the two-byte header and the checksum
                        // and terminator.
                        byte[] result = new byte[response.length - 4];
                        System.arraycopy(response, 2, result, 0, result.length);
                        log.debug("<<" + ByteUtils.toString(result));
                        return result;
                    } else {
                        log.debug("мусор: " + String.format("0x%02x", address));
                    }
                }
                throw new IOException("Стартовый байт не найден");
            } catch (IOException ex) {
                log.error(ex, ex);
                last = ex;
            }
        }
        throw new IOException(last);
    }

    private byte[] pack(byte[] data) {
        List<Byte> packed = new LinkedList<Byte>();
        // The final byte, the 0x0d terminator, stays unescaped so the frame end can be seen.
        // Example: payload byte 0x40 goes out as 40 00, and 0x0d as 40 CD.
        for (int i = 0; i < data.length - 1; i++) {
            if ((data[i] & 0xff) == 13) {
                packed.add((byte) 0x40);
                packed.add((byte) 0xcd);
            } else if ((data[i] & 0xff) == 0x40) {
                packed.add((byte) 0x40);
                packed.add((byte) 0x00);
            } else {
                packed.add(data[i]);
            }
        }
        packed.add(data[data.length - 1]);
        return ByteUtils.convert(packed);
    }

    private byte[] unpack(List<Byte> data) {
        List<Byte> unpacked = new LinkedList<Byte>();
        // A 0x40 followed by any other byte is kept as is, and the next byte is handled normally.
        // The last byte is left out of the loop, so get(i + 1) never goes past the list.
        for (int i = 0; i < data.size() - 1; i++) {
            if ((data.get(i) & 0xff) == 0x40) {
                if ((data.get(i + 1) & 0xff) == 0x00) {
                    unpacked.add((byte) 0x40);
                    i++;
                } else if ((data.get(i + 1) & 0xff) == 0xcd) {
                    unpacked.add((byte) 13);
                    i++;
                } else {
                    unpacked.add(data.get(i));
                }
            } else {
                unpacked.add(data.get(i));
            }
        }
        unpacked.add(data.get(data.size() - 1));
        return ByteUtils.convert(unpacked);
    }

    /**
     * Adds every byte except the last two, modulo 256, and returns the value that brings the total
     * to 0 modulo 256. Example: 10 11 gives 0x21, so the checksum is 0xDF; a sum of 0 gives 0x100,
     * which casts to 0.
     */
    private byte getCrc(byte[] request) {
        int crc = 0;
        for (int i = 0; i < request.length - 2; i++) {
            crc = (crc + request[i]) & 0xff;
        }
        return (byte) (0x100 - crc);
    }
}
