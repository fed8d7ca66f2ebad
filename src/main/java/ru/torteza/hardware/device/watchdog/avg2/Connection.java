/*
 * Builds a command frame for the watchdog board, writes it to the serial port and reads back one
 * reply frame. Each frame is 0x55, 0xAA, a total length byte, the command and data bytes, and a
 * final checksum byte. send repeats the whole exchange up to three times and then rethrows the
 * last I/O error.
 */
package ru.torteza.hardware.device.watchdog.avg2;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class Connection {
    private SerialPort port;
    private Logger log;

    public Connection(SerialPort port, Logger log) {
        if (port == null)
            throw new NullPointerException("Port is not set");
        if (log == null)
            throw new NullPointerException("Logger is not set");
        this.port = port;
        this.log = log;
    }

    public byte[] send(int cmd, byte[] data) throws IOException {
        IOException last = null;
        byte[] req = formMessage(cmd, data);
        // The timeout is set to 1000 before every exchange; SerialPort decides its unit.
        port.setTimeout(1000);
        for (int i = 0; i < 3; i++) {
            try {
                log.debug(">>" + BU.toString(req));
                port.write(req);
                // Up to 50 bytes that are not 0x55 are skipped as noise before the attempt fails
                // with "Preamble not found".
                for (int ij = 0; ij < 50; ij++) {
                    int b1 = port.readByte();
                    if (b1 != 0125) {
                        log.error("Read spam: " + BU.toHex(b1));
                        continue;
                    }
                    int b2 = port.readByte();
                    // A 0x55 that is not followed by 0xAA ends this attempt instead of searching
                    // again for a preamble.
                    if (b2 == 0252) {
                        int len = port.readByte();
                        log.debug("answer len: " + len);
                        // The length byte counts the whole frame, so len - 3 bytes remain: the
                        // command, the data and the checksum. For len 5 that is 2 bytes.
                        byte[] oth = port.read(len - 3);
                        byte[] ans = new byte[len];
                        ans[0] = 0125;
                        ans[1] = BU.c(0252);
                        ans[2] = BU.c(len);
                        System.arraycopy(oth, 0, ans, 3, oth.length);
                        log.debug("<<" + BU.toString(ans));
                        // The checksum covers the rebuilt frame, which is why the header bytes are
                        // restored first.
                        if (ans[ans.length - 1] != calcCrc(ans))
                            throw new IOException("Crc is not correct: " + BU.toString(ans));
                        // The payload leaves out the checksum. For len 5, res holds only the
                        // single byte after the length field.
                        byte[] res = new byte[len - 4];
                        System.arraycopy(oth, 0, res, 0, oth.length - 1);
                        return res;
                    } else
                        throw new IOException("Wrong sequence: 0x55 " + BU.toHex(b2));
                }
                throw new IOException("Preamble not found");
            } catch (IOException ex) {
                log.info("i/o error: " + ex.getMessage());
                last = ex;
            }

        }
        throw last;
    }

    private byte[] formMessage(int cmd, byte[] data) {
        // For example, command 1 with no data gives a 5-byte frame: 55 AA 05 01 followed by the
        // checksum.
        byte[] msg = new byte[5 + (data == null ? 0 : data.length)];
        msg[0] = 0125;                  //Преамбула 0x55
        msg[1] = BU.c(0252);            //Преамбула 0xAA
        msg[2] = BU.c(msg.length);      //Длина сообщения, равна 5+N
        msg[3] = BU.c(cmd);             //Команда
        if (data != null)                   //Если данные переданы
            System.arraycopy(data, 0, msg, 4, data.length);
        msg[msg.length - 1] = calcCrc(msg);
        return msg;
    }

    private byte calcCrc(byte[] msg) {
        int res = 0;
        // Adds every byte except the last and keeps the total within 0..255. For 55 AA 05 01 the
        // sum is 261, which gives a checksum of 5.
        for (int i = 0; i < msg.length - 1; i++)
            res = ((res + BU.c(msg[i])) & 0377);
        return BU.c(res);
    }
}
