package ru.torteza.hardware.device.print.kkm.atol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.srv.connector.ZReportInfo;

/**
 * Команды ККМ по протоколу АТОЛ (версия 2). Обмен: ENQ/ACK, кадр STX, данные (DLE и ETX
 * предваряются DLE), ETX, CRC (XOR данных и ETX), EOT; ответ тем же порядком от ККМ.
 * Сообщение: пароль доступа (2 байта BCD), команда, параметры; ответ 'U', код ошибки, данные.
 * Суммы и количество - BCD, 5 байт (количество в тысячных).
 */
public class AtolApi implements SerialDeviceApi {

    private static final int ENQ = 0x05;
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int EOT = 0x04;
    private static final int DLE = 0x10;

    /** пароль режима (системный администратор) */
    private static final long MODE_PASSWORD = 30;

    private final SerialPort port;
    private final Logger log = Logger.getLogger("print");
    private final SerialParams[] params = new SerialParams[]{
        new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
        new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)};
    private int maxLen = 42;

    public AtolApi(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return params;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        for (SerialParams p : params) {
            log.info("Используем параметры: " + p);
            try {
                port.putParams(p);
                open();
                if (getKkmType().getError() == AtolResult.OK) {
                    return getDeviceType();
                }
            } catch (IOException ex) {
                log.debug("Нет ответа: " + ex.getMessage());
            } finally {
                close();
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.AtolKkm;
    }

    @Override
    public void open() throws IOException {
        port.open();
    }

    @Override
    public void close() {
        port.close();
    }

    public SerialPort getPort() {
        return port;
    }

    /**
     * Ширина строки для printText: длиннее обрезается.
     */
    public void setMaxLen(int maxLen) {
        this.maxLen = maxLen;
    }

    /**
     * Запрос кода состояния (0x45): 'U', режим, флаги.
     */
    public AtolShortState getShortState() throws IOException {
        byte[] a = send(new byte[]{0x45}, 2000);
        int mode = a[1] & 0xff;
        return new AtolShortState(mode & 0x0F, mode >> 4, a[2] & 0xff);
    }

    /**
     * Получить тип устройства (0xA5): ошибка, протокол, тип, модель, режим (2), версия (5),
     * наименование.
     */
    public AtolResult<AtolType> getKkmType() throws IOException {
        byte[] a = send(new byte[]{(byte) 0xA5}, 2000);
        if (a[0] != 0) {
            return new AtolResult<AtolType>(a[0] & 0xff);
        }
        String name = a.length > 11 ? new String(a, 11, a.length - 11, "cp866").trim() : "";
        return new AtolResult<AtolType>(AtolResult.OK, new AtolType(a[3] & 0xff, name));
    }

    /**
     * Запрос состояния (0x3F): 'D', кассир, номер в зале, дата ГГ ММ ДД, время ЧЧ ММ СС (BCD),
     * флаги, заводской номер (4), модель, версия (2), режим, номер чека (2 BCD), ...
     */
    public AtolResult<Date> getDate() throws IOException {
        byte[] a = send(new byte[]{0x3F}, 2000);
        if (a[0] != 'D') {
            return new AtolResult<Date>(a[1] & 0xff);
        }
        Calendar c = Calendar.getInstance();
        c.set(2000 + bcd(a[3]), bcd(a[4]) - 1, bcd(a[5]), bcd(a[6]), bcd(a[7]), bcd(a[8]));
        return new AtolResult<Date>(AtolResult.OK, c.getTime());
    }

    /**
     * Номер последнего чека из запроса состояния (0x3F).
     */
    public AtolResult<Integer> getCheckNumber() throws IOException {
        byte[] a = send(new byte[]{0x3F}, 2000);
        if (a[0] != 'D') {
            return new AtolResult<Integer>(a[1] & 0xff);
        }
        return new AtolResult<Integer>(AtolResult.OK, bcd(a[18]) * 100 + bcd(a[19]));
    }

    public int exitMode() throws IOException {
        return exec(new byte[]{0x48}, 2000);
    }

    /**
     * Вход в режим (0x56): режим, пароль (4 байта BCD). 1 - регистрация, 2 - X-отчеты,
     * 3 - Z-отчеты, 4 - программирование.
     */
    public int selectMode(byte mode) throws IOException {
        byte[] d = new byte[6];
        d[0] = 0x56;
        d[1] = mode;
        System.arraycopy(toBcd(MODE_PASSWORD, 4), 0, d, 2, 4);
        return exec(d, 2000);
    }

    /**
     * Чтение таблицы (0x46): таблица, ряд (2 BCD), поле.
     */
    public AtolResult<byte[]> readTable(int table, int row, int field) throws IOException {
        byte[] a = send(tableCmd(0x46, table, row, field, new byte[0]), 2000);
        if (a[1] != 0) {
            return new AtolResult<byte[]>(a[1] & 0xff);
        }
        return new AtolResult<byte[]>(AtolResult.OK, Arrays.copyOfRange(a, 2, a.length));
    }

    /**
     * Запись таблицы (0x50): таблица, ряд (2 BCD), поле, значение.
     */
    public int writeTable(int table, int row, int field, byte[] value) throws IOException {
        return exec(tableCmd(0x50, table, row, field, value), 2000);
    }

    /**
     * Суточный отчет без гашения (0x67, тип 1), в режиме 2.
     */
    public int reportX() throws IOException {
        return exec(new byte[]{0x67, 1}, 60000);
    }

    /**
     * Суточный отчет с гашением (0x5A), в режиме 3.
     */
    public int reportZ() throws IOException {
        return exec(new byte[]{0x5A}, 60000);
    }

    /**
     * Включить режим формирования отложенных Z-отчетов (0xB4, 1).
     */
    public int putReportsToMemory() throws IOException {
        return exec(new byte[]{(byte) 0xB4, 1}, 2000);
    }

    /**
     * Выключить режим отложенных Z-отчетов (0xB4, 0): накопленные отчеты печатаются.
     */
    public int printReportsFromMemory() throws IOException {
        return exec(new byte[]{(byte) 0xB4, 0}, 120000);
    }

    /**
     * Фискальный отчет по датам (0x66), в режиме 5: тип (0 - сокращенный, 1 - полный), даты
     * ДД ММ ГГ (BCD).
     */
    public int reportByDates(Date begin, Date end, boolean full) throws IOException {
        byte[] d = new byte[8];
        d[0] = 0x66;
        d[1] = (byte) (full ? 1 : 0);
        System.arraycopy(date(begin), 0, d, 2, 3);
        System.arraycopy(date(end), 0, d, 5, 3);
        return exec(d, 120000);
    }

    /**
     * Вход в режим 5 (доступ к ФП) с паролем налогового инспектора.
     */
    public int selectFiscalMemoryMode(String password) throws IOException {
        byte[] d = new byte[6];
        d[0] = 0x56;
        d[1] = 5;
        System.arraycopy(toBcd(Long.parseLong(password), 4), 0, d, 2, 4);
        return exec(d, 2000);
    }

    /**
     * Сведения для Z-отчета: наличность в кассе (0x4D: 'M', сумма 7 байт BCD) и дата.
     */
    public ZReportInfo readZReportInfo() throws IOException {
        ZReportInfo info = new ZReportInfo();
        info.setDate(new Date());
        byte[] a = send(new byte[]{0x4D}, 2000);
        if (a[0] == 'M') {
            info.setCashSum(fromBcd(a, 1, 7));
        } else {
            log.error("Не удалось запросить наличность, код: " + (a[1] & 0xff));
        }
        return info;
    }

    /**
     * Открыть чек (0x92): флаги, тип (1 - продажа), в режиме 1.
     */
    public int openCheck(int type) throws IOException {
        return exec(new byte[]{(byte) 0x92, 0, (byte) type}, 5000);
    }

    /**
     * Регистрация (0x52): флаги, цена (5 BCD), количество (5 BCD), секция.
     */
    public int registration(long price, long quantity, int section) throws IOException {
        byte[] d = new byte[13];
        d[0] = 0x52;
        System.arraycopy(toBcd(price, 5), 0, d, 2, 5);
        System.arraycopy(toBcd(quantity, 5), 0, d, 7, 5);
        d[12] = (byte) section;
        return exec(d, 5000);
    }

    /**
     * Закрыть чек (0x4A): флаги, тип оплаты (1 - наличные), сумма оплаты (5 BCD).
     */
    public int closeCheck(int payType, long sum) throws IOException {
        byte[] d = new byte[8];
        d[0] = 0x4A;
        d[2] = (byte) payType;
        System.arraycopy(toBcd(sum, 5), 0, d, 3, 5);
        return exec(d, 10000);
    }

    /**
     * Аннулирование чека (0x59).
     */
    public int cancelCheck() throws IOException {
        return exec(new byte[]{0x59}, 5000);
    }

    /**
     * Печать строки (0x4C).
     */
    public int printText(String text) throws IOException {
        return exec(concat(new byte[]{0x4C}, cut(text).getBytes("cp866")), 5000);
    }

    /**
     * Печать поля (0x87): флаги, принтер, шрифт, множители, межстрочие, яркость, режим ЧЛ,
     * режим КЛ, форматирование, резерв (2), текст.
     */
    public int printText(String text, int printer, int font, int flags) throws IOException {
        byte[] head = new byte[]{(byte) 0x87, (byte) flags, (byte) printer, (byte) font, 0, 0, 0, 1, 0, 0, 0, 0};
        return exec(concat(head, cut(text).getBytes("cp866")), 5000);
    }

    /**
     * Отрезка (0x75): 0 - полная, 1 - неполная.
     */
    public int cutPaper(byte type) throws IOException {
        return exec(new byte[]{0x75, type}, 5000);
    }

    /**
     * Программирование времени (0x4B, ЧЧ ММ СС) и даты (0x64, ДД ММ ГГ), в режиме 4.
     */
    public int setDateTime(Date date) throws IOException {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int res = exec(new byte[]{0x4B, bcd(c.get(Calendar.HOUR_OF_DAY)), bcd(c.get(Calendar.MINUTE)), bcd(c.get(Calendar.SECOND))}, 2000);
        if (res != 0) {
            return res;
        }
        return exec(concat(new byte[]{0x64}, date(date)), 2000);
    }

    private int exec(byte[] cmd, int timeout) throws IOException {
        byte[] a = send(cmd, timeout);
        if (a.length < 2) {
            throw new IOException("Короткий ответ: " + ByteUtils.toString(a));
        }
        return a[1] & 0xff;
    }

    private String cut(String text) {
        return text.length() > maxLen ? text.substring(0, maxLen) : text;
    }

    /**
     * Отправить сообщение (пароль доступа 0000 + команда) и получить ответ.
     */
    private synchronized byte[] send(byte[] cmd, int timeout) throws IOException {
        byte[] msg = concat(new byte[]{0, 0}, cmd);
        port.flush(Flush.RxTx);
        port.setTimeout(500);
        boolean ready = false;
        for (int i = 0; i < 5 && !ready; i++) {
            port.write(new byte[]{ENQ});
            try {
                ready = port.readByte() == ACK;
            } catch (IOException ex) {
                log.debug("Нет ответа на ENQ");
            }
        }
        if (!ready) {
            throw new IOException("ККМ не отвечает на ENQ");
        }
        byte[] frame = frame(msg);
        log.debug(">> " + ByteUtils.toString(frame));
        boolean accepted = false;
        for (int i = 0; i < 10 && !accepted; i++) {
            port.write(frame);
            try {
                accepted = port.readByte() == ACK;
            } catch (IOException ex) {
                log.debug("Нет ответа на сообщение");
            }
        }
        port.write(new byte[]{EOT});
        if (!accepted) {
            throw new IOException("ККМ не приняла сообщение");
        }
        port.setTimeout(timeout);
        while (port.readByte() != ENQ) {
        }
        port.write(new byte[]{ACK});
        for (int i = 0; i < 10; i++) {
            port.setTimeout(2000);
            while (port.readByte() != STX) {
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int crc = 0;
            int b;
            while ((b = port.readByte()) != ETX) {
                crc ^= b;
                if (b == DLE) {
                    b = port.readByte();
                    crc ^= b;
                }
                data.write(b);
            }
            crc ^= ETX;
            if (port.readByte() == crc) {
                port.write(new byte[]{ACK});
                byte[] res = data.toByteArray();
                log.debug("<< " + ByteUtils.toString(res));
                try {
                    port.setTimeout(500);
                    port.readByte();
                } catch (IOException ex) {
                    log.debug("Нет EOT");
                }
                return res;
            }
            port.write(new byte[]{NAK});
        }
        throw new IOException("Неверная контрольная сумма ответа");
    }

    private static byte[] frame(byte[] msg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        int crc = 0;
        for (byte b : msg) {
            if (b == DLE || b == ETX) {
                out.write(DLE);
                crc ^= DLE;
            }
            out.write(b);
            crc ^= b & 0xff;
        }
        out.write(ETX);
        out.write(crc ^ ETX);
        return out.toByteArray();
    }

    private static byte[] tableCmd(int cmd, int table, int row, int field, byte[] value) {
        byte[] d = new byte[5 + value.length];
        d[0] = (byte) cmd;
        d[1] = (byte) table;
        System.arraycopy(toBcd(row, 2), 0, d, 2, 2);
        d[4] = (byte) field;
        System.arraycopy(value, 0, d, 5, value.length);
        return d;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] date(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return new byte[]{bcd(c.get(Calendar.DATE)), bcd(c.get(Calendar.MONTH) + 1), bcd(c.get(Calendar.YEAR) % 100)};
    }

    private static byte bcd(int v) {
        return (byte) ((v / 10) << 4 | v % 10);
    }

    private static int bcd(byte b) {
        return (b >> 4 & 0x0F) * 10 + (b & 0x0F);
    }

    /**
     * Число в BCD длиной len байт, старшие разряды первыми.
     */
    static byte[] toBcd(long value, int len) {
        byte[] r = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            r[i] = (byte) (value % 10 | (value / 10 % 10) << 4);
            value /= 100;
        }
        return r;
    }

    private static long fromBcd(byte[] d, int start, int len) {
        long v = 0;
        for (int i = start; i < start + len; i++) {
            v = v * 100 + bcd(d[i]);
        }
        return v;
    }
}
