package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorApi;
import ru.torteza.hardware.device.cashin.validator.ValidatorInfo;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.utils.BU;

/**
 * Протокол EBDS купюроприемников MEI (9600 7E1). Пакет: STX 0x02, длина всего пакета, байт
 * управления (тип сообщения в битах 4-6, бит подтверждения 0, который хост меняет после каждого
 * успешного обмена), данные, ETX 0x03, XOR байтов от длины до последнего байта данных.
 * <br>
 * Каждый опрос - команда omnibus с текущими разрешениями и политикой (уложить/вернуть купюру в
 * эскроу); купюроприемник работает в режиме эскроу с расширенными данными купюр.
 */
public class EbdsApi implements ValidatorApi {

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final int MSG_OMNIBUS = 0x10;
    private static final int MSG_OMNIBUS_REPLY = 0x20;
    private static final int MSG_FLASH = 0x50;
    private static final int MSG_AUX = 0x60;
    private static final int MSG_EXTENDED = 0x70;
    private static final int EXT_NOTE_SPEC = 0x02;
    private static final int EXT_NOTE_INHIBITS = 0x03;
    /** Data1: ориентация - любая, режим эскроу. */
    private static final int DATA1_BASE = 0x0C | 0x10;
    private static final int DATA1_STACK = 0x20;
    private static final int DATA1_RETURN = 0x40;
    /** Data2: расширенные данные купюр. */
    private static final int DATA2 = 0x10;
    private static final int ATTEMPTS = 3;

    private final SerialPort port;
    private final SerialParams[] params = {new SerialParams(9600, DataBits.Seven, StopBits.One, Parity.Even)};
    private final Logger log = Logger.getLogger("cashin");
    private int ack;
    private int enableMask;
    private int cashPolicy;
    private Boolean inhibitsSent;

    public EbdsApi(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Needs SerialPort");
        }
        this.port = port;
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return params;
    }

    /**
     * Купюроприемник отвечает только на единственных параметрах порта, поэтому ищется лишь при
     * preferred.
     */
    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        if (preferred) {
            try {
                open();
                poll();
                return null;
            } catch (Exception ex) {
                // не отвечает
            } finally {
                close();
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.Ebds;
    }

    @Override
    public void open() throws IOException {
        port.putParams(params[0]);
        port.open();
        ack = 0;
        inhibitsSent = null;
    }

    @Override
    public void close() {
        port.close();
    }

    @Override
    public void test() throws IOException {
        poll();
    }

    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        return new ValidatorInfo(getAccessorApplicationPartNumber());
    }

    /**
     * Разрешает прием всех купюр.
     */
    public void enable() throws IOException {
        enableMask = 0x7F;
        sendInhibits(true);
    }

    /**
     * Запрещает прием купюр.
     */
    public void disable() throws IOException {
        enableMask = 0;
        sendInhibits(false);
    }

    /**
     * В режиме расширенных данных разрешения купюр задаются отдельным сообщением; оно
     * отправляется при смене разрешения.
     */
    private void sendInhibits(boolean on) throws IOException {
        if (inhibitsSent != null && inhibitsSent == on) {
            return;
        }
        byte[] data = new byte[12];
        data[0] = EXT_NOTE_INHIBITS;
        data[1] = (byte) enableMask;
        data[2] = (byte) (DATA1_BASE | cashPolicy);
        data[3] = DATA2;
        Arrays.fill(data, 4, 12, on ? (byte) 0x7F : 0);
        exchange(MSG_EXTENDED, data);
        inhibitsSent = on;
    }

    /**
     * Опрос: omnibus с текущими разрешениями и политикой.
     */
    public EbdsStatus poll() throws IOException {
        return toStatus(exchange(MSG_OMNIBUS, omnibus()));
    }

    private byte[] omnibus() {
        return new byte[]{(byte) enableMask, (byte) (DATA1_BASE | cashPolicy), DATA2};
    }

    /**
     * Уложить купюру из эскроу. Флаг повторяется в каждом опросе до unsetCashPolicy.
     */
    public void stackCash() throws IOException {
        cashPolicy = DATA1_STACK;
        poll();
    }

    /**
     * Вернуть купюру из эскроу. Флаг повторяется в каждом опросе до unsetCashPolicy.
     */
    public void returnCash() throws IOException {
        cashPolicy = DATA1_RETURN;
        poll();
    }

    public void unsetCashPolicy() {
        cashPolicy = 0;
    }

    public void debugData(byte[] data) {
        log.debug("EBDS data: " + BU.toString(data));
    }

    /**
     * Купюра по расширенным данным: индекс, 3 символа ISO, 3 цифры основания, знак и 2 цифры
     * порядка.
     */
    public Note createNote(byte[] ext) {
        String iso = new String(ext, 1, 3).trim();
        int base = Integer.parseInt(new String(ext, 4, 3).trim());
        int exponent = Integer.parseInt(new String(ext, 8, 2).trim());
        if (ext[7] == '-') {
            exponent = -exponent;
        }
        return new Note(ext[0] & 0xFF, iso, base, exponent);
    }

    /**
     * Описание купюры с индексом index из таблицы купюроприемника, null если такой нет.
     */
    public Note getNoteDescription(int index) throws IOException {
        byte[] data = omnibus();
        byte[] req = new byte[]{EXT_NOTE_SPEC, data[0], data[1], data[2], (byte) index};
        byte[] reply = exchange(MSG_EXTENDED, req);
        EbdsStatus status = toStatus(reply);
        byte[] ext = status.getExtendedData();
        if (ext == null || ext.length < 10 || ext[1] == 0) {
            return null;
        }
        return createNote(ext);
    }

    public String getAccessorType() throws IOException {
        return aux(0x04);
    }

    public String getAccessorSerialNumber() throws IOException {
        return aux(0x05);
    }

    public String getAccessorApplicationPartNumber() throws IOException {
        return aux(0x07);
    }

    public String getAccessorVariant() throws IOException {
        return aux(0x08);
    }

    public String getAccessorVariantPart() throws IOException {
        return aux(0x09);
    }

    public String getAccessorApplicationId() throws IOException {
        return aux(0x0E);
    }

    public String getAccessorVariantId() throws IOException {
        return aux(0x0F);
    }

    private String aux(int cmd) throws IOException {
        byte[] reply = exchange(MSG_AUX, new byte[]{0, 0, (byte) cmd});
        StringBuilder sb = new StringBuilder();
        for (int i = 3; i < reply.length - 2; i++) {
            char c = (char) (reply[i] & 0xFF);
            if (c != 0) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /**
     * Начало загрузки прошивки: купюроприемник переходит в режим загрузки.
     */
    public void startDownloadFirmware() throws IOException {
        exchange(MSG_FLASH, new byte[0]);
    }

    /**
     * Скорость загрузки не меняется.
     *
     * @return null - загрузка идет на обычных параметрах порта
     */
    public SerialParams setMaxBaudRate() {
        return null;
    }

    /**
     * Отправляет блок прошивки с номером blockNumber.
     *
     * @return номер следующего блока, или -(n+1), где n - блок, который нужно отправить заново
     */
    public int blockDownloadFirmware(byte[] data, int blockNumber) {
        byte[] req = new byte[4 + data.length];
        req[0] = (byte) ((blockNumber >> 12) & 0x0F);
        req[1] = (byte) ((blockNumber >> 8) & 0x0F);
        req[2] = (byte) ((blockNumber >> 4) & 0x0F);
        req[3] = (byte) (blockNumber & 0x0F);
        System.arraycopy(data, 0, req, 4, data.length);
        try {
            byte[] reply = exchange(MSG_FLASH, req);
            if (reply.length < 9) {
                return -(blockNumber + 1);
            }
            int last = ((reply[3] & 0x0F) << 12) | ((reply[4] & 0x0F) << 8) | ((reply[5] & 0x0F) << 4) | (reply[6] & 0x0F);
            if (last == blockNumber) {
                return blockNumber + 1;
            }
            return -(last + 2);
        } catch (IOException ex) {
            log.error("Block " + blockNumber + ": " + ex.getMessage());
            return -(blockNumber + 1);
        }
    }

    public int fastBlockDownloadFirmware(byte[] data, int blockNumber) {
        return blockDownloadFirmware(data, blockNumber);
    }

    /**
     * Конец загрузки: программный сброс купюроприемника.
     */
    public void finishDownloadFirmware() throws IOException {
        exchange(MSG_AUX, new byte[]{0, 0, 0x7F});
    }

    private EbdsStatus toStatus(byte[] reply) throws IOException {
        int type = reply[2] & 0x70;
        int end = reply.length - 2;
        if (type == MSG_OMNIBUS_REPLY && end >= 9) {
            return new EbdsStatus(Arrays.copyOfRange(reply, 3, 9), null, false);
        }
        if (type == MSG_EXTENDED && end >= 10) {
            return new EbdsStatus(Arrays.copyOfRange(reply, 4, 10), Arrays.copyOfRange(reply, 10, end), false);
        }
        if (type == MSG_FLASH) {
            byte[] d = Arrays.copyOfRange(reply, 3, end);
            return new EbdsStatus(d, d, true);
        }
        throw new IOException("Unexpected reply: " + BU.toString(reply));
    }

    /**
     * Отправляет сообщение и возвращает ответ целиком; при ошибке повторяет то же сообщение с тем
     * же битом подтверждения.
     */
    private byte[] exchange(int type, byte[] data) throws IOException {
        IOException last = null;
        for (int i = 0; i < ATTEMPTS; i++) {
            byte[] request = frame(type | ack, data);
            try {
                port.setTimeout(500);
                port.write(request);
                byte[] reply = read();
                if ((reply[2] & 0x01) != ack) {
                    throw new IOException("Wrong ACK");
                }
                ack ^= 1;
                return reply;
            } catch (IOException ex) {
                last = ex;
            }
        }
        throw new IOException("EBDS: no answer", last);
    }

    private byte[] read() throws IOException {
        int k = 0;
        while (port.read(1)[0] != STX) {
            if (++k > 64) {
                throw new IOException("STX not found");
            }
        }
        int len = port.read(1)[0] & 0xFF;
        if (len < 5) {
            throw new IOException("Wrong length " + len);
        }
        byte[] rest = port.read(len - 2);
        byte[] reply = new byte[len];
        reply[0] = STX;
        reply[1] = (byte) len;
        System.arraycopy(rest, 0, reply, 2, rest.length);
        if (reply[len - 2] != ETX) {
            throw new IOException("ETX not found");
        }
        if (checksum(reply) != reply[len - 1]) {
            throw new IOException("Wrong checksum");
        }
        return reply;
    }

    private static byte[] frame(int ctl, byte[] data) {
        byte[] f = new byte[data.length + 5];
        f[0] = STX;
        f[1] = (byte) f.length;
        f[2] = (byte) ctl;
        System.arraycopy(data, 0, f, 3, data.length);
        f[f.length - 2] = ETX;
        f[f.length - 1] = checksum(f);
        return f;
    }

    /**
     * XOR байтов от длины до последнего байта данных.
     */
    private static byte checksum(byte[] f) {
        int c = 0;
        for (int i = 1; i < f.length - 2; i++) {
            c ^= f[i];
        }
        return (byte) c;
    }
}
