package ru.torteza.hardware.device.print.kkm.tfa;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaAnswer;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/**
 * Frames commands as START, a two-byte length, the command code, subcommand bytes and a CRC, and
 * reads framed replies. All exchanges go through the synchronized sendCommand.
 */
public class TfaConnection {

    //Преамбула START
    private static final byte[] START = new byte[]{BU.c(0xB6), 0x29};
    //Таймаут по Т1
    private static final int TIMEOUT_T1 = 1500;

    //Количество попыток записи в порт
    private int writeAttempts = 5;
    /**
     * Number of full send/receive cycles in sendCommand. After each failed cycle the port is
     * reopened.
     */
    private int attempts = 3;


    private final SerialPort port;
    private Logger log;

    public TfaConnection(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в ком-порте");
        }
        this.port = port;
        log = Logger.getLogger("print");
    }


    /**
     * Выполнить команду
     *
     * @param command Код команды
     * @param subcmd    Код служебной команды или <i>null</i>
     * @return Данные полученные от ККМ
     * @throws java.io.IOException При проблемах связи
     */
    public synchronized TfaAnswer sendCommand(final int command, final byte[] subcmd) throws IOException {
        return sendCommand(command, subcmd, null, true);
    }

    /**
     * Выполнить команду
     *
     * @param command Код команды
     * @param subcmd    Код служебной команды или <i>null</i>
     * @param extracost Время ожидания ответа или <i>null</i> - по T1
     * @return Данные полученные от ККМ
     * @throws java.io.IOException При проблемах связи
     */
    public synchronized TfaAnswer sendCommand(final int command, final byte[] subcmd, Integer extracost) throws IOException {
        return sendCommand(command, subcmd, extracost, true);
    }


    /**
     * Выполнить команду
     *
     * @param command           Код команды
     * @param subCmd            Код служебной команды или <i>null</i>
     * @param extracost         Время ожидания ответа или <i>null</i> - по T1
     * @param expectingResponse <i>true</i> - ожидаем ответа, <i>false</i> - не ожидаем
     * @return Данные полученные от ККМ или <i>null</i> - не ожидаем
     * @throws java.io.IOException При проблемах связи
     */
    public synchronized TfaAnswer sendCommand(final int command, final byte[] subCmd, Integer extracost, boolean expectingResponse) throws IOException {
        IOException ex = null;

        // Timing starts before framing and covers every retry, so logged times include failed
        // attempts.
        long sendCmdD = System.currentTimeMillis();
        byte[] sendData = getData(BU.c(command), subCmd);
        log.debug("message: " + ByteUtils.toString(sendData));
        // With attempts of zero or less no exchange is tried and an IOException with no cause is
        // thrown.
        for (int i = 0; i < attempts; i++) {
            try {
                log.debug("Цикл обмена: " + i);
                // Discards leftover bytes, for example a partial reply from a failed attempt, so
                // readData does not take stale data for START.
                port.flush(Flush.RxTx);

                //Отправляем данные
                sendData(sendData);

                if (expectingResponse) {
                    TfaAnswer answer = readData((extracost == null) ? TIMEOUT_T1 : extracost);
                    log.debug("*** Время обработки комманды" + "+ " + command + "(" + String.format("0x%02x", command) + "): " + (System.currentTimeMillis() - sendCmdD) + " ms");
                    return answer;
                } else {
                    log.debug("*** Время обработки комманды" + "- " + command + "(" + String.format("0x%02x", command) + "): " + (System.currentTimeMillis() - sendCmdD) + " ms");
                    // Without an expected reply the command counts as done once the write
                    // succeeds.
                    return null;
                }
            } catch (IOException e) {
                log.error("Ошибка при обмене: " + e.getMessage());
                ex = e;
                // Any failed write, read or CRC check lands here, and the next attempt runs on a
                // reopened port.
                port.reopen();
            }
        }
        throw new IOException(ex);
    }


    /**
     * Отправяет буфер в ком-порт
     *
     * @param sendData Буфер для отправки
     * @throws java.io.IOException При проблемах связи
     */
    private void sendData(byte[] sendData) throws IOException {
        IOException ex = null;
        port.flush(Flush.RxTx);
        boolean done = false;

        // Only the write itself is retried here, up to writeAttempts times, keeping the last error
        // as the cause.
        for (int i = 0; i < writeAttempts; i++) {
            try {
                //Таймаут
                port.setTimeout(TIMEOUT_T1);
                log.debug(">>" + ByteUtils.toString(sendData));
                port.write(sendData);
                done = true;
                break;
            } catch (IOException e) {
                ex = e;
                log.error("Ошибка при обмене данными[запись комманды]", e);
                //Пробуем еще раз
            }
        }

        if (!done) {
            log.error("Передача данных не завершена за " + writeAttempts + " попыток, завершаю сеанс");
            throw new IOException("Передача данных не завершена за " + writeAttempts + " попыток, завершаю сеанс", ex);
        }
    }

    /**
     * Прочитать данные от ЭККА
     *
     * @param overcost Время ожидания ответа
     * @return пакет с кодом ошибки и данными
     * @throws IOException При проблемах связи
     */
    private TfaAnswer readData(int overcost) throws IOException {
        log.debug("Ожидаем START");
        //Время ожидания ответа
        port.setTimeout(overcost);

        byte[] ans = new byte[]{0, 0};
        boolean fl = false;
        long d = System.currentTimeMillis();

        // Scans at most 20 two-byte reads for START and stops early once overcost ms have passed.
        // START is matched only when it lands in one read of two bytes.
        for (int j = 0; j < 20; j++) {

            ans = port.read(2);
            if ((ans[0] == START[0]) && (ans[1] == START[1])) {
                log.debug("<<START");
                fl = true;
            } else {
                log.debug("<< мусор=" + String.format("0x%02x 0x%02x", ans[0], ans[1]));
            }
            if (System.currentTimeMillis() - d > overcost || fl) {
                break;
            }
        }

        // Checked again because the loop can also end on timeout or after 20 reads without a
        // match.
        if ((ans[0] == START[0]) && (ans[1] == START[1])) {

            log.debug("Ожидаем length");
            //читаем общую длину
            ans = port.read(2);
            // High byte first, so bytes 0x00 0x05 give 5. The length counts the result code plus
            // payload, not START or CRC.
            int length = (BU.c(ans[0]) << 8) + BU.c(ans[1]);
            log.debug("Размер данных: " + length);

            log.debug("<<" + BU.toHexString(ans));
            if (length < 1) {
                throw new IOException("Слишком маленький размер данных: " + length);
            }
            //Буфер для контр суммы
            byte[] _crcBuf = new byte[length + 2];
            _crcBuf[0] = ans[0];
            _crcBuf[1] = ans[1];

            //читаем код результата
            int resultCode = port.readByte();
            _crcBuf[2] = BU.c(resultCode);
            log.debug("<<resCode " + resultCode);

            //читаем результат
            byte[] result = new byte[]{-1};
            if (length > 1) {
                result = port.read(length - 1);
                log.debug("<<result " + BU.toHexString(result));
                System.arraycopy(result, 0, _crcBuf, 3, length - 1);
            }

            //Проверяем КС
            ans = port.read(2);
            log.debug("<<crc " + BU.toHexString(ans));
            // A mismatch throws, so sendCommand retries the whole exchange.
            if (!checkCrc(_crcBuf, ans)) {
                throw new IOException("Контрольная сумма неверна");
            }

            // On a nonzero code with payload, the first payload byte is returned as the code and
            // no data is returned.
            if (resultCode == 0x00 || length == 1) {
                return new TfaAnswer(resultCode, result);
            } else {
                return new TfaAnswer(result[0], null);
            }


        } else {
            throw new IOException("Ожидался START, получен " + BU.toHexString(ans));
        }
    }

    public void setWriteAttempts(int writeAttempts) {
        this.writeAttempts = writeAttempts;
    }

    public synchronized void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    /**
     * Вернуть данные для посылки в ККМ по TFA-протоколу
     *
     * @param command Код команды
     * @param subCmd    Служебный код
     * @return Буфер для посылки в ККМ
     */
    private byte[] getData(byte command, byte[] subCmd) {

        //Данные без START и crc
        int cntBytes = (subCmd == null) ? 1 : subCmd.length + 1;
        // Two length bytes, the command code, then subCmd. For a two-byte subCmd, cntBytes is 3
        // and d has 5 bytes.
        byte[] d = new byte[cntBytes + 2];
        //Поле длины без учета START, crc
        d[0] = BU.c(cntBytes >> 8);
        d[1] = BU.c(cntBytes);
        //Код команды
        d[2] = command;
        //Служебный код
        if (subCmd != null) {
            System.arraycopy(subCmd, 0, d, 3, subCmd.length);
        }

        // Four extra bytes for START and CRC. In the example above, res has 9 bytes.
        byte[] res = new byte[d.length + 4];
        int crc = makeCrc16CCITT(d);

        //Полные данные
        System.arraycopy(d, 0, res, 2, d.length);

        //Добавляем в начало START
        res[0] = START[0];
        res[1] = START[1];

        //Добавляем в конец crc
        res[res.length - 2] = BU.c(crc);
        res[res.length - 1] = BU.c(crc >> 8);

        return res;
    }

    /**
     * Сформировать контрольную сумму
     *
     * @param d Буфер для расчета
     * @return Рассчитанная контрольная сумма
     */
    private int makeCrc16CCITT(byte[] d) {
        // Init 0xFFFF, polynomial 0x1021, bits taken most significant first, with no final XOR.
        int crc = 0xffff;  // начальное значение
        // A null buffer yields the initial value 0xFFFF.
        if (d == null) {
            return crc;
        }

        int polinom = 0x1021;   // полином

        for (byte b : d) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                // Bits above 15 build up in the int and never affect the tested bit 15. The mask
                // after the loop removes them.
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= polinom;
                }
            }
        }
        crc &= 0xffff;
        return crc;
    }

    /**
     * Сверить контрольную сумму
     *
     * @param d     Буфер для расчета контр.суммы
     * @param inpCRC Контрольная сумма
     * @return <i>true</i> - контр.суммы совпадают, <i>false</i> - не совпадают
     */
    private boolean checkCrc(byte[] d, byte[] inpCRC) {
        if ((d == null) || (inpCRC == null) || (inpCRC.length != 2)) {
            return false;
        }

        int crc = makeCrc16CCITT(d);
        return inpCRC[0] == BU.c(crc) && inpCRC[1] == BU.c(crc >> 8);
    }
}
