/*
 * Drives a fiscal printer on one serial port. Each command goes through Connection, which frames
 * it with the 4-byte password (or none for the type query) and returns the result code and data. A
 * zero code is turned into parsed fields, and any other code into a Result that holds only the
 * code. look probes the port by trying baud rates from one of two groups until the type query
 * answers.
 */
package ru.torteza.hardware.proto.payonline;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.proto.shtihm.Info;
import ru.torteza.hardware.utils.StringUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.utils.BU;
import ru.torteza.system.util.ArrayUtils;

/**
 * Команды ФР Payonline (протокол на основе Штрих-М). Пароль оператора и администратора - 30.
 */
public class Api implements SerialDeviceApi {

    private SerialPort serialPort;
    /**
     * Key true holds the speed tried first and false the fallback speeds. look picks one group
     * from its argument.
     */
    private Map<Boolean, SerialParams[]> serialParams;
    private Connection conn;
    private byte[] password;
    private Logger log;

    public Api(SerialPort port) {
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");

        serialPort = port;
        conn = new Connection(port);
        serialParams = new HashMap<Boolean, SerialParams[]>();
        serialParams.put(true, new SerialParams[]{
            new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)});
        serialParams.put(false, new SerialParams[]{
            new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None)});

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
        // These settings stay on the shared Connection for all later commands: 3 attempts, with a
        // random delay of up to 100 ms.
        conn.setAttempts(3);
        conn.setAttemptsTimeout(100);
        for (SerialParams params : serialParams.get(preferred)) {
            log.info("Используем параметры: " + params);
            try {
                serialPort.putParams(params);
                open();
                // A reply with a non-zero code moves on to the next speed, just as an IOException
                // does.
                if (getInfo().isOk()) {
                    return getDeviceType();
                }
            } catch (IOException e) {
                continue;
            } finally {
                // finally closes the port after every speed, including the one that answered, so
                // the port is left closed even on success.
                close();
            }
        }
        throw new NoSuchDeviceException("Устройство на порте "
                + serialPort.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.PayonlineKkm;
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
        // A non-zero code returns without reading data. A busy code can still get here once
        // Connection runs out of rounds.
        R res = conn.sendCommand(0x10, password, null);
        if (res.getCode() != 0)
            return new Result<Status>(res.getCode());
        byte[] data = res.getData();
        Status status = new Status();
        // Indexes count from the first byte after the result code. mode keeps only the low 4 bits
        // of byte 3.
        status.setFlags(BU.csle(data, 1));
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
        // Bytes 6 to the end are the name in cp1251, trimmed of padding.
        info.setName(new String(data, 6, data.length - 6, "cp1251").trim());
        return new Result<Info>(res.getCode(), info);
    }

    /**
     * Печать строки на чековой ленте: 40 символов, жирной - 20.
     */
    public int printString(String str, boolean bold) throws IOException {
        // The text is fitted to 20 characters when bold and 40 otherwise, then encoded in cp1251.
        String s = StringUtils.getStringByLen(str, bold ? 20 : 40);
        byte[] bytes = s.getBytes("cp1251");
        byte[] data = new byte[1 + bytes.length];
        // A leading byte 2 comes before the text, so data is one byte longer than the encoded
        // string.
        data[0] = 2;
        System.arraycopy(bytes, 0, data, 1, bytes.length);
        // Only the result code is returned, and any reply data is dropped.
        return conn.sendCommand(bold ? 0x12 : 0x17, password, data).getCode();
    }

    /**
     * Отрезка чека: 0 - полная, 1 - неполная.
     */
    public int cut(boolean fullCut) throws IOException {
        return conn.sendCommand(0x25, password, new byte[]{(byte) (fullCut ? 0 : 1)}).getCode();
    }
}
