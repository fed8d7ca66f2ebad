/*
 * Frames commands for the validator link and sends them over the serial port with retries.
 * sendModeCmd() and sendDataCmd() differ only in the command byte, and sendCmd() puts a length
 * byte in front. sendData() performs up to three write-and-read attempts before it gives up with
 * an IOException.
 */
package ru.torteza.hardware.device.cashin.validator.mdb;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class NRIConnection {

    private SerialPort port;
    private Logger log;
    /**
     * The acknowledge reply that MDBConnection.poll() maps to "no event".
     */
    public static final byte[] ACK = new byte[]{0x01, 0x00};
    public static final byte OK = 0x2E;
    public static final byte NAK = 0x58;
    private static final int sendAttempts = 3;
    /**
     * Upper bound in milliseconds for the random pause between failed attempts.
     */
    private static final int attemptsTimeout = 1000;

    public NRIConnection(SerialPort port, Logger log) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в ком-порте");
        }
        if (log == null) {
            throw new IllegalArgumentException("Нуждаюсь в логгере");
        }
        this.port = port;
        this.log = log;
    }

    public byte sendModeCmd(int mode) throws IOException {
        // Returns only the first reply byte, which MDBConnection.init() compares with OK.
        return sendCmd(BU.c(0x85), new byte[]{BU.c(mode)}, true)[0];
    }

    public byte[] sendDataCmd(int[] params) throws IOException {
        byte[] p = new byte[params.length];
        for (int i = 0; i < p.length; ++i) {
            p[i] = BU.c(params[i]);
        }
        return sendCmd(BU.c(0x88), p, true);
    }

    private byte[] sendCmd(byte cmd, byte[] data, boolean readAnsw) throws IOException {
        byte[] sendcmd = new byte[data.length + 2];
        // The first byte is derived from data.length + 1, which counts the command byte and the
        // data. For example, mode 0x0A is framed as {0x02, 0x85, 0x0A}.
        sendcmd[0] = BU.c(data.length + 1);
        sendcmd[1] = cmd;
        for (int i = 2; i < data.length + 2; ++i) {
            sendcmd[i] = data[i - 2];
        }
        return sendData(sendcmd, readAnsw);
    }

    private byte[] sendData(byte[] data, boolean readAnsw) throws IOException {
        Exception lastException = null;
        for (int i = 0; i < sendAttempts; ++i) {
            try {
                // The receive and transmit buffers are flushed before every attempt, so stale
                // bytes from an earlier exchange are not read as this reply.
                port.flush(Flush.RxTx);
                log.debug("Попытка №" + i);
                log.debug("Пишем в порт " + BU.toString(data));
                port.write(data);
                if (!readAnsw) {
                    return null;
                }
                log.debug("Читаем ответ");
                byte[] result = port.read();
                log.debug("Ответ " + BU.toString(result));
                return result;
            } catch (IOException e) {
                // Only IOException is retried, and other exceptions leave the method at once.
                lastException = e;
                log.error(e, e);
                if (i < sendAttempts - 1) {
                    try {
                        // After a failure other than the last, the thread sleeps a random 0 to 999
                        // ms and flushes again. Any error from that flush is ignored.
                        Random rnd = new Random();
                        int r = rnd.nextInt(NRIConnection.attemptsTimeout);
                        Thread.sleep(r);
                        port.flush(Flush.RxTx);
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag before turning the interruption into an
                        // IOException, so callers can still see it.
                        Thread.currentThread().interrupt();
                        throw new IOException(ex);
                    } catch (Exception flushError) {
                    }
                }
            }
        }
        log.error(lastException, lastException);
        // Reached after all three attempts fail, with the last IOException attached as the cause.
        throw new IOException("Невозможно послать пакет!", lastException);
    }
}
