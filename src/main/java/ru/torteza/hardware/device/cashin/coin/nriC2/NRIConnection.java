/*
 * Exchanges framed commands with the device over a serial port, one request and one reply at a
 * time. Both public senders build a frame of a length byte, a command byte and data bytes.
 * sendData then flushes the port, writes the frame and reads one reply. It is synchronized, so
 * concurrent callers cannot interleave frames, and a failure is logged and rethrown as an
 * IOException wrapping the cause.
 */
package ru.torteza.hardware.device.cashin.coin.nriC2;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class NRIConnection {

    private SerialPort port;
    private Logger log;

    public final static byte[] ACK = {0x01, 0x00};
    public final static byte OK = 0x2E;
    public final static byte NAK = 0x58;

    /**
     * With a single attempt, any read or write error fails the call at once.
     */
    private final static int sendAttempts = 1;
    private final static int attemptsTimeout = 1000;

    public NRIConnection(SerialPort port, Logger log) {
        if (port == null) {
            throw new IllegalArgumentException("Port must be not null");
        }
        if (log == null) {
            throw new IllegalArgumentException("Logger must be not null");
        }
        this.port = port;
        this.log = log;
    }

    public void open() throws IOException {
        port.open();
    }

    public void close() {
        port.close();
    }

    /**
     * Sends a one-byte mode command and returns only the first byte of the reply.
     */
    public byte sendModeCmd(int cmd) throws IOException {
        return sendCmd(BU.c(0x85), new byte[]{BU.c(cmd)}, true)[0];
    }

    public byte[] sendDataCmd(int... cmd) throws IOException {
        byte[] p = new byte[cmd.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = BU.c(cmd[i]);
        }
        return sendCmd(BU.c(0x88), p, true);
    }

    private byte[] sendCmd(byte cmd, byte[] data, boolean readAnsw) throws IOException {
        // The leading byte counts the command byte plus the data, so a frame with one data byte is
        // built with 1 + 1 = 2 there.
        byte[] sendcmd = new byte[data.length + 2];
        sendcmd[0] = BU.c(data.length + 1);
        sendcmd[1] = cmd;
        for (int i = 2; i < data.length + 2; i++) {
            sendcmd[i] = data[i - 2];
        }
        return sendData(sendcmd, readAnsw);
    }

    private synchronized byte[] sendData(byte[] data, boolean readAnsw) throws IOException {
        Exception lastException = null;
        for (int i = 0; i < sendAttempts; i++) {
            byte[] result;
            try {
                // Flushing both directions first drops stale bytes, so the reply read next follows
                // this write.
                port.flush(Flush.RxTx);
                log.debug("Попытка №" + i);
                log.debug("Пишем в порт " + BU.toString(data));
                port.write(data);
                if (!readAnsw) {
                    return null;
                }
                log.debug("Читаем ответ");
                result = port.read();
                log.debug("Ответ " + BU.toString(result));
                return result;
            } catch (IOException e) {
                lastException = e;
                log.error(e, e);
            }
        }
        //Все попытки неуспешны
        log.error(lastException, lastException);
        throw new IOException("Невозможно послать пакет!" + port + "  !", lastException);
    }
}
