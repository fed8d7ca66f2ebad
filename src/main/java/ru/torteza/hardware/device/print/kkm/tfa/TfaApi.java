/*
 * Drives a "Терминал-ФА" cash register over a serial port. Each public method builds a byte
 * payload, sends it through TfaConnection.sendCommand, and either returns the device error code or
 * decodes the answer bytes into a result object. Every decoding method checks the error code first
 * and parses the data only when the code is 0; otherwise it returns a TfaResult that holds just
 * the code. look probes the port with each serial setting in turn, with the connection limited to
 * one attempt per command for the duration of the probe.
 */
package ru.torteza.hardware.device.print.kkm.tfa;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.kkm.tfa.answer.CheckResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.FSState;
import ru.torteza.hardware.device.print.kkm.tfa.answer.FSValidity;
import ru.torteza.hardware.device.print.kkm.tfa.answer.SessionResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaAnswer;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaReportResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaState;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.utils.BU;

/**
 * Команды ККТ "Терминал-ФА". Команды ФН (0x07..0x38) и их ответы - по протоколу обмена с ФН,
 * даты - 5 байт (ГГ ММ ДД чч мм), суммы - в копейках, младший байт первым, строки - cp866.
 */
public class TfaApi implements SerialDeviceApi {

    private static final int CMD_STATUS = 0x01;
    private static final int CMD_MODEL = 0x04;
    private static final int CMD_SOFTWARE_VERSION = 0x03;
    private static final int CMD_SET_DATE = 0x0B;
    private static final int CMD_PRINT_TEXT = 0x0C;
    private static final int CMD_SCROLL = 0x0D;
    private static final int CMD_CUT = 0x0E;
    private static final int CMD_DOC_DATA = 0x07;
    private static final int CMD_CANCEL_DOC = 0x10;
    private static final int CMD_START_OPEN_SESSION = 0x21;
    private static final int CMD_OPEN_SESSION = 0x22;
    private static final int CMD_START_CHECK = 0x23;
    private static final int CMD_CLOSE_CHECK = 0x24;
    private static final int CMD_START_CLOSE_SESSION = 0x29;
    private static final int CMD_CLOSE_SESSION = 0x2A;
    private static final int CMD_FS_STATE = 0x30;
    private static final int CMD_FS_VALIDITY = 0x32;
    private static final int CMD_FS_VERSION = 0x33;
    private static final int CMD_START_SETTLEMENT_REPORT = 0x37;
    private static final int CMD_SETTLEMENT_REPORT = 0x38;

    private final SerialPort port;
    private final TfaConnection conn;
    private final Logger log = Logger.getLogger("print");
    /**
     * look tries these settings in array order, fastest first. getAvailableParameters returns this
     * same array, so a caller that changes it also changes what look tries.
     */
    private final SerialParams[] params = new SerialParams[]{
        new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
        new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
        new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};

    public TfaApi(SerialPort port) {
        // The port is required because the connection built on the next lines wraps the same
        // object, so open and close on the port also govern the connection.
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
        conn = new TfaConnection(port);
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return params;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // With one attempt per command, a port set to the wrong speed fails quickly. The outer
        // finally restores three attempts on every exit path, including a return or an exception.
        conn.setAttempts(1);
        try {
            for (SerialParams p : params) {
                log.info("Используем параметры: " + p);
                try {
                    port.putParams(p);
                    open();
                    // Only a status answer with error code 0 counts as a match. A non-zero code,
                    // like an IOException, moves on to the next setting.
                    if (getStatus().getErrorCode() == 0) {
                        return getDeviceType();
                    }
                } catch (IOException ex) {
                    log.debug("Нет ответа: " + ex.getMessage());
                } finally {
                    // The port is closed after every try, including a successful one, so the
                    // caller must call open again before sending commands.
                    close();
                }
            }
        } finally {
            conn.setAttempts(3);
        }
        // Reached only when none of the settings produced a status with error code 0.
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.TfaKkm;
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
     * Статус ККТ: заводской номер (12 символов), текущее время (5), код ошибки (1), код ошибки
     * принтера (1).
     */
    public TfaResult<TfaState> getStatus() throws IOException {
        // The status answer must carry at least 19 data bytes: bytes 0..11 hold the factory
        // number, 12..16 the date, 17 the critical-error flag and 18 the printer status.
        TfaAnswer a = conn.sendCommand(CMD_STATUS, null);
        if (a.getErrorCode() != 0) {
            return new TfaResult<TfaState>(a.getErrorCode());
        }
        byte[] d = a.getData();
        TfaState st = new TfaState();
        st.setFactoryNamber(str(d, 0, 12));
        st.setDate(TfaU.getDate(Arrays.copyOfRange(d, 12, 17)));
        st.setCriticalError(d[17] != 0);
        st.setPrinterStatus(BU.c(d[18]));
        return new TfaResult<TfaState>(0, st);
    }

    public TfaResult<Date> getDate() throws IOException {
        TfaResult<TfaState> st = getStatus();
        // The error code is passed through unchanged. The date is null whenever the status query
        // failed, because getStatus then carries no result.
        return new TfaResult<Date>(st.getErrorCode(), st.getResult() == null ? null : st.getResult().getDate());
    }

    public int setDate(Date date) throws IOException {
        return conn.sendCommand(CMD_SET_DATE, TfaU.getDate(date)).getErrorCode();
    }

    public TfaResult<String> getModel() throws IOException {
        return string(conn.sendCommand(CMD_MODEL, null));
    }

    public TfaResult<String> getSoftwareVersion() throws IOException {
        return string(conn.sendCommand(CMD_SOFTWARE_VERSION, null));
    }

    /**
     * Версия ФН: 16 символов и тип прошивки (1 байт, не используется).
     */
    public TfaResult<String> getFSSoftwareVersion() throws IOException {
        TfaAnswer a = conn.sendCommand(CMD_FS_VERSION, null);
        if (a.getErrorCode() != 0) {
            return new TfaResult<String>(a.getErrorCode());
        }
        // At most 16 bytes are decoded. A shorter answer is decoded in full, and a trailing
        // firmware-type byte beyond 16 is ignored.
        return new TfaResult<String>(0, str(a.getData(), 0, Math.min(16, a.getData().length)));
    }

    /**
     * Статус ФН: состояние, текущий документ, данные документа, смена, флаги, дата последнего
     * документа (5), номер ФН (16), номер последнего ФД (4).
     */
    public TfaResult<FSState> getFSState() throws IOException {
        TfaAnswer a = conn.sendCommand(CMD_FS_STATE, null);
        if (a.getErrorCode() != 0) {
            return new TfaResult<FSState>(a.getErrorCode());
        }
        // The answer must carry at least 30 bytes: five single-byte fields, a 5-byte date at 5..9,
        // the FS number at 10..25 and the 4-byte last FD number at 26..29.
        byte[] d = a.getData();
        FSState st = new FSState();
        st.setState(d[0]);
        st.setCurrentDoc(d[1]);
        st.setSendDocData(d[2] != 0);
        st.setOpenSession(d[3] != 0);
        st.setFlags(d[4]);
        st.setLastDocDate(TfaU.getDate(Arrays.copyOfRange(d, 5, 10)));
        st.setFsNumber(str(d, 10, 16));
        st.setLastFDNumber(TfaU.cuile(d, 26));
        return new TfaResult<FSState>(0, st);
    }

    /**
     * Срок действия ФН: дата (3), осталось перерегистраций (1), сделано перерегистраций (1).
     */
    public TfaResult<FSValidity> getFSValidity() throws IOException {
        TfaAnswer a = conn.sendCommand(CMD_FS_VALIDITY, null);
        if (a.getErrorCode() != 0) {
            return new TfaResult<FSValidity>(a.getErrorCode());
        }
        byte[] d = a.getData();
        FSValidity v = new FSValidity();
        // This is a 3-byte date slice, unlike the 5-byte slices the other answers pass to the same
        // TfaU.getDate.
        v.setValidity(TfaU.getDate(Arrays.copyOfRange(d, 0, 3)));
        v.setAvaliableReregistration(BU.c(d[3]));
        v.setCarriedOutReregistration(BU.c(d[4]));
        return new TfaResult<FSValidity>(0, v);
    }

    public int startOpenSession(boolean print) throws IOException {
        // The payload is a single byte: 1 to print the document, 0 not to.
        return conn.sendCommand(CMD_START_OPEN_SESSION, new byte[]{(byte) (print ? 1 : 0)}).getErrorCode();
    }

    public TfaResult<SessionResult> openSession() throws IOException {
        // Decoding is shared with closeSession through session(). The third argument, 10000, is
        // also passed for closeCheck and the settlement report.
        return session(conn.sendCommand(CMD_OPEN_SESSION, null, 10000));
    }

    public int startCloseSession(boolean print) throws IOException {
        return conn.sendCommand(CMD_START_CLOSE_SESSION, new byte[]{(byte) (print ? 1 : 0)}).getErrorCode();
    }

    public TfaResult<SessionResult> closeSession() throws IOException {
        return session(conn.sendCommand(CMD_CLOSE_SESSION, null, 10000));
    }

    public int startSettlementStatusReport() throws IOException {
        return conn.sendCommand(CMD_START_SETTLEMENT_REPORT, null).getErrorCode();
    }

    /**
     * Отчет о состоянии расчетов: номер ФД (4), ФП (4), неподтвержденных ФД (4), дата первого
     * неподтвержденного ФД (3).
     */
    public TfaResult<TfaReportResult> generateSettlementStatusReport() throws IOException {
        // Offsets 0, 4 and 8 each hold a 4-byte number, and 12..14 hold a 3-byte date, so the
        // answer needs at least 15 bytes.
        TfaAnswer a = conn.sendCommand(CMD_SETTLEMENT_REPORT, null, 10000);
        if (a.getErrorCode() != 0) {
            return new TfaResult<TfaReportResult>(a.getErrorCode());
        }
        byte[] d = a.getData();
        TfaReportResult r = new TfaReportResult();
        r.setNumberFD(TfaU.cuile(d, 0));
        r.setFiscalFlag(TfaU.cuile(d, 4));
        r.setUnconfirmedDocCount(TfaU.cuile(d, 8));
        r.setFirstUnconfirmedDocDate(TfaU.getDate(Arrays.copyOfRange(d, 12, 15)));
        return new TfaResult<TfaReportResult>(0, r);
    }

    public int openCheck() throws IOException {
        // The only payload is the current time, encoded by TfaU.getDate.
        return conn.sendCommand(CMD_START_CHECK, TfaU.getDate(new Date())).getErrorCode();
    }

    /**
     * Предмет расчета (STLV 1059): наименование 1030, цена 1079, количество 1023, ставка НДС
     * 1199, способ расчета 1214, стоимость 1043.
     */
    public int addOperation(String name, int sum, int quantity, int tax, int paymentMethod) throws IOException {
        // The six tags are collected in this order and then wrapped together into one STLV 1059
        // structure, so a single CMD_DOC_DATA command carries the whole item.
        List<byte[]> tlv = new ArrayList<byte[]>();
        // The name is encoded in cp866, the charset the file's own comment gives for strings. A
        // null name fails here, before anything is sent.
        tlv.add(TfaU.generateTLV(1030, name.getBytes("cp866")));
        tlv.add(TfaU.generateTLV(1079, TfaU.generateVLNle(sum)));
        tlv.add(TfaU.generateTLV(1023, TfaU.generateFVLNle(quantity)));
        tlv.add(TfaU.generateTLV(1199, new byte[]{BU.c(tax)}));
        tlv.add(TfaU.generateTLV(1214, new byte[]{BU.c(paymentMethod)}));
        // The cost tag holds sum multiplied by quantity, computed in int arithmetic.
        tlv.add(TfaU.generateTLV(1043, TfaU.generateVLNle(sum * quantity)));
        return conn.sendCommand(CMD_DOC_DATA, TfaU.generateSTLV(1059, tlv)).getErrorCode();
    }

    /**
     * Признак расчета 1054 и суммы оплаты: наличными 1031, электронными 1081.
     */
    public int addPaymentData(int type, int cash, int cashless) throws IOException {
        List<byte[]> tlv = new ArrayList<byte[]>();
        tlv.add(TfaU.generateTLV(1054, new byte[]{BU.c(type)}));
        tlv.add(TfaU.generateTLV(1031, TfaU.generateVLNle(cash)));
        tlv.add(TfaU.generateTLV(1081, TfaU.generateVLNle(cashless)));
        // Unlike addOperation, these three tags are merged flat, with no enclosing STLV.
        return conn.sendCommand(CMD_DOC_DATA, TfaU.merge(tlv)).getErrorCode();
    }

    /**
     * Сформировать чек: дата (5, null - текущая), тип операции (1), итог (5). Ответ: номер чека
     * (2), номер ФД (4), ФП (4).
     */
    public TfaResult<CheckResult> closeCheck(int type, int sum, Date date) throws IOException {
        // The 11-byte payload holds the date in bytes 0..4, the operation type in byte 5 and the
        // total in bytes 6..10, written as 5 bytes by TfaU.clle.
        byte[] d = new byte[11];
        System.arraycopy(TfaU.getDate(date == null ? new Date() : date), 0, d, 0, 5);
        d[5] = BU.c(type);
        System.arraycopy(TfaU.clle(sum, 5), 0, d, 6, 5);
        TfaAnswer a = conn.sendCommand(CMD_CLOSE_CHECK, d, 10000);
        if (a.getErrorCode() != 0) {
            return new TfaResult<CheckResult>(a.getErrorCode());
        }
        CheckResult r = new CheckResult();
        // The answer holds a 2-byte check number at offset 0, the FD number at 2 and the fiscal
        // flag at 6. session() reads the same layout.
        r.setNumber(TfaU.cusle(a.getData(), 0));
        r.setNumberFD(TfaU.cuile(a.getData(), 2));
        r.setFiscalFlag(TfaU.cuile(a.getData(), 6));
        return new TfaResult<CheckResult>(0, r);
    }

    public int cancelCurrentFD() throws IOException {
        return conn.sendCommand(CMD_CANCEL_DOC, null).getErrorCode();
    }

    /**
     * Печать строки: шрифт (1), выравнивание (1), текст.
     */
    public int printText(int font, int align, String text) throws IOException {
        // With an empty text, the payload is just the 2 bytes for font and alignment.
        byte[] t = text.getBytes("cp866");
        byte[] d = new byte[2 + t.length];
        d[0] = BU.c(font);
        d[1] = BU.c(align);
        System.arraycopy(t, 0, d, 2, t.length);
        return conn.sendCommand(CMD_PRINT_TEXT, d).getErrorCode();
    }

    public int scroll(int lines) throws IOException {
        // The line count is sent as a single byte.
        return conn.sendCommand(CMD_SCROLL, new byte[]{BU.c(lines)}).getErrorCode();
    }

    public int cut() throws IOException {
        return conn.sendCommand(CMD_CUT, null).getErrorCode();
    }

    private TfaResult<SessionResult> session(TfaAnswer a) {
        if (a.getErrorCode() != 0) {
            return new TfaResult<SessionResult>(a.getErrorCode());
        }
        SessionResult r = new SessionResult();
        r.setNumber(TfaU.cusle(a.getData(), 0));
        r.setNumberFD(TfaU.cuile(a.getData(), 2));
        r.setFiscalFlag(TfaU.cuile(a.getData(), 6));
        return new TfaResult<SessionResult>(0, r);
    }

    private TfaResult<String> string(TfaAnswer a) throws UnsupportedEncodingException {
        if (a.getErrorCode() != 0) {
            return new TfaResult<String>(a.getErrorCode());
        }
        // The whole answer data is decoded as a single string.
        return new TfaResult<String>(0, str(a.getData(), 0, a.getData().length));
    }

    private static String str(byte[] d, int start, int len) throws UnsupportedEncodingException {
        // trim strips padding at both ends. For example, an answer of "ABC" followed by spaces
        // yields "ABC".
        return new String(d, start, len, "cp866").trim();
    }
}
