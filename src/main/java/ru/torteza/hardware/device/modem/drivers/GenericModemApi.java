/*
 * Drives a GSM modem with text AT commands over a serial port. All traffic after opening goes
 * through a ModemConnector built on the same port, whose send returns the reply as a list of
 * lines. The private helpers build on that: execute and exec demand a final OK line, value strips
 * the "+CMD: " tag from the first line, and number and unquote parse single fields. Probing in
 * look drives the raw port directly through each parameter set, while open and close act on the
 * connector. The vendor string from getVendor decides USSD packing and which ICCID query and
 * pattern are used.
 */
package ru.torteza.hardware.device.modem.drivers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.modem.MemoryStore;
import ru.torteza.hardware.device.modem.MemoryType;
import ru.torteza.hardware.device.modem.MessageFormatException;
import ru.torteza.hardware.device.modem.ModemApi;
import ru.torteza.hardware.device.modem.ModemConnector;
import ru.torteza.hardware.device.modem.ModemException;
import ru.torteza.hardware.device.modem.PDUUtils;
import ru.torteza.hardware.device.modem.Registration;
import ru.torteza.hardware.device.modem.SmsBox;
import ru.torteza.hardware.device.modem.SmsMode;
import ru.torteza.hardware.device.modem.resources.ModemHelper;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/**
 * GSM-модем, управляемый стандартными AT-командами (3GPP TS 27.005/27.007)
 */
public class GenericModemApi implements ModemApi, SerialDeviceApi {

    /**
     * Milliseconds to wait for an ordinary command; USSD requests and SMS sending get the longer
     * limits below because they wait on the network.
     */
    private static final int TIMEOUT = 3000;
    private static final int USSD_TIMEOUT = 30000;
    private static final int SMS_TIMEOUT = 60000;
    // кодировка UCS2 в ответе +CUSD
    private static final int DCS_UCS2 = 72;
    /**
     * Group 1 is the result mode, group 2 the text without quotes, group 3 the coding scheme; text
     * and scheme are optional, so a bare "+CUSD: 2" still matches with group 2 null.
     */
    private static final Pattern CUSD = Pattern.compile("\\+CUSD:\\s*(\\d+)(?:\\s*,\\s*\"(.*)\"\\s*(?:,\\s*(\\d+))?)?");
    /**
     * Strips a leading "+NAME: " or "^NAME: " tag, e.g. "+CSQ: 17,99" becomes "17,99".
     */
    private static final Pattern PREFIX = Pattern.compile("^[+^][A-Z0-9]+:\\s*");

    private SerialPort port;
    /**
     * Wraps the same port as the field above; look uses the port directly, every other command
     * goes through this connector.
     */
    private ModemConnector connector;
    private Logger log;

    /**
     * The "modem" logger receives probe failures and the network's USSD replies.
     */
    public GenericModemApi(SerialPort port) {
        this.port = port;
        this.connector = new ModemConnector(port);
        this.log = Logger.getLogger("modem");
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return connector.getAvailableParameters();
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Tries each parameter set the connector lists for this preference; a reply ending in OK
        // within 1 s ends the search, and an I/O or modem error moves on to the next set.
        for (SerialParams sp : connector.getSerialParams().get(preferred)) {
            try {
                port.putParams(sp);
                port.open();
                port.setFlow(Flow.None);
                if (isOk(connector.send("AT", 1000))) {
                    return null;
                }
            } catch (IOException | ModemException ex) {
                log.debug("Модем на порту " + port.getName() + " не ответил: " + ex.getMessage());
            } finally {
                // Runs after every attempt, including the one that answered, so probing always
                // leaves the port closed.
                port.close();
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.GenericModem;
    }

    @Override
    public void open() throws IOException {
        connector.open();
    }

    @Override
    public void close() {
        connector.close();
    }

    @Override
    public String getVendor() throws ModemException {
        return value("AT+CGMI");
    }

    @Override
    public String getModel() throws ModemException {
        return value("AT+CGMM");
    }

    @Override
    public String getFirmware() throws ModemException {
        return value("AT+CGMR");
    }

    @Override
    public long getImei() throws ModemException {
        return number(value("AT+CGSN"));
    }

    @Override
    public long getImsi() throws ModemException {
        return number(value("AT+CIMI"));
    }

    /**
     * Текстовые (не цифровые) коды результата. Ответ не ждём: в цифровом режиме модем не
     * закончит его строкой OK.
     */
    @Override
    public void setTextMode() throws ModemException {
        connector.send("ATV1", TIMEOUT, false);
    }

    @Override
    public void configure() throws ModemException {
        // ATE0 turns command echo off.
        exec("ATE0");
    }

    @Override
    public void reset() throws ModemException {
        exec("ATZ");
    }

    @Override
    public boolean isPowerManagement() throws ModemException {
        // True whenever AT+CFUN? ends in OK; the reported functionality level itself is not read.
        return isOk(connector.send("AT+CFUN?", TIMEOUT));
    }

    @Override
    public boolean rebootGprsModule(String pass) throws ModemException {
        return isOk(connector.send("AT+CFUN=1,1", TIMEOUT));
    }

    @Override
    public boolean enableErrorDesc(boolean enable) throws ModemException {
        // 2 asks for verbose +CME ERROR text, 0 turns extended error reports off.
        return isOk(connector.send("AT+CMEE=" + (enable ? 2 : 0), TIMEOUT));
    }

    @Override
    public boolean dial(String number) throws ModemException {
        return isOk(connector.send("ATD" + number + ";", USSD_TIMEOUT));
    }

    @Override
    public boolean cancel() throws ModemException {
        return isOk(connector.send("ATH", TIMEOUT));
    }

    @Override
    public int getActivity() throws ModemException {
        return (int) number(value("AT+CPAS"));
    }

    /**
     * @return rssi из ответа AT+CSQ: 0..31, 99 - неизвестно
     */
    @Override
    public int getSignalLevel() throws ModemException {
        // Keeps the first field of "rssi,ber", e.g. "17,99" gives 17.
        return (int) number(value("AT+CSQ").split(",")[0]);
    }

    /**
     * Режим ответа AT+CREG?: 2 - с кодами LAC и CID
     */
    public void setRegistrationMode(int mode) throws ModemException {
        exec("AT+CREG=" + mode);
    }

    @Override
    public Registration getRegistration() throws ModemException {
        // Example: 2,1,"1A2B","00C3" gives state 1 with both location codes unquoted; with two or
        // three fields only the state is kept.
        String[] f = value("AT+CREG?").split(",");
        if (f.length < 2) {
            throw new ModemException("Неверный ответ AT+CREG?: " + f[0]);
        }
        int state = (int) number(f[1]);
        if (f.length >= 4) {
            return new Registration(state, unquote(f[2]), unquote(f[3]));
        }
        return new Registration(state);
    }

    @Override
    public String executeUssd(String service, boolean rawMode) throws ModemException {
        // Raw mode never packs the request; otherwise the vendor decides whether the service
        // string is PDU-encoded, and the same flag drives decoding of the reply.
        boolean pdu = !rawMode && ModemHelper.isPDURequire(getVendor());
        List<String> res = connector.sendUssd(ussdCommand(service, pdu), '\r', USSD_TIMEOUT);
        return parseUssd(res, pdu, rawMode);
    }

    @Override
    public String executeAtd(String target, boolean safe) throws ModemException {
        // With safe set, the trailing ';' keeps the modem in command mode after dialing; the reply
        // is parsed as a plain +CUSD line.
        List<String> res = connector.sendUssd("ATD" + target + (safe ? ";" : ""), '\r', USSD_TIMEOUT);
        return parseUssd(res, false, false);
    }

    @Override
    public String executeUssd(String service, boolean wait, int timeout) throws ModemException {
        boolean pdu = ModemHelper.isPDURequire(getVendor());
        String cmd = ussdCommand(service, pdu);
        // Without waiting, only a final OK is checked and null is returned; no +CUSD line is read.
        if (!wait) {
            execute(cmd, timeout);
            return null;
        }
        return parseUssd(connector.sendUssd(cmd, '\r', timeout), pdu, false);
    }

    @Override
    public String executeAtd(String service, boolean wait, int timeout) throws ModemException {
        String cmd = "ATD" + service + ";";
        if (!wait) {
            execute(cmd, timeout);
            return null;
        }
        return parseUssd(connector.sendUssd(cmd, '\r', timeout), false, false);
    }

    @Override
    public String getOperatorName() throws ModemException {
        // Selects the long alphanumeric format first, so the third field of AT+COPS? holds the
        // operator name.
        exec("AT+COPS=3,0");
        return unquote(operator());
    }

    /**
     * @return код сети MCC+MNC, например 25001
     */
    @Override
    public int getOperatorId() throws ModemException {
        // Numeric format makes the operator field hold the MCC+MNC digits.
        exec("AT+COPS=3,2");
        return (int) number(unquote(operator()));
    }

    @Override
    public boolean setToneDuration(int ms) throws ModemException {
        // длительность задаётся в десятых долях секунды
        return isOk(connector.send("AT+VTD=" + ms / 100, TIMEOUT));
    }

    @Override
    public boolean transmitTones(String tones) throws ModemException {
        // One AT+VTS per character; the loop stops at the first reply not ending in OK, and tones
        // sent before it stay sent.
        for (char c : tones.toCharArray()) {
            if (!isOk(connector.send("AT+VTS=" + c, TIMEOUT))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ответ AT+CPMS=? содержит три списка: чтение/удаление, запись/отправка, приём.
     */
    @Override
    public MemoryStore[] smsStores() throws ModemException {
        MemoryType[] types = MemoryType.values();
        List<MemoryStore> res = new ArrayList<>();
        // Each parenthesised group is one list; the i-th group is paired with the i-th MemoryType
        // constant, and groups beyond the constant count are ignored. For
        // ("SM","ME"),("SM"),("SM") this yields four stores.
        Matcher m = Pattern.compile("\\(([^)]*)\\)").matcher(value("AT+CPMS=?"));
        for (int i = 0; i < types.length && m.find(); i++) {
            for (String name : m.group(1).split(",")) {
                res.add(new MemoryStore(unquote(name), types[i]));
            }
        }
        return res.toArray(new MemoryStore[res.size()]);
    }

    @Override
    public Map<String, SmsBox> smsCount() throws ModemException {
        String[] f = value("AT+CPMS?").split(",");
        Map<String, SmsBox> res = new LinkedHashMap<>();
        // Fields come in triples name,used,total, e.g. "SM",3,20,"ME",0,100 gives two entries in
        // reply order; a trailing partial triple is skipped and a repeated name replaces the
        // earlier entry.
        for (int i = 0; i + 2 < f.length; i += 3) {
            res.put(unquote(f[i]), new SmsBox((int) number(f[i + 1]), (int) number(f[i + 2])));
        }
        return res;
    }

    @Override
    public boolean smsMem(String name) throws ModemException {
        // Sets only the first storage, the one used for reading and deleting.
        return isOk(connector.send("AT+CPMS=\"" + name + "\"", TIMEOUT));
    }

    @Override
    public boolean smsClear() throws ModemException {
        // Delete flag 4 removes every message in the current storage; the index 1 is ignored with
        // this flag.
        return isOk(connector.send("AT+CMGD=1,4", TIMEOUT));
    }

    @Override
    public boolean smsMode(SmsMode type) throws ModemException {
        return isOk(connector.send("AT+CMGF=" + type.getCode(), TIMEOUT));
    }

    /**
     * В текстовом режиме уходит до 160 символов 7-битного алфавита
     */
    @Override
    public boolean smsSend(String number, String text) throws MessageFormatException, ModemException {
        // Both checks run before the connector is used, so a rejected text never reaches the
        // modem.
        if (text.length() > 160) {
            throw new MessageFormatException("Длина сообщения больше 160 символов: " + text.length());
        }
        for (char c : text.toCharArray()) {
            if (c > 0x7f) {
                throw new MessageFormatException("Символ '" + c + "' нельзя передать в текстовом режиме");
            }
        }
        // Command and text go together through sendSms with a 60 s wait; success means the final
        // line is OK.
        return isOk(connector.sendSms("AT+CMGS=\"" + number + "\"", text, SMS_TIMEOUT));
    }

    @Override
    public String getIccid() throws ModemException {
        String vendor = getVendor();
        String cmd = ModemHelper.getIccidRequest(vendor);
        String regex = ModemHelper.getIccidRegexResponse(vendor);
        // Both the command and the response pattern must be known for this vendor.
        if (cmd == null || regex == null) {
            throw new ModemException("Не задан запрос ICCID для модема " + vendor);
        }
        Pattern p = Pattern.compile(regex);
        // The first reply line that matches the whole pattern wins; its first group is returned if
        // the pattern has one, else the entire line.
        for (String line : exec(cmd)) {
            Matcher m = p.matcher(line);
            if (m.matches()) {
                return m.groupCount() > 0 ? m.group(1) : line;
            }
        }
        throw new ModemException("ICCID не найден в ответе модема");
    }

    private String ussdCommand(String service, boolean pdu) {
        // Mode 1 enables the +CUSD result; with pdu the service string is replaced by its packed
        // form, and 15 is sent as the request's coding scheme.
        return "AT+CUSD=1,\"" + (pdu ? PDUUtils.encodePDU(service) : service) + "\",15";
    }

    /**
     * Текст из строки +CUSD: m,"text",dcs. Текст в UCS2 приходит шестнадцатеричной записью
     * UTF-16, у модемов с упаковкой запросов (pdu) - упакованным 7-битным.
     */
    private String parseUssd(List<String> res, boolean pdu, boolean raw) throws ModemException {
        // Only the first +CUSD line counts; a match without text throws rather than returning
        // null.
        for (String line : res) {
            Matcher m = CUSD.matcher(line);
            if (m.matches()) {
                String text = m.group(2);
                if (text == null) {
                    throw new ModemException("Сеть не прислала текст: " + line);
                }
                log.info("Ответ сети: " + line);
                if (raw) {
                    return text;
                }
                // Coding scheme 72 takes priority over pdu: the hex text becomes bytes decoded as
                // UTF-16BE. Raw mode has already returned the text untouched.
                if (m.group(3) != null && Integer.parseInt(m.group(3)) == DCS_UCS2) {
                    return new String(BU.convertFromHex(text), StandardCharsets.UTF_16BE);
                }
                return pdu ? PDUUtils.decodePDU(text) : text;
            }
        }
        throw new ModemException("Нет ответа сети: " + res);
    }

    private String operator() throws ModemException {
        // Fewer than three fields means the reply carries no operator, e.g. a lone mode value.
        String[] f = value("AT+COPS?").split(",");
        if (f.length < 3) {
            throw new ModemException("Модем не зарегистрирован в сети");
        }
        return f[2];
    }

    private List<String> exec(String cmd) throws ModemException {
        return execute(cmd, TIMEOUT);
    }

    private List<String> execute(String cmd, int timeout) throws ModemException {
        // Any reply whose last line is not exactly OK, including an empty one, becomes a
        // ModemException listing the lines.
        List<String> res = connector.send(cmd, timeout);
        if (!isOk(res)) {
            throw new ModemException("Команда " + cmd + " не выполнена: " + res);
        }
        return res;
    }

    /**
     * Первая строка ответа без префикса вида "+CMD: "
     */
    private String value(String cmd) throws ModemException {
        // At least two lines are required: the data line and the final OK that exec has already
        // checked.
        List<String> res = exec(cmd);
        if (res.size() < 2) {
            throw new ModemException("Нет данных в ответе на " + cmd);
        }
        return PREFIX.matcher(res.get(0)).replaceFirst("");
    }

    private static boolean isOk(List<String> res) {
        // Null or empty replies count as failure, as does any last line other than OK, such as
        // ERROR or a blank line.
        return res != null && !res.isEmpty() && "OK".equals(res.get(res.size() - 1));
    }

    private static long number(String s) throws ModemException {
        try {
            // Trims first, so " 17" parses; a non-numeric field is wrapped in ModemException
            // instead of escaping as NumberFormatException.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException ex) {
            throw new ModemException(ex);
        }
    }

    private static String unquote(String s) {
        // Removes every double quote, not only the outer pair, after trimming surrounding spaces.
        return s.trim().replace("\"", "");
    }
}
