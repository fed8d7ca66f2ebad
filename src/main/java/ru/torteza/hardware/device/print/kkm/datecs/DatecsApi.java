package ru.torteza.hardware.device.print.kkm.datecs;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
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
import ru.torteza.system.util.ArrayUtils;

public class DatecsApi implements SerialDeviceApi
{

    private DatecsConnection conn;

    private SerialPort port;

    /** набор поддерживаемых параметров. Первый ключ (true) задает скорость по умолчанию. второй (false)
     * задает набор доступных параметров при работе на скоростях не по умолчанию */
    private Map<Boolean, SerialParams[]> serialParams;

    private Logger log;

    /**
     * One DatecsConnection is bound to this port for the object's lifetime, and every command
     * below goes through it.
     */
    public DatecsApi(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
        this.conn = new DatecsConnection(port);
        this.serialParams = new HashMap<Boolean, SerialParams[]>();
        // getAvailableParameters lists the TRUE entry first, so 115200 8N1 is always the first set
        // offered.
        this.serialParams.put(Boolean.TRUE, new SerialParams[] {
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
        });
        this.serialParams.put(Boolean.FALSE, new SerialParams[] {
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
        });

        this.log = Logger.getLogger("print");
        // With additivity off, "print" messages reach only that logger's own appenders, not the
        // root logger's.
        this.log.setAdditivity(false);
    }

    /**
     * Команда 38 (0x26): открыть нефискальный документ.
     */
    public DatecsResult openText() throws IOException {
        log.info("Открываю нефискальный документ");
        DatecsResult r = conn.sendCommand(38, "", null);
        debugStatus(r);
        return r;
    }

    /**
     * Команда 42 (0x2A): печать текста в нефискальном документе.
     * Текст обрезается до 36 символов.
     * @param val текст
     * @return
     * @throws java.io.IOException
     */
    public DatecsResult printText(String val) throws IOException {
        log.info("Печатаю текст в нефискальном документе: "+ val);
        DatecsResult r = conn.sendCommand(42, StringUtils.getStringByMaxLen(val, 36), null);
        debugStatus(r);
        return r;
    }

    /**
     * Команда 39 (0x27): закрыть нефискальный документ.
     * @return
     * @throws java.io.IOException
     */
    public DatecsResult closeText() throws IOException {
        log.info("Закрываю фискальный документ");
        DatecsResult r = conn.sendCommand(39, "", null);
        debugStatus(r);
        return r;
    }

    /**
     * Команда 61 (0x3D): установка даты и времени в формате DD-MM-YY HH:MM:SS.
     * @param date
     * @return
     * @throws java.io.IOException
     */
    public DatecsResult setTime(Date date) throws IOException {
        log.info("Устанавливаю дату: "+ date);
        if (date == null) {
            throw new IllegalArgumentException("Нуждаюсь в Date");
        }
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state. The
        // text uses the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
        DatecsResult r = conn.sendCommand(61, sdf.format(date), null);
        debugStatus(r);
        return r;
    }

    /**
     * Команда 48 (0x30): открыть фискальный документ.
     * @throws java.io.IOException
     * @param operator номер оператора
     * @param password пароль оператора (6 цифр), по умолчанию 000000
     * @param till номер отдела
     * @return
     */
    public DatecsResult openDocument(int operator, String password, int till) throws IOException {
        log.info("Открываю фискальный документ");
        if (operator < 0 || operator > 16){
            throw new IllegalArgumentException("Номер оператора 1..16");
        }
        if (till < 0 || till > 99999){
            throw new IllegalArgumentException("Номер отдела 1..99999");
        }
        // A non-null password must be exactly six digits. For example, "123456" passes and
        // "12345a" is rejected.
        if (password != null && (password.length() != 6 || !password.matches("[0-9]{4,8}"))) {
            throw new IllegalArgumentException("Пароль должен быть длиной 6 символов");
        }
        // A null password becomes "000000". With operator 1 and till 1, the data sent is
        // "1,000000,1".
        if (password == null) password = "000000";
        // This command uses a 2000 ms read timeout instead of the connection default of 750 ms.
        DatecsResult r = conn.sendCommand(48, "" + operator + "," + password + "," + till, 2000);
        debugStatus(r);
        return r;
    }

    /**
     * Команда 49 (0x31): регистрация продажи.
     * Наименования обрезаются до 36 символов.
     *
     * @param name1
     * @param name2
     * @param taxGroup
     * @param price цена в копейках
     * @param quantity количество в тысячных долях
     * @return
     */
    public DatecsResult registerSale(String name1, String name2, char taxGroup, int price, int quantity) throws IOException {

        // Price is in kopecks and quantity in thousandths. Name "Milk", no name2, tax 'B', price
        // 4990 and quantity 2000 send "Milk\tB49.90*2.000" with a 2000 ms read timeout.
        log.info("Регистрирую покупку: name=" + name1 + ",tax=" + taxGroup + ",price=" + price + ",count=" + quantity);

        // The newline and second name are added only when name2 is non-empty. Each name is cut to
        // 36 characters before joining.
        String cmdLine = StringUtils.getStringByMaxLen(name1, 36) + (name2 != null && name2.length() > 0 ? "\n" + StringUtils.getStringByMaxLen(name2, 36) : "")
                + "\t" + taxGroup + formatSum(price) + "*" + formatCount(quantity);

        DatecsResult r = conn.sendCommand(49, cmdLine, 2000);

        debugStatus(r);

        return r;
    }

    /**
     * Команда 53 (0x35): оплата.
     *
     * @param field1
     * @param field2
     * @param payType
     * @param sum сумма в копейках
     * @return
     */
    public DatecsResult addCash(String field1, String field2, char payType, int sum) throws IOException {

        // This has the same layout as a sale line without a quantity. Field "Cash", pay type 'P'
        // and sum 10000 send "Cash\tP100.00".
        String cmdLine = StringUtils.getStringByMaxLen(field1, 36) + (field2 != null && field2.length() > 0 ? "\n" + StringUtils.getStringByMaxLen(field2, 36) : "")
                + "\t" + payType + formatSum(sum);

        DatecsResult r = conn.sendCommand(53, cmdLine, null);

        debugStatus(r);

        return r;
    }

    /**
     * Команда 54 (0x36): печать произвольного текста в фискальном чеке.
     * Текст обрезается до 36 символов.
     * @param text
     * @return
     */
    public DatecsResult addFiscalText(String text) throws IOException {
        log.info("Печатаю произвольный текст фискльном чеке: " + text);
        DatecsResult r = conn.sendCommand(54, StringUtils.getStringByMaxLen(text, 36), null);
        debugStatus(r);
        return r;
    }

    /**
     * Команда 56 (0x38): закрыть фискальный документ.
     * @return
     */
    public DatecsResult closeDocument() throws IOException {
        log.info("Закрываю фискальный документ");
        DatecsResult r = conn.sendCommand(56, "", null);
        debugStatus(r);
        return r;
    }

    /**
     * Команда 60 (0x3C): аннулировать документ.
     * @return
     */
    public DatecsResult cancelDocument() throws IOException {
        DatecsResult r = conn.sendCommand(60, "", null);
        debugStatus(r);
        return r;
    }

    /**
     * Команда 44 (0x2C): прокрутка бумаги на заданное число строк (0..99).
     * @param lineCount
     * @return
     * @throws java.io.IOException
     */
    public DatecsResult scroll(int lineCount) throws IOException {
        // Accepts 0..99 inclusive. The count is sent as plain decimal text, for example "5".
        if (lineCount < 0 || lineCount > 99) {
            throw new IllegalArgumentException("1..99");
        }
        log.info("Прокрутка бумаги: строк=" + lineCount);
        DatecsResult r = conn.sendCommand(44, Integer.toString(lineCount), null);
        debugStatus(r);
        return r;
    }

    /**
     * Команда 45 (0x2D): отрезка бумаги.
     * @return
     * @throws java.io.IOException
     */
    public DatecsResult cut() throws IOException {
        log.info("Отрезаю");
        DatecsResult r = conn.sendCommand(45, "", null);
        debugStatus(r);
        return r;
    }

    /**
     * Команда 71 (0x47): печать диагностической информации.
     * @return
     */
    public DatecsResult printDiagnostic() throws IOException {
        DatecsResult r = conn.sendCommand(71, "", null);
        debugStatus(r);
        return r;
    }

    /**
     * Команда 74 (0x4A): запрос статуса.
     *
     * @return
     */
    public DatecsResult getStatus() throws IOException {
        DatecsResult r = conn.sendCommand(74, "", null);
        debugStatus(r);
        return r;
    }

    /**
     * Команда 84 (0x54): печать штрихкода.
     * @param type тип штрихкода
     * @param data данные штрихкода
     * @return
     */
    public DatecsResult printBarcode(char type, String data) throws IOException {
        DatecsResult r = conn.sendCommand(84, "" + type + "," + data, null);
        debugStatus(r);
        return r;
    }

    /**
     * Команда 85 (0x55): задать название типа оплаты.
     *
     * @param paymentTypeType
     * @param paymentTypeName
     * @return
     */
    public DatecsResult setPaymentTypeName(char paymentTypeType, String paymentTypeName) throws IOException {
        DatecsResult r = conn.sendCommand(85, "" + paymentTypeType + "," + paymentTypeName, null);
        debugStatus(r);
        return r;
    }

    /**
     * Команда 69 (0x45) с параметром 0: дневной отчет с обнулением.
     * @return
     */
    public DatecsResult reportZ() throws IOException {

        DatecsResult r = conn.sendCommand(69, "0", null);

        debugStatus(r);

        return r;
    }

    /**
     * Команда 69 (0x45) с параметром 2: дневной отчет без обнуления.
     * @return
     */
    public DatecsResult reportX() throws IOException {

        DatecsResult r = conn.sendCommand(69, "2", null);

        debugStatus(r);

        return r;
    }

    // ================================ API methods ======================

    @Override
    public SerialParams[] getAvailableParameters() {
        // Default parameters come first, followed by the alternatives, in the order they were put
        // into the map.
        return ArrayUtils.arrayMerge(new SerialParams[][] {serialParams.get(Boolean.TRUE), serialParams.get(Boolean.FALSE)});
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // This always throws, so probing through look never reports this port as a DatecsKkm
        // device.
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.DatecsKkm;
    }

    @Override
    public void open() throws IOException {
        port.open();
    }


    @Override
    public void close() {
        port.close();
    }


    // ========================================================================

    private void debugStatus(DatecsResult r) {
    }

    private String formatSum(int totalVal) {
        // Grouping is turned off and the separator is forced to '.', so the output does not depend
        // on locale. For example, 1234567 becomes "12345.67" and -150 becomes "-1.50".
        DecimalFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(2);
        f.setMinimumFractionDigits(2);

        DecimalFormatSymbols s = f.getDecimalFormatSymbols();
        s.setDecimalSeparator('.');

        f.setDecimalFormatSymbols(s);
        f.setGroupingUsed(false);

        return f.format(totalVal / 100.0);
    }

    private String formatCount(int count) {
        DecimalFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(3);
        f.setMinimumFractionDigits(3);

        DecimalFormatSymbols s = f.getDecimalFormatSymbols();
        s.setDecimalSeparator('.');

        f.setDecimalFormatSymbols(s);
        f.setGroupingUsed(false);

        // Three fixed decimals: 1500 becomes "1.500" and 1 becomes "0.001".
        return f.format(count / 1000.0);
    }

}
