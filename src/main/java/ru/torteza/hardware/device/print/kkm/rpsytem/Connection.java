/*
 * Runs the request and answer exchange with a fiscal printer over a serial port. formMessage
 * builds a frame: STX, LEN, a one- or two-byte command, an optional 4-byte password, the data and
 * an XOR LRC. _sendCommand writes the frame and waits for an ACK byte, and readMessage reads and
 * checks the answer frame, replying ACK or NAK. _sendCommand repeats the whole exchange up to
 * attempts times with random pauses. The synchronized public sendCommand repeats it again when the
 * answer code reports a busy printer or a pending print continuation.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

// Класс, обеспечивающий зацикливание, таймауты, обработку протокола
public class Connection {

    private final byte ENQ = 0x05;
    private final byte STX = 0x02;
    /**
     * ACK is expected right after a command is written, and is also sent back once an answer frame
     * passes every check; NAK is sent when a check fails.
     */
    private final byte ACK = 0x06;
    private final byte NAK = 0x15;

    private SerialPort port;
    private Logger log;
    /**
     * Number of full send attempts made by _sendCommand; setAttempts keeps it within 1 to 20.
     */
    private int attempts = 5;
    /**
     * Upper bound in milliseconds for the random pause between failed attempts; with 3000 each
     * pause falls between 0 and 2999 ms.
     */
    private int attemptsTimeout = 3000;

    public Connection(SerialPort port) {
        this.port = port;
        // RpSystemPrinter asks for a logger with the same name and turns off its additivity, which
        // also affects this instance's output.
        log = Logger.getLogger("print");
    }


    public void setAttempts(int attempts) {
        // Rejects any value outside 1 to 20 before assigning, so a bad value leaves the previous
        // count in place.
        if (!(attempts >= 1 && attempts <= 20)) {
            throw new IllegalArgumentException("Количество попыток должно быть в промежутке от 1 до 20");
        }
        this.attempts = attempts;
    }

    /**
     * No range check here; zero or a negative bound makes Random.nextInt throw inside the retry
     * loop, which swallows it, so retries follow with no pause.
     */
    public void setAttemptsTimeout(int attemptsTimeout) {
        this.attemptsTimeout = attemptsTimeout;
    }


    public R sendCommand(int cmd, byte[] password, byte[] data) throws IOException {
        // Defaults are 1000 ms to receive the acknowledgement byte and 100000 ms for the answer
        // frame.
        return sendCommand(cmd, password, data, 1000, 100000);
    }

    /**
     * ACK- подтверждение приема
     * NAK- ответ неверен, требуется повтор
     * STX- начало пакета
     * Поле LEN- длина пакета
     * Поле CMD- код комманды
     * Поле DATA- пользовательские данные
     * Поле LRC- Контрольная сумма
     **/
    private final static int DATA_CNT = 20;

    /**
     * Synchronized, so two threads never interleave frames on the port through this instance; an
     * IOException from any round ends the loop and propagates.
     */
    public synchronized R sendCommand(int cmd, byte[] password, byte[] data, int enqTimeout, int answerTimeout) throws IOException {


        R res;
        R last = null;
        // At most 20 rounds; if every answer is busy, that is about 5 s of sleeping (20 × 250 ms)
        // plus exchange time, and the last busy answer is then returned instead of thrown.
        for (int i = 0; i < DATA_CNT; i++) {
            res = _sendCommand(cmd, password, data, enqTimeout, answerTimeout);

            switch(res.getCode()){

                // Если принтер еще выполняет предыдущую комманду-ждем и повторяем
                case Result.EXEC_PREV_CMD:
                    log.info("Выполняется предыдущая комманда. Ожидаю завершения...");
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    break;
                // Принтер ждет комманду продолжения печати-посылаем ее и повторяем
                case 0x58:
                    log.info("Ожидается комманда продолжения печати");
                    // The answer to the continue command 0xb0 is not examined; the next round
                    // resends the original command.
                    _sendCommand(0xb0, password, null, enqTimeout, answerTimeout);
                    break;

                default:
                    // Если все прошло нормально, то выйдем, а иначе продолжим циклы
                    return res;
            }
            // last only ever holds answers from the two repeat cases, because every other code
            // returns at once.
            last = res;

        }
        return last;

    }

    private R _sendCommand(int cmd, byte[] password, byte[] data, int enqTimeout, int answerTimeout) throws IOException {

        IOException last = null;
        // The frame is built once, and the same bytes are resent on every attempt.
        byte[] message = formMessage(cmd, password, data);

        for (int i = 0; i < attempts; i++) {
            try{
                // Сбрасываем буферы, чтобы не читать остатки предыдущего обмена
                port.flush(Flush.RxTx);
                // enqTimeout only bounds the wait for the single acknowledgement byte; readMessage
                // switches to answerTimeout.
                port.setTimeout(enqTimeout);

                log.debug("Готов к работе, записываю комманду");

                log.debug(">> "+ ByteUtils.toString(message));
                port.write(message);

                log.debug("Комманда записана, читаю байт подтверждения");

                int ans = port.readByte();
                log.debug("<< "+String.format("%02x", ans));
                // Any byte other than ACK, NAK included, counts as a failed attempt and leads to a
                // full resend.
                if (ans != ACK) {
                    throw new IOException("ФР не смог правильно принять комманду");
                }

                // A failed check inside readMessage also lands in the catch below, so a corrupted
                // or mismatched answer causes the command itself to be sent again.
                return readMessage(cmd, answerTimeout);
            } catch(IOException ex){
                last=ex;
                log.error("Ошибка при работе с ФР, попытка "+(i+1) , ex);
                // No pause after the last attempt; control falls through to the final throw.
                if (i+1 < attempts) {
                    try {
                        Random rnd = new Random();
                        log.info("Sleep timeout="+attemptsTimeout);
                        int r = rnd.nextInt(attemptsTimeout);

                        log.info("Sleep " + r + " msec");
                        Thread.sleep(r);
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag and stops retrying at once, wrapping the
                        // interruption as an IOException.
                        Thread.currentThread().interrupt();
                        throw new IOException(interrupted);
                    } catch (Exception e) {
                        //Например, при неположительном таймауте между попытками
                    }
                }
            }

        }
        // Reached only when every attempt failed; the last caught exception is kept as the cause.
        throw new IOException("Не удается послать пакет за " + attempts + " попыток", last);
    }


    private R readMessage(Integer cmd, int timeout) throws IOException {

        log.debug("Читаем ответ:");
        port.setTimeout(timeout);
        int cnt = 0;
        int start = port.readByte();
        // Bytes before STX are skipped, and the 150th such byte aborts with an IOException.
        while (start != STX){
            log.debug("<< " + String.format("%02x", start));
            if (++cnt == 150) {
                throw new IOException("too long");
            }
            start = port.readByte();
        }

        log.debug("<< STX");
        int len = port.readByte();
        log.debug("<< LEN = " + len);

        // The frame is STX, LEN, LEN body bytes and the LRC, so it is len + 3 bytes long; len = 6
        // gives 9 bytes.
        byte answer[] = new byte[len + 3];
        answer[0] = STX;
        answer[1] = (byte) len;

        // The body timeout grows with its size: len = 10 gives 10 × 25 + 500 = 750 ms.
        port.setTimeout((len * 25) + 500);
        byte oth[] = port.read(len + 1);
        log.debug("<< " + ByteUtils.toString(oth));

        System.arraycopy(oth, 0, answer, 2, oth.length);

        port.setTimeout(200);
        // answer is never shorter than 3 bytes, so this fires only when len is 0.
        if (answer.length < 4) {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Длина ответа должна быть не менее 4-х байт");
        }
        // getLrc recomputes the XOR over the received frame and compares it with the LRC byte the
        // printer sent last.
        if (answer[answer.length - 1] != getLrc(answer)) {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Неверная контрольная сумма ответа");
        }
        int answercmd = 0;
        int expectedLength = 4; //基本长度
        // A first body byte of 0x00, 0xaa or 0xff marks a two-byte command code, read with BU.csbe
        // at offset 2; this shifts the result byte and the payload one place right.
        if((Byte.compare(answer[2], (byte)0x00) == 0) || (Byte.compare(answer[2], (byte)0xaa) == 0) || (Byte.compare(answer[2], (byte)0xff) == 0)){
            answercmd = BU.csbe(answer, 2);
            expectedLength = 5;
        }else{
             answercmd = answer[2]&0xff;
        }
        // A null cmd skips the command match.
        if (cmd != null && cmd.intValue() != answercmd) {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Получен ответ от другой команды. Ожидалось: " + cmd + ", Получено: " + answercmd);
        }
        log.debug(">> ACK");
        // ACK goes out only after all checks pass, before the payload is copied.
        port.write(ACK);
        byte result[] = null;
        // The payload runs from expectedLength to just before the LRC: for a one-byte command with
        // len = 6 it is indices 4 to 7. It stays null when the frame is no longer than
        // expectedLength and is empty when only the LRC follows the header.
        if (answer.length > expectedLength) {
            result = new byte[answer.length - expectedLength - 1];
            for (int i = 0; i < answer.length - expectedLength - 1; i++) {
                result[i] = answer[i + expectedLength];
            }
        }

        // The result byte sits at index 3 for a one-byte command and at index 4 for a two-byte
        // one.
        return new R(answer[3+expectedLength - 4], result);

    }

    // Формирование сообщения
    private byte[] formMessage(int cmd, byte[] password, byte[] data) {
        // A null password sends no password bytes; a given one must be exactly 4 bytes.
        if (password != null && password.length != 4) {
            throw new IllegalArgumentException("Пароль ФР указан неверно");
        }
        //控制码的长度

        int minLen;
        // A command with a nonzero second byte takes two bytes on the wire, so the minimum frame
        // is 5 bytes (STX, LEN, two command bytes, LRC) instead of 4.
        if(((cmd>>8)&0xff) == 0){
            minLen = 4;
        }else{
            minLen = 5;
        }
        byte message[] = new byte[minLen + (password == null ? 0 : password.length) + (data == null ? 0 : data.length)];
        message[0] = STX;
        // LEN counts everything between itself and the LRC: cmd 0x1234 with a 4-byte password and
        // 2 data bytes gives an 11-byte frame with LEN = 8.
        message[1] = (byte) (message.length - 3);
        message[2] = (byte) (cmd & 0xff);
        int hcmd = cmd >> 8;
        int pos = 3;
        if(hcmd != 0){
            // High byte first: for 0x1234, 0x12 goes to index 2 and 0x34 to index 3.
            message[2] = (byte)(hcmd&0xff);
            message[3] = (byte) (cmd & 0xff);
            pos++;
        }

        int i = 0;
        if (password != null) {
            for (; i < password.length; i++) {
                message[pos + i] = password[i];
            }
        }

        if (data != null && data.length > 0) {
            // Data follows the password; i is 4 when a password was copied and 0 otherwise.
            System.arraycopy(data, 0, message, pos+i, data.length);
        }
        //LRC
        message[message.length - 1] = getLrc(message);
        logDataFlow(">>", message);
        return message;
    }

    /**
     * XORs LEN and every later byte except the last, which is the LRC slot, so STX never counts.
     * For STX, 0x03, 0x10, 0x20, x it gives 0x03 ^ 0x10 ^ 0x20 = 0x33.
     */
    private byte getLrc(byte data[]) {
        if (data == null || data.length < 2) {
            throw new IllegalArgumentException("Неверные данные для формирования LRC");
        }
        byte result = data[1];
        for (int i = 2; i < data.length - 1; i++) {
            result ^= data[i];
        }
        return result;
    }

    /**
     * Writes each byte as two hex digits with a 0x prefix at debug level; a null or empty array
     * logs nothing.
     */
    private void logDataFlow(String name, byte data[]) {
        if (data == null || data.length == 0) {
            return;
        }
        StringBuilder result = new StringBuilder();
        if (name != null && !name.isEmpty()) {
            result.append(name).append(": ");
        }
        for (int i = 0; i < data.length; i++) {
            result.append(String.format("0x%02x ", data[i]));
        }
        log.debug(result.toString());
    }

}
