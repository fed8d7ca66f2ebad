/*
 * Drives a fiscal register over a serial port with one-byte command codes. look sets the port to
 * each speed of one group in turn, probes with getInfo and closes the port again. Every other
 * method expects the caller to have opened the port, sends one command through the shared
 * Connection and returns the device's result code. Commands that take a password all send the same
 * four-byte value built once in the constructor, and multi-byte amounts are packed by money.
 */
package ru.torteza.hardware.proto.shtihm;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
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

/**
 * Команды ФР по протоколу Штрих-М. Пароль оператора и администратора - 30.
 */
public class Api implements SerialDeviceApi {

    /**
     * The one port shared by look, open, close and the Connection built on it; look changes its
     * params in place.
     */
    private SerialPort serialPort;
    /**
     * Speeds keyed by preference as look(preferred) uses them: true holds 115200 and 4800, false
     * the five others, all with 8 data bits, one stop bit and no parity.
     */
    private Map<Boolean, SerialParams[]> serialParams;
    private Connection conn;
    /**
     * Four bytes filled by BU.sile with 30; getInfo alone sends null in this place.
     */
    private byte[] password;
    private Logger log;

    public Api(SerialPort port) {
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");

        serialPort = port;
        conn = new Connection(port);
        serialParams = new HashMap<Boolean, SerialParams[]>();
        serialParams.put(true, new SerialParams[]{
            new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None)});
        serialParams.put(false, new SerialParams[]{
            new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(2400, DataBits.Eight, StopBits.One, Parity.None)});

        password = new byte[4];
        BU.sile(password, 0, 30);

        log = Logger.getLogger("print");
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return ArrayUtils.arrayMerge(serialParams.get(true), serialParams.get(false));
    }

    /**
     * The device answers "get device type" at one of the speeds; the port is closed afterwards.
     */
    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Three attempts and an attempt timeout of 100 are set on the shared Connection and stay
        // in force for later commands too.
        conn.setAttempts(3);
        conn.setAttemptsTimeout(100);
        for (SerialParams params : serialParams.get(preferred)) {
            log.info("Используем параметры: " + params);
            try {
                serialPort.putParams(params);
                open();
                // A non-zero result code falls through to the next speed just as an IOException
                // does, and the finally block closes the port even before the return.
                if (getInfo().isOk()) {
                    return getDeviceType();
                }
            } catch (IOException e) {
                continue;
            } finally {
                close();
            }
        }
        throw new NoSuchDeviceException("Устройство на порте "
                + serialPort.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.ShtrihKkm;
    }

    @Override
    public void open() throws IOException {
        serialPort.open();
    }

    @Override
    public void close() {
        serialPort.close();
    }

    public SerialPort getPort() {
        return serialPort;
    }

    /**
     * Короткий запрос состояния (0x10).
     */
    public Result<Status> getShortStatus() throws IOException {
        // Fields sit at fixed offsets, so data must hold at least ten bytes: flags at 1, mode at
        // 3, submode at 4, error codes at 8 and 9.
        R res = conn.sendCommand(0x10, password, null);
        if (res.getCode() != 0)
            return new Result<Status>(res.getCode());
        byte[] data = res.getData();
        Status status = new Status();
        status.setFlags(BU.csle(data, 1));
        // Only the low four bits are the mode: a byte 0x28 gives mode 8, MODE_OPEN_DOC.
        status.setMode(BU.c(data[3]) & 0x0F);
        status.setSubMode(BU.c(data[4]));
        status.setErrFp(BU.c(data[8]));
        status.setErrEklz(BU.c(data[9]));
        return new Result<Status>(res.getCode(), status);
    }

    /**
     * Получить тип устройства (0xFC), пароль не нужен.
     */
    public Result<Info> getInfo() throws IOException {
        R res = conn.sendCommand(0xFC, null, null);
        if (res.getCode() != 0)
            return new Result<Info>(res.getCode());
        byte[] data = res.getData();
        Info info = new Info();
        info.setType(BU.c(data[0]));
        info.setSubtype(BU.c(data[1]));
        info.setProto(BU.c(data[2]));
        info.setSubproto(BU.c(data[3]));
        info.setModel(BU.c(data[4]));
        info.setLang(BU.c(data[5]));
        // Bytes from offset 6 to the end form the name in cp1251, trimmed of padding.
        info.setName(new String(data, 6, data.length - 6, "cp1251").trim());
        return new Result<Info>(res.getCode(), info);
    }

    /**
     * Печать строки на чековой ленте: 40 символов, жирной - 20.
     */
    public int printString(String str, boolean bold) throws IOException {
        // The text becomes exactly 20 or 40 characters and null becomes spaces; cp1251 has one
        // byte per character, so the payload is 21 or 41 bytes.
        String s = StringUtils.getStringByLen(str, bold ? 20 : 40);
        byte[] bytes = s.getBytes("cp1251");
        byte[] data = new byte[1 + bytes.length];
        // The same leading byte 2 that feedCheck sends comes before the text.
        data[0] = 2;
        System.arraycopy(bytes, 0, data, 1, bytes.length);
        return conn.sendCommand(bold ? 0x12 : 0x17, password, data).getCode();
    }

    /**
     * Протяжка чековой ленты на lines строк.
     */
    public int feedCheck(int lines) throws IOException {
        // lines is cut to one byte, so only 0 to 255 pass unchanged: 300 would be sent as 44.
        return conn.sendCommand(0x29, password, new byte[]{2, (byte) lines}).getCode();
    }

    /**
     * Отрезка чека: 0 - полная, 1 - неполная.
     */
    public int cut(boolean fullCut) throws IOException {
        return conn.sendCommand(0x25, password, new byte[]{(byte) (fullCut ? 0 : 1)}).getCode();
    }

    /**
     * Презентер (0xF1): true - захватить чек, false - выдать чек.
     */
    public int outCheck(boolean capture) throws IOException {
        return conn.sendCommand(0xF1, password, new byte[]{(byte) (capture ? 1 : 0)}).getCode();
    }

    /**
     * Запись таблицы (0x1E): таблица, ряд (2 байта), поле, значение.
     */
    public int writeTable(int table, int row, int field, byte[] value) throws IOException {
        // A two-byte value gives a six-byte payload; a null value throws before anything is sent.
        byte[] data = new byte[4 + value.length];
        data[0] = BU.c(table);
        BU.ssle(data, 1, row);
        data[3] = BU.c(field);
        System.arraycopy(value, 0, data, 4, value.length);
        return conn.sendCommand(0x1E, password, data).getCode();
    }

    /**
     * Суточный отчет с гашением (0x41).
     */
    public int reportZ() throws IOException {
        // Uses the longer sendCommand form with 2000 and 10000, as closeCheck, reportX and
        // reportZToBuffer do; printBufferedReports passes 60000 instead.
        return conn.sendCommand(0x41, password, null, 2000, 10000).getCode();
    }

    /**
     * Продажа (0x80): количество (5, в тысячных), цена (5), отдел, налоги (4), текст (40).
     */
    public int sale(long price, long quantity, int department, String text) throws IOException {
        // Quantity fills bytes 0-4 and price 5-9, even though price is the first parameter; the
        // department is at 10, tax bytes 11-14 stay zero and the text fills 15-54. A quantity of
        // 1000 is sent as E8 03 00 00 00.
        byte[] data = new byte[55];
        money(data, 0, quantity);
        money(data, 5, price);
        data[10] = BU.c(department);
        byte[] t = StringUtils.getStringByLen(text, 40).getBytes("cp1251");
        // The text is already 40 characters, so min only keeps the copy inside the buffer.
        System.arraycopy(t, 0, data, 15, Math.min(t.length, 40));
        return conn.sendCommand(0x80, password, data).getCode();
    }

    /**
     * Закрытие чека (0x85): наличные (5), типы оплаты 2-4 (5+5+5), скидка (2), налоги (4),
     * текст (40).
     */
    public int closeCheck(long cash) throws IOException {
        // 66 = 5 cash + 15 for payment types 2-4 + 2 discount + 4 taxes + 40 text; only cash is
        // filled and the rest stays zero.
        byte[] data = new byte[66];
        money(data, 0, cash);
        return conn.sendCommand(0x85, password, data, 2000, 10000).getCode();
    }

    /**
     * Аннулирование чека (0x88).
     */
    public int cancelCheck() throws IOException {
        return conn.sendCommand(0x88, password, null).getCode();
    }

    /**
     * Суточный отчет без гашения (0x40).
     */
    public int reportX() throws IOException {
        return conn.sendCommand(0x40, password, null, 2000, 10000).getCode();
    }

    /**
     * Суточный отчет с гашением в буфер (0xC6).
     */
    public int reportZToBuffer() throws IOException {
        return conn.sendCommand(0xC6, password, null, 2000, 10000).getCode();
    }

    /**
     * Печать отчетов из буфера (0xC7).
     */
    public int printBufferedReports() throws IOException {
        return conn.sendCommand(0xC7, password, null, 2000, 60000).getCode();
    }

    /**
     * Установка времени (0x21): часы, минуты, секунды.
     */
    public int setTime(Date date) throws IOException {
        // Calendar.getInstance uses the default time zone, so the hour sent is the JVM's local
        // hour.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        byte[] data = {(byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
        return conn.sendCommand(0x21, password, data).getCode();
    }

    /**
     * Программирование даты (0x22) или его подтверждение (0x23): день, месяц, год (две цифры).
     */
    public int setDate(Date date, boolean confirm) throws IOException {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar months start at 0, so December's 11 becomes 12; year % 100 keeps the last two
        // digits.
        byte[] data = {(byte) c.get(Calendar.DAY_OF_MONTH), (byte) (c.get(Calendar.MONTH) + 1), (byte) (c.get(Calendar.YEAR) % 100)};
        return conn.sendCommand(confirm ? 0x23 : 0x22, password, data).getCode();
    }

    /**
     * Writes the low five bytes of value, least significant first, so only 40 bits are kept: 150
     * becomes 96 00 00 00 00.
     */
    private static void money(byte[] data, int start, long value) {
        for (int i = 0; i < 5; i++) {
            data[start + i] = (byte) (value >> (8 * i));
        }
    }
}
