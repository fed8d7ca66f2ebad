/*
 * Frames commands, sends them over the serial port and parses the reply, retrying on any I/O or
 * validation failure. A request is a command byte, a two-byte total length, a two-byte sequence
 * number, the payload and an XOR checksum. A reply has its header, length and checksum checked
 * before the status, error and data are split out. Setters change the default timeout and the
 * attempt count for later calls.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class Connector {
    private final SerialPort port;
    private int sync;
    private final Logger log = Logger.getLogger(Connector.class);
    private int attempts = 3;
    private int timeout = 1000;
    private Status lastStatus;

    public Connector(SerialPort port) {
        this.sync = 0;
        this.port = port;
    }

    public Result send(int cmd) throws IOException {
        return send(cmd, null, null);
    }

    public Result send(int cmd, int timeout) throws IOException {
        return send(cmd, null, timeout);
    }

    public Result send(int cmd, byte[] data) throws IOException {
        return send(cmd, data, null);
    }

    public Result send(int cmd, byte[] data, Integer timeout) throws IOException {
        // Counts 1, 2 … 4094 and then wraps to 0. It advances once per call, so all retries of one
        // request carry the same number.
        sync = ((sync + 1) % 4095);
        byte[] req = formRequest(cmd, data);
        // The timeout is set on the port itself and stays there after the call; null means the
        // connector default.
        port.setTimeout(timeout != null ? timeout : this.timeout);
        for (int i = 0; i < attempts; i++) {
            try {
                // Flushing both directions before each attempt stops leftover bytes from a failed
                // attempt being read as the next header.
                port.flush(Flush.RxTx);
                log.debug(">>" + BU.toString(req));
                port.write(req);
                byte[] hdr = port.read(3);
                int len = BU.csle(hdr, 1);
                // hdr[0] is a signed byte, so values 0x80 and above arrive negative and are
                // refused, like anything above 4.
                if (hdr[0] < 0 || hdr[0] > 4)
                    throw new IOException("Wrong answer header:" + BU.toString(hdr) + ", value must be in range 0..4");
                if (len < 10 || len > 2000)
                    throw new IOException("Wrong answer header:" + BU.toString(hdr) + ", len=" + len);
                byte[] oth = port.read(len - 3);
                byte[] ans = new byte[len];
                System.arraycopy(hdr, 0, ans, 0, hdr.length);
                System.arraycopy(oth, 0, ans, 3, oth.length);
                log.debug("    <<" + BU.toString(ans));
                byte crc = calcCrc(ans);
                if (crc != ans[len - 1]) {
                    throw new IOException("Answer has wrong crc: " + BU.toString(ans));
                }
                // Reply layout: status in bytes 5-6, error in 7-8, data from 9, checksum last. A
                // 12-byte reply therefore carries 2 data bytes, at 9 and 10.
                int status = BU.csle(ans, 5);
                int error = BU.csle(ans, 7);
                // Error 0x7c is turned into an exception so that the same request is retried.
                if (error == 0x7c) {
                    throw new IOException("Wrong request checksum");
                }
                byte[] ansData = null;
                // A 10-byte reply has no data and leaves ansData null.
                if (len - 10 > 0) {
                    ansData = new byte[len - 10];
                    System.arraycopy(ans, 9, ansData, 0, ansData.length);
                }
                lastStatus = new Status(status);
                Result res = new Result(status, error, ansData);
                log.debug("      " + res);
                return res;
            } catch (IOException ex) {
                log.error("I/O Error on " + i + " attempt", ex);
                if (i == (attempts - 1))
                    throw ex;
            }
        }
        // Reached only when attempts is zero or less, because the last failed attempt rethrows.
        return null;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Status getLastStatus() {
        return lastStatus;
    }

    private byte[] formRequest(int cmd, byte[] data) {
        // Bytes 1-2 give the whole frame length, including the checksum byte, low byte first. A
        // command with no data is 6 bytes.
        byte[] req = new byte[6 + (data != null ? data.length : 0)];
        req[0] = BU.c(cmd);
        req[1] = BU.c(req.length);
        req[2] = BU.c(req.length >> 8);
        req[3] = BU.c(sync);
        req[4] = BU.c(sync >> 8);
        if (data != null)
            System.arraycopy(data, 0, req, 5, data.length);
        req[req.length - 1] = calcCrc(req);
        return req;
    }

    /**
     * XOR of all bytes except the last, which holds the checksum, so one method both builds and
     * verifies frames. For command 0x0a with sync 1, the frame 0a 06 00 01 00 gives 0x0d.
     */
    private byte calcCrc(byte[] msg) {
        byte res = msg[0];
        for (int i = 1; i < msg.length - 1; i++) {
            res = BU.c(res ^ msg[i]);
        }
        return res;
    }
}
