package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.utils.StringUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.utils.BU;
import ru.torteza.system.util.ArrayUtils;

public class Api implements SerialDeviceApi {

    private SerialPort serialPort;
    private Map<Boolean, SerialParams[]> serialParams;
    private Connection conn;
    private byte[] oPassword;
    private byte[] aPassword;
    private Logger log;
    private Map<Integer, Integer> printWidthModels;

    public Api(SerialPort port) {
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");

        serialPort = port;
        conn = new Connection(port);
        serialParams = new HashMap<Boolean, SerialParams[]>();
        // look(true) tries only 115200 baud.
        serialParams.put(true, new SerialParams[]{
            new SerialParams(115200, DataBits.Eight, StopBits.One,
            Parity.None)});

        // look(false) tries these speeds in this order, so 2400 baud is probed last.
        serialParams.put(false, new SerialParams[]{
            new SerialParams(19200, DataBits.Eight, StopBits.One,
            Parity.None),
            new SerialParams(38400, DataBits.Eight, StopBits.One,
            Parity.None),
            new SerialParams(57600, DataBits.Eight, StopBits.One,
            Parity.None),
            new SerialParams(115200, DataBits.Eight, StopBits.One,
            Parity.None),
            new SerialParams(2400, DataBits.Eight, StopBits.One,
            Parity.None),});

        // Both passwords start as 30 until the setters are called. Each is stored as 4 bytes.
        setAdministratorPassword(30);
        setOperatorPassword(30);

        log = Logger.getLogger("print");
        // With additivity off, messages to the "print" logger reach only that logger's own
        // appenders, not the root logger's.
        log.setAdditivity(false);

    }

    /**
     * Установка пароля оператора.
     * Int передан специально, дабы не дать задать пароль в более чем 4-х байтах
     * @param password пароль
     */
    public final void setOperatorPassword(int password) {
        oPassword = getPassword(password);
    }

    /**
     * Установка пароля администратора.
     * Int передан специально, дабы не дать задать пароль в более чем 4-х байтах
     * @param password пароль
     */
    public final void setAdministratorPassword(int password) {
        aPassword = getPassword(password);
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        // Preferred sets come first, so 115200 appears twice in the merged array.
        return ArrayUtils.arrayMerge(new SerialParams[][]{
                serialParams.get(true),
                serialParams.get(false)});
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // These retry settings stay on the connection after look() returns and apply to every
        // later command.
        conn.setAttempts(3);
        conn.setAttemptsTimeout(100);

        // Parameter sets are tried in the listed order, and an IOException moves on to the next
        // one. The finally block closes the port even after a successful probe, so a caller of
        // look() must call open() again before sending commands.
        for (SerialParams params : serialParams.get(preferred)) {
            log.info("Используем параметры: " + params);
            try {
                serialPort.putParams(params);
                open();
                if (isConnected()) {
                    return DeviceType.RpSystemKkm;
                }
            } catch (IOException e) {
                continue;
            } finally {
                close();
            }
        }
        // Reached when every parameter set failed to open or the device did not answer the echo
        // check.
        throw new NoSuchDeviceException("Устройство на порте "
                + serialPort.getName() + " не является " + getDeviceType());
    }

    /**
     * Установка времени (час: мин: сек)
     * @param date дата
     * @return код операции
     * @throws IOException
     */
    public int seTime(Date date) throws IOException {
        if (date == null)
            throw new IllegalArgumentException("Дата указана неверно");
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Sends hour 0..23, minute and second 0..59, each as one byte, read in the default time
        // zone.
        return conn.sendCommand(33, aPassword, new byte[]{(byte) hour,
                    (byte) minute, (byte) second}).getCode();

    }

    /**
     * Установка даты.
     * После установки даты её обязательно надо подтвердить dateCommit()
     * @param date дата
     * @return код операции
     * @throws IOException
     */
    public int setDate(Date date) throws IOException {
        if (date == null)
            throw new IllegalArgumentException("Дата указана неверно");
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, so the month is sent plus one. Only the last two decimal
        // digits of the year are sent, so years a century apart encode the same.
        int year = calendar.get(Calendar.YEAR) % 100;
        return conn.sendCommand(34, aPassword, new byte[]{(byte) day,
                    (byte) (month + 1), (byte) year}).getCode();
    }

    /**
     * Подтверждение установленной даты
     * @param date дата
     * @return код операции
     * @throws IOException
     */
    public int dateCommit(Date date) throws IOException {
        if (date == null)
            throw new IllegalArgumentException("Дата указана неверно");
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR) % 100;
        // Uses the same day, month and year encoding as setDate, so pass the same date that was
        // given to setDate.
        return conn.sendCommand(35, aPassword,
                new byte[]{(byte) day, (byte) (month + 1), (byte) year}).getCode();
    }

    /**
     * Операция внесения - гашения наличных в кассе
     * @param sum сумма
     * @return код операции
     * @throws IOException
     */
    public int cashOut(int sum) throws IOException {
        // The fifth byte of the amount is always zero, so only amounts that fit an int can be
        // sent.
        byte[] data = new byte[5];
        BU.sile(data, 0, sum);
        data[4] = 0;
        return conn.sendCommand(81, aPassword, data).getCode();
    }

    /**
     * Чтение денежного регистра
     * @param num номер регистра
     * @return значение регистра
     * @throws IOException
     */
    public Result<Long> getCashReg(int num) throws IOException {
        R res = conn.sendCommand(26, aPassword, new byte[]{(byte) num});
        if (res.getCode() == 0) {
            byte[] b = res.getData();
            // The register value is built from b[1]..b[6], lowest byte first, and b[0] is skipped.
            // b[5] and b[6] are cast to long before shifting because an int shift by 32 or 40
            // would wrap to a shift of 0 or 8.
            return new Result<Long>(res.getCode(), BU.c(b[1]) + (BU.c(b[2]) << 8) + (BU.c(b[3]) << 16) + ((long) BU.c(b[4]
                    ) << 24) + ((long) BU.c(b[5]) << 32) + ((long) BU.c(b[6]) << 40));
        } else {
            return new Result<Long>(res.getCode());
        }
    }

    public SerialPort getPort() {
        return serialPort;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.RpSystemKkm;
    }

    @Override
    public void open() throws IOException {
        serialPort.open();
    }

    @Override
    public void close() {
        serialPort.close();

    }

    /**
     * Получить состояние фискального регистратора.
     * @return состояние
     * @throws IOException
     */
    public Result<LongStatus> getLongStatus() throws IOException {
        R res = conn.sendCommand(17, oPassword, null);
        if (res.getCode() != 0)
            return new Result<LongStatus>(res.getCode());
        // A non-zero code returns above, before this check, so error replies without data do not
        // throw. Successful replies shorter than 65 bytes do throw.
        if ((res.getData() == null) || (res.getData().length < 65))
            throw new IOException("Данные ответа неверны");

        byte[] data = res.getData();
        LongStatus longStatus = new LongStatus();
        ShortStatus shortStatus = new ShortStatus();
        // The version is written high byte first: data[1]=2 and data[0]=5 give "2.5". The build
        // year byte is an offset from 2000.
        longStatus.setSoftwareVersionFr("" + BU.c(data[1]) + "." + BU.c(data[0]));
        longStatus.setSoftwareBuildFr(BU.csle(data, 2));
        longStatus.setSoftwareDateBuildFr("" + BU.c(data[4]) + "." + BU.c(data[5])
                    + "." + (BU.c(data[6]) + 2000));
        shortStatus.setState(BU.c(data[12]));
        shortStatus.setFnLifeState(BU.c(data[13]));
        shortStatus.setFnEndDate(BU.c(data[15]), BU.c(data[16]), BU.c(data[17]));
        shortStatus.setFnFlags(BU.c(data[18]));
        shortStatus.setPrinterState(data[19]);

        longStatus.setShortStatus(shortStatus);
        // Low byte first: 0x34 in data[11] and 0x12 in data[12] give 0x1234.
        longStatus.setCheckNumber(BU.c(data[11]) + (BU.c(data[12]) << 8));

        // getDate сам добавляет 2000 к году
        Date date = getDate(data[22], data[23] - 1, data[24], data[25],
                data[26], data[27]);
        longStatus.setDate(date);
        longStatus.setNumber(BU.cile(data, 30));
        return new Result<LongStatus>(res.getCode(), longStatus);
    }

    public int reportX() throws IOException {
        return conn.sendCommand(66, aPassword, null, 2000, 10000).getCode();
    }

    public int reportZ() throws IOException {
        return conn.sendCommand(65, aPassword, null, 2000, 10000).getCode();
    }

    /**
     * Обрезка отпечатанного текста принтером.
     * @param fullCut полная отрезка (не оставлять перемычку)
     * @return код ошибки
     * @throws IOException
     */
    public int cut(boolean fullCut) throws IOException {
        // Full cut sends 0 and partial cut sends 1.
        byte data = (byte) (fullCut ? 0 : 1);
        return conn.sendCommand(37, oPassword, new byte[]{data}).getCode();
    }

    /**
     * Открытие смены
     * @return код операции
     * @throws IOException
     */
    public int openSession() throws IOException {
        return conn.sendCommand(0xE0, oPassword, null).getCode();
    }

    /**
     * Печать произвольной строки.
     * @param str печатаемая строка
     * @param bold двойная ширина
     * @return код операции
     * @throws IOException
     */
    public int printString(String str, boolean bold)
            throws IOException {
        // A null string sends nothing and reports 0.
        if (str == null)
            return 0;
        if (bold) {

            // Double width halves the line, so the limit is 20 characters instead of 40.
            str = StringUtils.getStringByLen(str, 20);
            byte[] data = new byte[1 + str.length()];
            data[0] = 2;
            // cp1251 is one byte per character, so the encoded bytes exactly fill the space after
            // the leading byte.
            byte[] bytes = str.getBytes("cp1251");
            System.arraycopy(bytes, 0, data, 1, bytes.length);
            return conn.sendCommand(18, oPassword, data).getCode();
        } else {
            str = StringUtils.getStringByLen(str, 40);
            byte[] data = new byte[1 + str.length()];
            data[0] = 2;
            byte[] bytes = str.getBytes("cp1251");
            System.arraycopy(bytes, 0, data, 1, bytes.length);
            return conn.sendCommand(23, oPassword, data).getCode();
        }
    }

    /**
     * Если чек был прерван, восстанавливает печать с точки разрыва
     * @return результат
     */
    public int continuePrint() throws IOException {
        return conn.sendCommand(0x8C, oPassword, null).getCode();
    }

    /**
     * Если чек в работе, закрывает его с нулевой суммой
     * @return результат операции
     */
    public int cancelCheck() throws IOException {
        return conn.sendCommand(0x88, oPassword, null).getCode();
    }

    /* ТЕХНОЛОГИЧЕСКИЕ */
    public R getOperationRegistry(int number) throws IOException {
        //        Меры исключительности
        if ((number < 0) || (number > 0xFF))
            throw new IllegalArgumentException(
                    "Значение номера регистра должно быть 0..255");
        // формируем данные
        return conn.sendCommand(27, oPassword, new byte[]{(byte) number});
    }

    /**
     * Прочитать содержимое по ключу
     * @param idTable идентификатор таблицы
     * @param idRow идентификатор ряда
     * @param idField идентификатор поля внутри ряда
     * @return содержимое ряда
     */
    public R readTable(int idTable, int idRow, int idField) throws IOException {
        //        Меры исключительности
        if ((idTable < 0) || (idTable > 0xFF))
            throw new IllegalArgumentException(
                    "Значение идентификатора таблицы должно быть от 0 до 255");
        if ((idRow < 0) || (idRow > 0x10000))
            throw new IllegalArgumentException(
                    "Значение идентификатора ряда должно быть от 0 до 65536");
        if ((idField < 0) || (idField > 0xFF))
            throw new IllegalArgumentException(
                    "Значение идентификатора поля должно быть от 0 до 255");
        // формируем данные
        byte[] data = new byte[4];
        // The row occupies bytes 1 and 2, between the table byte and the field byte.
        data[0] = BU.c(idTable);
        BU.ssle(data, 1, idRow);
        data[3] = BU.c(idField);
        return conn.sendCommand(0xAA1F, aPassword, data);
    }

    /**
     * Запись содержимого в заданную ячейку таблицы
     * @param idTable идентификатор таблицы
     * @param idRow идентификатор ряда
     * @param idField идентификатор поля внутри ряда
     * @param type тип значения
     * @param value значение
     * @return код ошибки
     */
    public int writeTable(int idTable, int idRow, int idField, int type,
            byte[] value) throws IOException {
        // The type check runs first, so a null value ends in IllegalArgumentException before
        // arraycopy is reached.
        if (!isCorrectType(type, value))
            throw new IllegalArgumentException("Некорректный тип значения");
//        Меры исключительности
        if ((idTable < 0) || (idTable > 0xFF))
            throw new IllegalArgumentException(
                    "Значение идентификатора таблицы должно быть от 0 до 255");
        if ((idRow < 0) || (idRow > 0x10000))
            throw new IllegalArgumentException(
                    "Значение идентификатора ряда должно быть от 0 до 65536");
        if ((idField < 0) || (idField > 0xFF))
            throw new IllegalArgumentException(
                    "Значение идентификатора поля должно быть от 0 до 255");

// формируем данные
        byte[] data = new byte[value.length + 5];
        data[0] = BU.c(idTable);
        BU.ssle(data, 1, idRow);
        data[3] = BU.c(idField);
        data[4] = BU.c(type);
// копируем значение поля
        System.arraycopy(value, 0, data, 5, value.length);
        return conn.sendCommand(0xAA1E, aPassword, data).getCode();
    }

    /**
     * Запись содержимого в заданную ячейку таблицы
     * @param idTable идентификатор таблицы
     * @param idRow идентификатор ряда
     * @param idField идентификатор поля внутри ряда
     * @param type тип значения
     * @param value значение
     * @return код ошибки
     */
    public int writeTable(int idTable, int idRow, int idField, int type,
            int value) throws IOException {
        // Only the low byte of the int is sent, so only type 1 passes the length check. Types 2
        // and 3 throw.
        return this.writeTable(idTable, idRow, idField, type,
                new byte[]{(byte) value});
    }

    /**
     * Открыть чек
     * @param type тип открываемого документа (0..4)
     * @return результат
     */
    public int openCheck(int type) throws IOException {
        if (type < 0 || type > 4)
            throw new IllegalArgumentException("Тип открываемого документа неверен");
        return conn.sendCommand(0x8D, oPassword, new byte[]{(byte) type}).getCode();
    }

    /**
     * Закрыть текущий чек
     * @param cash сумма возмещения наличными. Если операция возврата
     * неоткрывает денежный ящик
     * @param cashbackcard сумма зачета. Безналичный зачет, при котором ящик
     * не открывается
     * @return результат
     */
    public int closeCheck(int cash, int cashbackcard) throws IOException {
        // Cash goes in bytes 0..4 and cashbackcard in bytes 5..9. Java already zeroes a new array,
        // so the explicit zero stores change nothing; only byte 35 differs, set to 1.
        byte[] data = new byte[37];
        BU.sile(data, 0, cash);
        data[4] = 0;
        BU.sile(data, 5, cashbackcard);
        data[9] = 0;
        data[10] = 0;
        data[11] = 0;
        data[12] = 0;
        data[13] = 0;
        data[14] = 0;
        data[15] = 0;
        data[16] = 0;
        data[17] = 0;
        data[18] = 0;
        data[19] = 0;
        data[20] = 0;
        data[21] = 0;
        data[22] = 0;
        data[23] = 0;
        data[24] = 0;
        data[25] = 0;
        data[26] = 0;
        data[27] = 0;
        data[28] = 0;
        data[29] = 0;
        data[30] = 0;
        data[31] = 0;
        data[32] = 0;
        data[33] = 0;
        data[34] = 0;
        data[35] = 1;
        data[36] = 0;
        return conn.sendCommand(0x8E, oPassword, data).getCode();
    }

    /**
     * Добавление операции в чек
     * @param type тип операции:
     *        130 - регистрация,
     *        129 - сторнирование,
     *        128 - анулирование чека
     *
     * @param name наименование товара
     * @param price цена товара
     * @param count количество товара
     * @return код ошибки
     * @throws IOException
     */
    public int addOperation(int type, String name, int price, int count)
            throws IOException {

        // The type is also the command code sent at the end.
        if (type < 128 || type > 130)
            throw new IllegalArgumentException("Неверный тип операции");
        // A null or empty name is replaced with the placeholder "н/у".
        if (name == null || name.isEmpty())
            name = "н/у";
        name = StringUtils.getStringByLen(name, 40);
        byte[] bname = null;
        // If encoding fails, bname stays null and the item is sent as 15 bytes with no name.
        try {
            bname = name.getBytes("cp1251");
        } catch (Exception ex) {
        }
        // Layout is count in bytes 0..4, price in 5..9, section 10, tax 11, discounts 12..14, then
        // the name. A 40-character name gives 55 bytes.
        byte[] data = new byte[15 + (bname == null ? 0 : bname.length)];
// количество (5 байт)
        BU.sile(data, 0, count);
        data[4] = 0;
// цена (5 байт)
        BU.sile(data, 5, price);
        data[9] = 0;

// номер секции
        data[10] = 1;
// номер налога
        data[11] = 4;

// информация о скидках нулевая
        data[12] = 0;
        data[13] = 0;
        data[14] = 0;

// запись названия товара;
        if (bname != null) {
            System.arraycopy(bname, 0, data, 15, bname.length);
        }
        return conn.sendCommand(type, oPassword, data).getCode();

    }

    /**
     * Month is zero-based and year is an offset from 2000. MILLISECOND is never set, so it keeps
     * the current time's value, and two calls with the same bytes can give different Date values.
     */
    private static Date getDate(int day, int month, int year, int hour, int min,
            int sec) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2000 + year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
        return cal.getTime();
    }

    /**
     * The int is packed into exactly 4 bytes, which is why the setters take an int.
     */
    private byte[] getPassword(int password) {
        byte[] pass = new byte[4];
        BU.sile(pass, 0, password);
        return pass;
    }

    /**
     * This is an echo check. It sends AA AA 55 and expects AA, AA^AA = 00 and AA^55 = FF. The XOR
     * is done on sign-extended ints, and it still matches the signed answer bytes: -86 ^ 85 = -1 =
     * (byte) 0xFF.
     */
    public boolean isConnected() {
        try {
            byte[] data = new byte[3];
            data[0] = (byte) 0xAA;
            data[1] = (byte) 0xAA;
            data[2] = (byte) 0x55;
            R res = conn.sendCommand(0xFD, oPassword, data);
            byte[] answer = res.getData();
            m.addResEx(res.getCode());
            if (answer[0] == data[0] && answer[1] == (data[0] ^ data[1])
                    && answer[2] == (data[0] ^ data[2]))
                return true;
            return false;
        } catch (IOException ex) {
            return false;
        } catch (RpSystemResultException ex) { // устройство в состоянии ошибки
            return false;
        }
    }

    public void rePrint() throws IOException {

        conn.sendCommand(0x8C, oPassword, oPassword);
    }

    /**
     * Types 1, 2 and 3 need exactly 1, 2 and 4 bytes. Type 4 accepts any non-empty array. Every
     * other type is rejected.
     */
    private boolean isCorrectType(int type, byte[] data) {
        if (data == null)
            return false;
        int len = data.length;
        switch (type) {
            case 1:
                return 1 == len;
            case 2:
                return 2 == len;
            case 3:
                return len == 4;
            case 4:
                return data.length != 0;
        }
        return false;
    }

}
