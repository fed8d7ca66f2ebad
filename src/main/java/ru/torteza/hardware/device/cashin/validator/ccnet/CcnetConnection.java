package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.SerialPort;

/**
 * Frames requests as sync 0x02, address, length, command and data, followed by a two-byte CRC, low
 * byte first. Replies are read back in the same layout.
 */
public class CcnetConnection {
    /*                      Выполняемые команды                      */
    public static final byte CMD_POLL = 0x33; // Опрос статуса устройства для внешнего ПО
    public static final byte CMD_RESET = 0x30; // Сброс ЦПУ
    public static final byte CMD_STATUS = 0x31;
    public static final byte CMD_SECURE = 0x32; // Получение ответа на запрос(проверка контроллера)
    public static final byte CMD_ENABLE = 0x34;// Разрешени приема всех купюр
    public static final byte CMD_DISABLE = 0x34;// Запрет приема всех купюр
    public static final byte CMD_STACK = 0x35; // Транспортировать купюру из блока хранения в стэк
    public static final byte CMD_RETURN = 0x36;// Транспортировать купюру из стэка в блок возврата
    public static final byte CMD_IDENTIFICATION = 0x37;// Считать данные о купюроприемнике
    public static final byte CMD_BILLTABLE = 0X41; // Запросить у приемника таблицу кодов купюр
    public static final byte CMD_UPDATE_MODE = (byte) 0x50; // Посылка блока данных для перепрограммирования устройства

    private SerialPort port;
    private int attempts = 5;
    private int attemptsTimeout = 3000;
    private int ioTimeout = 1500;
    private Logger log = Logger.getLogger("cashin");
    /**
     * Upper bound on bytes read while searching for the 0x02 sync byte of a reply.
     */
    private static final int MAX_LEN = 20;

    /**
     * Проинициализировать объект.
     *
     * @param port СОМ-порт для работы с устройством
     */
    public CcnetConnection(SerialPort port) {
        log.setAdditivity(false); // отключаем трассировку по иерархии логгеров
        if (port == null)
            throw new IllegalArgumentException("Порт нужен");
        // The port is left closed here and is opened only by open().
        port.close();
        this.port = port;
    }

    /**
     * Открыть соединение с купюроприемником.
     *
     * @throws IOException Если не удалось открыть порт
     */
    public void open() throws IOException {
        port.open();
        port.setFlow(Flow.None); // Управление потоком не используется
        port.setRTS(false);
        port.setDTR(false);
    }

    /**
     * Закрыть соединение с купюроприемником.
     */
    public void close() {
        port.close();
    }

    /**
     * Установить количество попыток запроса в случае неудачи (значение по
     * умолчанию - 5).
     *
     * @param attempts Количество попыток
     */
    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public int getAttempts() {
        return attempts;
    }

    /**
     * В миллисекундах
     */
    public int getAttemptsTimeout() {
        return attemptsTimeout;
    }

    /**
     * В миллисекундах
     */
    public int getIoTimeout() {
        return ioTimeout;
    }

    /**
     * В миллисекундах
     */
    public void setIoTimeout(int ioTimeout) {
        this.ioTimeout = ioTimeout;
    }

    /**
     * В миллисекундах
     */
    public void setAttemptsTimeout(int attemptsTimeout) {
        this.attemptsTimeout = attemptsTimeout;
    }

    /**
     * Отправить команду и получить ответ. При неудаче вызовет исключение,
     * содержащее информацию об ошибке. Для нескольких попыток использует
     * <tt>setAttempts</tt>.
     *
     * @param cmd Код выполняемой комманды
     * @return Данные, полученные от устройства - в виде массива байт
     * @throws IOException В случае неудачи скриптов
     */
    public final byte[] sendCommand(byte cmd) throws IOException {
        return sendCommand(cmd, null, true);
    }

    /**
     * Отправить команду и получить ответ. При неудаче вызовет исключение,
     * содержащее информацию об ошибке. Для нескольких попыток использует
     * <tt>setAttempts</tt>.
     *
     * @param cmd  Код выполняемой комманды
     * @param data Данные команды
     * @return Данные, полученные от устройства - в виде массива байт
     * @throws IOException В случае неудачи скриптов
     */
    public final byte[] sendCommand(byte cmd, byte[] data) throws IOException {
        return sendCommand(cmd, data, true);
    }

    /**
     * Отправить команду и получить ответ. При неудаче вызовет исключение,
     * содержащее информацию об ошибке. Для нескольких попыток использует
     * <tt>setAttempts</tt>.
     *
     * @param cmd     Код выполняемой комманды
     * @param data    Данные команды
     * @param sendAns Параметр ответного сообщения
     * @return Данные, полученные от устройства - в виде массива байт
     * @throws IOException В случае неудачи скриптов
     */
    public final byte[] sendCommand(byte cmd, byte[] data, boolean sendAns) throws IOException {
        try {
            return sendCommandEx(cmd, data, sendAns);
        } catch (WrongCommandException ex) {
            throw new IOException(ex);
        }
    }


    /**
     * Отправить команду и получить ответ. При неудаче вызовет исключение,
     * содержащее информацию об ошибке. Для нескольких попыток использует
     * <tt>setAttempts</tt>.
     *
     * @param cmd     Код выполняемой комманды
     * @param data    Данные команды
     * @param sendAns Параметр ответного сообщения
     * @return Данные, полученные от устройства - в виде массива байт
     * @throws IOException               В случае неудачи скриптов ввода/вывода
     * @throws WrongCommandException     В случае неудачи скриптов Ccnet-протокола
     */
    public final byte[] sendCommandEx(byte cmd, byte[] data, boolean sendAns) throws IOException, WrongCommandException {
        // The same frame is resent up to attempts times. After an IOException the thread sleeps a
        // random 0..attemptsTimeout ms and reopens the port. If attempts is 0 or less, nothing is
        // sent and the method throws at once. If attemptsTimeout is 0 or less, nextInt throws, so
        // both the sleep and the reopen are skipped.
        Exception lastEx = null;
        byte[] request = formMessage(cmd, data);
        for (int i = 0; i < attempts; i++) {
            try {
                byte[] rdata;
                port.setTimeout(getIoTimeout());
                port.write(request);
                int k = 0;
                // Bytes before the sync byte are discarded. More than MAX_LEN reads without
                // finding it fail the attempt.
                do {
                    rdata = port.read(1);
                    if (++k > MAX_LEN)
                        throw new IOException("Стартовый байт не найден");
                } while (rdata[0] != 0x02);
                byte sync = rdata[0];
                // Address and length must arrive within 100 ms. The body timeout grows with len,
                // for example len 10 allows 2000 + 10 * 125 = 3250 ms.
                port.setTimeout(100);
                rdata = port.read(1);
                byte address = rdata[0];
                rdata = port.read(1);
                // len counts the whole frame, including sync, address, length and CRC, so len - 3
                // bytes remain to be read.
                byte len = rdata[0];
                port.setTimeout(2000 + len * 125);
                rdata = port.read(len - 3);
                byte[] response = new byte[len];
                response[0] = sync;
                response[1] = address;
                response[2] = len;
                for (int j = 0; j < len - 3; j++)
                    response[j + 3] = rdata[j];
                // On a CRC mismatch the method waits 20 ms and, when sendAns is set, answers with
                // a 0xFF frame. That is the same code the device itself uses to reject our CRC.
                // The attempt is then retried.
                if (!checkCrc16(response)) {
                    Thread.sleep(20);
                    if (sendAns)
                        port.write(formMessage((byte) 0xFF, null));
                    throw new IOException("Контрольная сумма входящего пакета не совпала");
                }
                // A 6-byte frame carries one status byte. 0xFF means the device rejected our
                // frame's CRC and the attempt is retried. 0x30 is reported as
                // WrongCommandException.
                if ((response.length == 6) && ((response[3] & 0xFF) == 0xFF)) {
                    throw new IOException("Контрольная сумма исходящего пакета не совпала");
                } else if ((response.length == 6) && ((response[3] & 0xFF) == 0x30)) {
                    throw new WrongCommandException();
                } else {
                    // Other replies are acknowledged with a 0x00 frame when sendAns is set. The
                    // result drops the 3-byte header and the 2-byte CRC: for example, len 7 yields
                    // 2 bytes.
                    if (sendAns)
                        port.write(formMessage((byte) 0x00, null));
                    byte[] result = new byte[response.length - 5];
                    for (int z = 0; z < response.length - 5; z++) {
                        result[z] = response[z + 3];
                    }
                    return result;
                }
            } catch (InterruptedException ex) {
                // The interrupt flag is restored before the failure is reported.
                Thread.currentThread().interrupt();
                throw new IOException(ex.getMessage());
            } catch (IOException e) {
                lastEx = e;
                log.error("Ошибка при работе с устройством", e);
                if (i + 1 < attempts)
                    try {
                        // Перед повторной попыткой немного уснем
                        Random rnd = new Random();
                        int r = rnd.nextInt(attemptsTimeout);
                        log.info("Sleep " + r + " msec");
                        Thread.sleep(r);
                        port.close();
                        port.open();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new IOException(ex);
                    } catch (Exception ignore) {
                    }
            }
        }
        throw new IOException("Невозможно послать пакет!", lastEx);
    }

    /**
     * Собрать сообщение из заголовка, команды и поля данных
     *
     * @param cmd  Код команды
     * @param data Данные команды
     * @return Массив данных, готовый к отправке устройству
     */
    private byte[] formMessage(byte cmd, byte[] data) {
        // Frame length is 6 fixed bytes plus the data, for example 10 data bytes give 16. With 64
        // or more data bytes, the length byte is written as 0 instead.
        int dataLen = 6;
        boolean flag = false;
        if (data != null) {
            flag = data.length >= 64;
            dataLen += data.length;
        }
        byte[] request = new byte[dataLen];
        request[0] = 0x02;
        request[1] = 0x03;
        request[2] = flag ? 0 : (byte) dataLen;
        request[3] = cmd;
        if (data != null) {
            for (int i = 0; i < data.length; i++)
                request[4 + i] = data[i];
        }
        signCrc16(request);
        return request;
    }

    /**
     * Вставить в сообщение контрольную сумму
     */
    private void signCrc16(byte[] data) {
        // The CRC covers every byte before the last two and is stored low byte first.
        if (data.length < 2)
            return;
        int crc = makeCrc16(data);
        data[data.length - 2] = (byte) (crc & 0xFF);
        data[data.length - 1] = (byte) ((crc >> 8) & 0xFF);
    }

    /**
     * Проверить контрольную сумму в сообщении
     *
     * @param data Массив байт с сообщением
     * @return <b>true</b> если контрольная сумма сошлась, <b>false</b> в
     *         противном случае
     */
    private boolean checkCrc16(byte[] data) {
        // Frames shorter than 6 bytes fail the check without computing a CRC.
        if (data.length < 6)
            return false;
        int crc = makeCrc16(data);
        byte crc1 = (byte) (crc & 0xFF);
        byte crc2 = (byte) ((crc >> 8) & 0xFF);
        if ((data[data.length - 2] == crc1) && (data[data.length - 1] == crc2))
            return true;
        else
            return false;
    }

    /**
     * Взятие контрольной суммы из массива байт
     *
     * @param data Массив байт, для которого необходимо взять контрольную сумму
     * @return Контрольная сумма
     */
    private int makeCrc16(byte[] data) {
        // Reflected CRC-16 with polynomial 0x8408 and initial value 0, computed over all bytes
        // except the last two. Arrays shorter than 2 bytes give 0.
        int crc = 0;
        if (data.length < 2)
            return crc;
        for (int i = 0; i < data.length - 2; i++) {
            crc ^= (0xFF & data[i]);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) > 0) {
                    crc >>= 1;
                    crc ^= 0x8408;
                } else
                    crc >>= 1;
            }
        }
        return crc;
    }
}
