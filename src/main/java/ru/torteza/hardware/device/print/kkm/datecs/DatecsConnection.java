/*
 * Builds command frames for a fiscal printer on a serial port, sends them with retries, and splits
 * each checked reply into data and status bytes. sendCommand builds the frame once via
 * createCommand, which takes the next value of the shared seq counter and appends the getBcc
 * checksum. It then writes the frame and reads bytes until a reply frame starts. The reply's
 * sequence byte, command byte and getBcc2 checksum must match the request, otherwise the same
 * frame is sent again after a pause.
 */
package ru.torteza.hardware.device.print.kkm.datecs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public class DatecsConnection
{

    /**
     * attempts is the number of times a frame is written; attemptsTimeout is the pause in ms after
     * each failed attempt.
     */
    private int attempts = 10, attemptsTimeout = 1000;
    /**
     * Read timeout in ms used when sendCommand is given a null readTimeout.
     */
    private int defaultTimeout = 750;
    private SerialPort port;
    private Logger log;

    /**
     * Sequence byte for the next frame. nextSequenceByte advances it before each use, so values stay
     * between 32 and 251.
     */
    private byte seq = 32;

    public DatecsConnection(SerialPort port){
        if (port == null){
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;

        // With additivity off, log4j does not pass these messages on to parent loggers.
        this.log = Logger.getLogger("print");
        this.log.setAdditivity(false);
    }

    /**
     * Количество попыток отправки команды.
     * @return количество попыток
     */
    public int getAttempts() {
        return attempts;
    }

    /**
     * Установить количество попыток отправки команды
     * @param attempts количество попыток
     */
    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    /**
     * Таймаут между попытками в мс
     * @return таймаут между попытками в мс
     */
    public int getAttemptsTimeout() {
        return attemptsTimeout;
    }

    /**
     * Установить таймаут между попытками в мс
     * @param attemptsTimeout таймаут между попытками в мс
     */
    public void setAttemptsTimeout(int attemptsTimeout) {
        this.attemptsTimeout = attemptsTimeout;
    }

    // ================================= commands ================================

    public DatecsResult sendCommand(int cmd, String data, Integer readTimeout) throws IOException {


        log.info("send command: " + cmd + ",data=" + data);

        // The frame is built once, so every retry resends the same bytes with the same sequence
        // byte.
        byte[] cmdData = createCommand(cmd, data);

        try {
            IOException ex = null;
            // If attempts is zero or less, the loop never runs and the method throws at once with
            // a null cause.
            for (int remain = attempts; remain > 0; remain--) {
                try {
                    port.setTimeout(500);
                    log.debug(">>" + ByteUtils.toString(cmdData));
                    port.write(cmdData);
                    // The 500 ms timeout above covers the write; from here reads wait readTimeout,
                    // or defaultTimeout (750 ms) when it is null.
                    port.setTimeout(readTimeout == null ? defaultTimeout : readTimeout);

                    // At most 50 bytes are read per attempt; SYN and unknown bytes count toward
                    // this. If the limit is reached, control goes to the break below, which ends
                    // the attempts and throws with the last caught exception.
                    for (int i = 0; i < 50; i++) {
                        int b1 = port.readByte();
                        log.debug("<<" + String.format("0x%02x", b1));
                        // Byte 21 raises an IOException here, which the catch below turns into a
                        // pause and a resend.
                        if (b1 == 21) {
                            throw new IOException("Получен NAK, требуется повторно послать команду");
                        } else if (b1 == 22) {
                            log.error("Получен SYN, требуется ожидать завершение предыдущей команды");
                            // The SYN wait is a fixed 1000 ms, separate from attemptsTimeout.
                            Thread.sleep(1000);
                            continue;
                        } else if (b1 == 1) {
                            log.debug("Получен стартовый байт ответа. Читаю ответ");
                            int b2 = port.readByte();
                            log.debug("<< len" + String.format("0x%02x", b2));
                            // The length byte is offset by 0x20; a value below 0x20 cannot
                            // describe a frame.
                            if ((b2 - 0x20) < 0) {
                                throw new IOException("Длина ответа указана неверно");
                            }

                            // The length counts the length byte itself, so the body that follows
                            // is one byte shorter. For example, b2 = 0x30 gives 16 − 1 = 15 body
                            // bytes.
                            byte[] body = port.read(b2 - 0x20 - 1);
                            log.debug("<< body " + ByteUtils.toString(body));
                            byte[] bcc = port.read(4);
                            log.debug("<< bcc " + ByteUtils.toString(bcc));
                            byte[] end = port.read(1);
                            log.debug("<< fin " + ByteUtils.toString(end));

                            // The body starts with the echoed sequence byte and then the command
                            // byte, matching request positions 2 and 3.
                            if (cmdData[3] != body[1]) {
                                throw new IOException("Получен ответ от другой команды");
                            }
                            if (cmdData[2] != body[0]) {
                                // On a sequence mismatch both port buffers are flushed before the
                                // retry.
                                port.flush(Flush.RxTx);
                                throw new IOException("Отличительный байт не совпадает");
                            }

                            // The reply checksum covers the length byte and the whole body, the
                            // same span that getBcc covers in a request.
                            byte[] bcc2 = getBcc2(b2, body);
                            if ((bcc2[0] == bcc[0]) && (bcc2[1] == bcc[1]) && (bcc2[2] == bcc[2]) && (bcc2[3] == bcc[3])) {

                                // данные до байта 0x04, статус после него
                                List<Byte> dataBytes = new LinkedList<Byte>();
                                List<Byte> statusBytes = new LinkedList<Byte>();
                                boolean before4 = true;
                                // The loop starts after the sequence and command bytes and leaves
                                // out the last body byte. Bytes after the 0x04 separator are
                                // status bytes, and the separator itself is dropped.
                                for (int z = 2; z < body.length - 1; z++) {
                                    if (body[z] == 0x04) {
                                        before4 = false;
                                    } else if (before4) {
                                        dataBytes.add(body[z]);
                                    } else {
                                        statusBytes.add(body[z]);
                                    }
                                }
                                DatecsResult r = new DatecsResult();
                                r.setData(ByteUtils.convert(dataBytes));
                                r.setStatus(ByteUtils.convert(statusBytes));
                                return r;
                            }
                            throw new IOException("Контрольная сумма не совпадает");
                        } else {
                            log.debug("Получен неизвестный байт. " + String.format("0x%02x", b1));
                        }
                    }
                } catch (IOException ex1) {
                    log.debug("Сбой при обмене данных с ФР", ex1);
                    ex = ex1;
                    // Every IOException, including NAK, a checksum mismatch or a wrong echo, leads
                    // to a pause of attemptsTimeout ms and a new attempt.
                    Thread.sleep(attemptsTimeout);
                    continue;
                }
                break;
            }
            throw new IOException("Не удалось послать команды за " + attempts + " попыток", ex);
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag before wrapping the exception, so callers can
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    // ================================ base methods ==================================

    private byte[] createCommand(int cmd, String data) throws IOException {
        // Only codes above 255 are rejected here; the low 8 bits go into byte 3.
        if (cmd > 0xFF) {
            throw new IllegalArgumentException("Код команды должен быть от 0 до 255");
        }
        try {
            // The frame is 10 fixed bytes plus one byte per character, since cp1251 encodes each
            // character in one byte. The fixed bytes are start 0x01, length, sequence, command,
            // 0x05, four checksum bytes and end 0x03.
            byte[] res = new byte[10 + (data == null ? 0 : data.length())];
            res[0] = 1;                                     // первый байт

            // The length counts the length byte through 0x05 inclusive, which is 4 + data length.
            // For empty data, res.length = 10, so the byte is 4 + 0x20 = 0x24.
            res[1] = (byte) (res.length - 6 + 0x20);        // второй байт (длина от байта длины до 0x05 включительно + смещение 0x20)

            res[2] = nextSequenceByte();            // порядковый номер

            res[3] = (byte) (cmd & 0xFF);           // байт команды

            if (data != null) {
                byte[] d = data.getBytes("cp1251");
                for (int i = 0; i < d.length; i++) {
                    res[4 + i] = d[i];              // затолкали данные.
                }
            }

            // 0x05 marks the end of the span the checksum covers; it must be set before getBcc
            // runs.
            res[res.length - 6] = 5;

            byte[] bcc = getBcc(res);

            res[res.length - 5] = bcc[0];
            res[res.length - 4] = bcc[1];
            res[res.length - 3] = bcc[2];
            res[res.length - 2] = bcc[3];

            res[res.length - 1] = 3;


            return res;
        } catch (UnsupportedEncodingException e) {
            throw new IOException(e);
        }
    }


    // контрольная сумма: сумма байтов, разложенная на 4 полубайта со смещением 0x30
    private byte[] getBcc(byte[] bytes) {
        short sum = 0;
        // The sum runs from the length byte through 0x05, leaving out the start byte and the five
        // trailing bytes (checksum and end).
        for (int i = 1; i < bytes.length - 5; i++) {
            sum += (((int) bytes[i]) & 0xFF);
        }
        byte[] res = new byte[4];
        // The 16-bit sum is split into four nibbles, high first, each shifted by 0x30. For
        // example, sum 0x01A3 gives 0x30, 0x31, 0x3A, 0x33.
        res[0] = (byte) ((sum >> 12) & 0x0F);
        res[1] = (byte) ((sum >> 8) & 0x0F);
        res[2] = (byte) ((sum >> 4) & 0x0F);
        res[3] = (byte) (sum & 0x0F);

        res[0] += 0x30;
        res[1] += 0x30;
        res[2] += 0x30;
        res[3] += 0x30;
        return res;
    }

    private byte[] getBcc2(int bytes, byte[] data) {
        // The sum is seeded with the reply's length byte, because body starts after it.
        short sum = (short) bytes;
        for (int i = 0; i < data.length; i++) {
            sum += (((int) data[i]) & 0xFF);
        }
        byte[] res = new byte[4];
        res[0] = (byte) ((sum >> 12) & 0x0F);
        res[1] = (byte) ((sum >> 8) & 0x0F);
        res[2] = (byte) ((sum >> 4) & 0x0F);
        res[3] = (byte) (sum & 0x0F);

        res[0] += 0x30;
        res[1] += 0x30;
        res[2] += 0x30;
        res[3] += 0x30;
        return res;
    }

    private byte nextSequenceByte() {
        // The counter is advanced before it is returned, so the first frame carries 33. Once seq
        // is 251, the next value is 32.
        if ((seq & 0xFF) > (0xff - 5)) {
            seq = 32;
        } else {
            seq += 1;
        }
        return seq;
    }
}
