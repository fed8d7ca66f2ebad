/*
 * Sends commands to a ФР over a serial port using an ENQ/ACK/NAK handshake and STX-framed packets
 * checked by an XOR sum. sendCommand repeats a whole command while the reply code is 0x50 or 0x58,
 * for up to 20 rounds. Each round goes through _sendCommand, which builds the frame with
 * formMessage, polls with ENQ, writes the frame after a NAK and reads the reply with readMessage.
 * I/O failures are retried `attempts` times with a random pause. Every step resets the shared port
 * timeout, and the full sendCommand overload is synchronized, so calls do not interleave on the
 * port.
 */
package ru.torteza.hardware.proto.payonline;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public class Connection {

    private final byte ENQ = 0x05;
    private final byte STX = 0x02;
    private final byte ACK = 0x06;
    private final byte NAK = 0x15;
    private SerialPort port;
    private Logger log;
    /**
     * Number of handshake tries in _sendCommand; setAttempts keeps it between 1 and 20.
     */
    private int attempts = 5;
    /**
     * Upper bound of the random pause; Random.nextInt throws for 0 or less, the empty catch
     * swallows that, and retries then run without a pause.
     */
    private int attemptsTimeout = 3000;

    public Connection(SerialPort port) {
        this.port = port;
        this.log = Logger.getLogger("print");
    }

    /**
     * Установить максимальное количество попыток передачи команды в ФР.
     */
    public void setAttempts(int attempts) {
        if (attempts < 1 || attempts > 20) {
            throw new IllegalArgumentException("Количество попыток должно быть в промежутке от 1 до 20");
        }
        this.attempts = attempts;
    }

    /**
     * Установить максимальную задержку (мсек) между попытками передачи команды в ФР
     */
    public void setAttemptsTimeout(int attemptsTimeout) {
        this.attemptsTimeout = attemptsTimeout;
    }

    /**
     * Послать комманду в ФР. Если ФР выполняет предыдущую команду или ожидает
     * продолжения печати, команда посылается повторно (не более 20 раз).
     * Между неудачными попытками передачи время задержки берется случайно в
     * промежутке от 0 до attemptsTimeout мсек.
     *
     * @param cmd код команды
     * @param password пароль
     * @param data данные комманды
     * @return ответ ФР
     * @throws IOException при ошибке обмена с ФР
     */
    public R sendCommand(int cmd, byte[] password, byte[] data) throws IOException {
        // Uses 500 ms for the ENQ reply and 1000 ms for the answer.
        int timeout = 500;
        return sendCommand(cmd, password, data, timeout, 1000);
    }

    /**
     * Послать комманду в ФР. Если ФР выполняет предыдущую команду или ожидает
     * продолжения печати, команда посылается повторно (не более 20 раз).
     * Между неудачными попытками передачи время задержки берется случайно в
     * промежутке от 0 до attemptsTimeout мсек.
     *
     * @param cmd код команды
     * @param password пароль
     * @param data данные комманды
     * @param enqTimeout время ожидания ответа на ENQ
     * @param answerTimeout время ожидания ответа от ФР
     * @return ответ ФР
     * @throws IOException при ошибке обмена с ФР
     */
    public synchronized R sendCommand(int cmd, byte[] password, byte[] data, int enqTimeout, int answerTimeout) throws IOException {
        R last = null;
        // This loop caps the number of resends at 20 whatever `attempts` is; each round may itself
        // make up to `attempts` tries.
        for (int i = 0; i < 20; i++) {
            R res = _sendCommand(cmd, password, data, enqTimeout, answerTimeout);
            switch (res.getCode()) {
                case 0x50: {
                    log.info("Выполняется предыдущая команда. Ожидаю завершения...");
                    try {
                        // A 250 ms pause per busy reply, so 20 busy replies wait at least 5 s in
                        // total.
                        Thread.sleep(250);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    last = res;
                    continue;
                }
                case 0x58: {
                    log.info("Ожидается команда продолжения печати");
                    // The result of 0xB0 is ignored; the original command is resent on the next
                    // round.
                    _sendCommand(0xB0, password, null, enqTimeout, answerTimeout);
                    last = res;
                    continue;
                }
                // Every other code, error codes included, is handed to the caller unchanged.
                default:
                    return res;
            }
        }
        //on timeout last answer
        return last;
    }

    private R _sendCommand(int cmd, byte[] password, byte[] data, int enqTimeout, int answerTimeout) throws IOException {
        IOException last = null;
        // The frame is built once and reused for every try.
        byte[] message = formMessage(cmd, password, data);
        for (int i = 0; i < attempts; i++) {
            try {
                //послали ENQ
                port.flush(Flush.RxTx);
                port.setTimeout(enqTimeout);
                log.debug(">> ENQ");
                port.write(ENQ);
                int res = port.readByte();
                switch (res) {
                    // ACK to ENQ means the device still holds an unread answer; it is read without
                    // checking the command code, and the loop uses up a try before polling again.
                    case ACK: {
                        log.debug("<< ACK");
                        log.info("Выполняет предыдущую команду");
                        readMessage(null, answerTimeout);
                        break;
                    }
                    case NAK: {
                        log.debug("<< NAK");
                        log.debug("Готов к работе, записываю комманду");
                        log.debug(">> " + ByteUtils.toString(message));
                        port.write(message);
                        log.debug("Комманда записана, читаю байт подтверждения");
                        // After the frame the device must answer ACK; any other byte throws and
                        // leads to a retry.
                        int ans = port.readByte();
                        log.debug("<< " + String.format("%02x", ans));
                        if (ans != ACK) {
                            throw new IOException("ФР не смог правильно принять команду");
                        }
                        return readMessage(cmd, answerTimeout);
                    }
                    // Any other byte: the rest is drained with a 3 ms timeout, ACK is sent, and
                    // the next try polls again.
                    default: {
                        log.debug("<< " + String.format("0x%02X", res) + ", вычитываем мусор");
                        port.setTimeout(3);
                        log.debug("<< Мусор=" + ByteUtils.toString(port.tryRead()));
                        port.write(ACK);
                        log.debug("<< ACK");
                    }


                }
            } catch (IOException ex) {
                last = ex;
                log.error("Ошибка при работе с ФР, попытка " + (i + 1), ex);
                // There is no pause after the final failed try.
                if (i + 1 < attempts) {
                    try {
                        Random rnd = new Random();
                        log.info("Sleep timeout=" + attemptsTimeout);
                        int sleepMillis = rnd.nextInt(attemptsTimeout);
                        log.info("Sleep " + sleepMillis + " msec");
                        Thread.sleep(sleepMillis);
                    } catch (InterruptedException ex1) {
                        Thread.currentThread().interrupt();
                        // Restores the interrupt flag and aborts instead of retrying.
                        throw new IOException(ex1);
                    } catch (Exception ex1) {
                    }
                }
            }
        }
        // Also reached when no exception occurred (all tries drained answers or garbage); the
        // cause is then null.
        throw new IOException("Не удается послать пакет за " + attempts + " попыток", last);
    }

    private R readMessage(Integer cmd, int timeout) throws IOException {
        log.debug("Читаем ответ:");
        port.setTimeout(timeout);
        int cnt = 0;
        // Skips noise before STX; the 150th non-STX byte aborts the read.
        int start = port.readByte();
        while (start != STX) {
            log.debug("<< " + String.format("%02x", start));
            if (++cnt == 150) {
                throw new IOException("too long");
            }
            start = port.readByte();
        }
        log.debug("<< STX");
        int len = port.readByte();
        log.debug("<< LEN = " + len);
        // The full frame is STX, LEN, LEN body bytes and LRC, so its length is len + 3.
        byte[] answer = new byte[len + 3];
        answer[0] = STX;
        answer[1] = (byte) len;
        // The timeout grows 25 ms per byte: len 20 gives 1000 ms.
        port.setTimeout(len * 25 + 500);
        // Reads the body and the trailing LRC.
        byte[] payload = port.read(len + 1);
        log.debug("<< " + ByteUtils.toString(payload));
        System.arraycopy(payload, 0, answer, 2, payload.length);
        port.setTimeout(200);

        //проверяем целостность
        if (answer.length < 4) {
            log.debug(">> NAK");
            port.write(NAK);

            throw new IOException("Длина ответа должна быть не менее 4-х байт");
        }
        if (answer[answer.length - 1] != getLrc(answer)) {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Неверная контрольная сумма ответа");
        }
        int answercmd = 0;
        // A first body byte of 0xFF marks a two-byte code; FF 01 gives 0xFF01.
        if ((answer[2] & 0xFF) == 0xFF) {
            answercmd = 0xFF00 + (answer[3] & 0xFF);
        } else {
            answercmd = (answer[2] & 0xFF);
        }
        // A null cmd, used when draining a pending answer, skips this check.
        if (cmd != null && answercmd != cmd) {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Получен ответ от другой команды. Ожидалось: " + cmd + ", Получено: " + answercmd);
        }
        //подтверждаем полученное
        log.debug(">> ACK");
        // ACK is sent only after all checks pass; every failure above sends NAK before throwing.
        port.write(ACK);
        byte[] result = null;
        // Header length before the data: STX, LEN, command (1 or 2 bytes) and the error code.
        int expectedLength = 4;
        if ((answer[2] & 0xFF) == 0xFF) {
            expectedLength = 5;

        }
        // Data is everything between the error code and the LRC: [STX,LEN,CMD,ERR,d,d,d,LRC] gives
        // 8-4-1=3 bytes. With no data the result stays null.
        if (answer.length > expectedLength) {
            result = new byte[answer.length - expectedLength - 1];
            for (int i = 0; i < answer.length - expectedLength - 1; i++) {
                result[i] = answer[i + expectedLength];
            }
        }
        //создаем результат
        return new R(answer[3 + expectedLength - 4] & 0xFF, result);
    }

    private byte[] formMessage(int cmd, byte[] password, byte[] data) {
        // The password must be absent or exactly 4 bytes.
        if (password != null && password.length != 4) {
            throw new IllegalArgumentException("Пароль ФР указан неверно");
        }
        int minLen;
        // Fixed bytes: STX, LEN, the command (1 or 2 bytes) and LRC.
        if (((cmd >> 8) & 0xFF) == 0) {
            minLen = 4;
        } else {
            minLen = 5;
        }
        //если старший байт команды 0, то размер команды 1 байт, иначе 2 байта
        byte[] message = new byte[minLen + (password == null ? 0 : password.length)
                + (data == null ? 0 : data.length)];
        message[0] = STX;
        // LEN counts the bytes between LEN and LRC: command 0x11 with a 4-byte password gives
        // length 8 and LEN 5.
        message[1] = (byte) (message.length - 3);
        message[2] = (byte) (cmd & 0xFF);
        int hcmd = cmd >> 8;
        int pos = 3;
        // A two-byte command is written high byte first, overwriting the low byte placed at index
        // 2.
        if (hcmd != 0) {
            message[2] = (byte) (hcmd & 0xFF);
            message[3] = (byte) (cmd & 0xFF);
            pos++;
        }
        //добавляем пароль
        int i = 0;
        if (password != null) {
            for (i = 0; i < password.length; i++) {
                message[pos + i] = password[i];
            }
        }
        //добавляем данные
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, message, pos + i, data.length);
        }
        message[message.length - 1] = getLrc(message);
        logDataFlow(">>", message);
        return message;
    }

    /**
     * XORs every byte from LEN up to, but not including, the last byte; {STX,0x01,0x10,x} gives
     * 0x11.
     */
    private byte getLrc(byte[] data) {
        if (data == null || data.length < 2) {
            throw new IllegalArgumentException("Неверные данные для формирования LRC");
        }
        byte result = data[1];
        for (int i = 2; i < data.length - 1; i++) {
            result = (byte) (result ^ data[i]);
        }
        return result;
    }

    private void logDataFlow(String name, byte[] data) {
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
