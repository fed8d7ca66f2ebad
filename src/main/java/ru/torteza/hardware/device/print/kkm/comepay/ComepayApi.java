/*
 * Sends Comepay fiscal register commands over a serial port: each public method builds a
 * fixed-layout payload, hands it to ComepayConnection and returns the reply's first byte as the
 * device error code, or a Result with parsed data. look() probes the serial parameter sets one by
 * one and leaves the port closed, so callers must call open() before any other command. Money
 * fields are 5 bytes with the lowest byte first, and text fields are cp1251 cut to 40 bytes.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.kkm.comepay.report.Session;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.srv.connector.ZReportInfo;

/**
 * Команды ФР Comepay. Ответ: код команды, код ошибки, данные. Суммы - в копейках, 5 байт,
 * количество - в тысячных (1000 = 1 шт.), строки - 40 символов cp1251.
 */
public class ComepayApi implements SerialDeviceApi {

    /**
     * Sent as the password with every command except getType, which sends none.
     */
    private static final int PASSWORD=30;

    private static final int CMD_STATE=0x11;
    private static final int CMD_PRINT_STRING=0x17;
    private static final int CMD_CUT=0x25;
    private static final int CMD_PRINT_ATTRIBUTE=0x2F;
    private static final int CMD_REPORT_X=0x40;
    private static final int CMD_REPORT_Z=0x41;
    private static final int CMD_REPORT_DATE_RANGE=0x66;
    private static final int CMD_CLOSE_CHECK=0x85;
    private static final int CMD_CANCEL_CHECK=0x88;
    private static final int CMD_OPEN_CHECK=0x8D;
    private static final int CMD_Z_TO_MEM=0xC6;
    private static final int CMD_Z_FROM_MEM=0xC7;
    private static final int CMD_READ_SESSION=0xC8;
    private static final int CMD_TYPE=0xFC;

    private final SerialPort port;
    private final ComepayConnection conn;
    private final Logger log=Logger.getLogger("print");
    /**
     * look() tries these sets in this order, so 9600 baud is probed first.
     */
    private final SerialParams[] params=new SerialParams[]{
        new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
        new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)};

    public ComepayApi(SerialPort port) {
        if(port==null){throw new IllegalArgumentException("Нуждаюсь в SerialPort");}
        this.port=port;
        conn=new ComepayConnection(port);
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return params;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // One attempt per probe makes a silent port fail quickly; the outer finally restores three
        // attempts for normal commands even when a probe throws or succeeds.
        conn.setAttemptCount(1);
        try{
            for(SerialParams p:params){
                log.info("Используем параметры: "+p);
                try{
                    port.putParams(p);
                    open();
                    // A zero error from the type query counts as a match. The inner finally closes
                    // the port after every probe, including the one that returns.
                    if(getType().getError()==0){
                        return getDeviceType();
                    }
                }catch(IOException ex){
                    log.debug("Нет ответа: "+ex.getMessage());
                }finally{
                    close();
                }
            }
        }finally{
            conn.setAttemptCount(3);
        }
        // Reached only when no parameter set produced an error-free type reply.
        throw new NoSuchDeviceException("Устройство на порте "+port.getName()+" не является "+getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.ComepayKkm;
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
     * Тип устройства: тип, подтип, версия протокола, подверсия, модель, язык, наименование.
     */
    public Result<ComepayType> getType() throws IOException {
        byte[] a=conn.sendCommand(CMD_TYPE, null, null, null);
        // The first reply byte is the error; masking with 0xff keeps codes above 127 positive.
        if(a[0]!=0){return new Result<ComepayType>(a[0]&0xff);}
        // The name starts after the error byte and six type and version bytes; trim drops padding
        // spaces and zero bytes.
        String name=new String(a, 7, a.length-7, "cp1251").trim();
        // Software version comes from bytes 3 and 4 and hardware version from bytes 1 and 2:
        // a[3]=2 and a[4]=5 give "2.5".
        return new Result<ComepayType>(0, new ComepayType(name, (a[3]&0xff)+"."+(a[4]&0xff), (a[1]&0xff)+"."+(a[2]&0xff)));
    }

    /**
     * Состояние: флаги блокировки (1), флаги (1: пароль, память ФП, смена 24 ч, ЭКЛЗ), длительность
     * смены в минутах (2), количество закрытых смен (2).
     */
    public Result<ComepayState> getState() throws IOException {
        byte[] a=conn.sendCommand(CMD_STATE, PASSWORD, null, null);
        if(a[0]!=0){return new Result<ComepayState>(a[0]&0xff);}
        ComepayState st=new ComepayState();
        st.setLockFlags(a[1]&0xff);
        st.setLockedByPassword((a[2]&0x01)!=0);
        st.setMemoryOver((a[2]&0x02)!=0);
        st.setSessionTimedOut((a[2]&0x04)!=0);
        st.setEklzNearEnd((a[2]&0x08)!=0);
        st.setSessionDuration(ComepayUtil.parseShort(a, 3));
        st.setUsedSession(ComepayUtil.parseShort(a, 5));
        return new Result<ComepayState>(0, st);
    }

    public int reportX() throws IOException {
        // Reports get 30 s, while printing from memory and the date range report get 60 s; a null
        // timeout leaves the wait to ComepayConnection.
        return exec(CMD_REPORT_X, null, 30000);
    }

    public int reportZ() throws IOException {
        return exec(CMD_REPORT_Z, null, 30000);
    }

    public int putReportZToMem() throws IOException {
        return exec(CMD_Z_TO_MEM, null, 30000);
    }

    public int printReportZFromMem() throws IOException {
        return exec(CMD_Z_FROM_MEM, null, 60000);
    }

    /**
     * Отчет ФП по диапазону дат: тип (0 - сокращенный, 1 - полный), даты ДД ММ ГГ.
     */
    public int reportByDateRange(Date start, Date finish, int type) throws IOException {
        // Layout is the type in byte 0, the start date in bytes 1..3 and the finish date in bytes
        // 4..6.
        byte[] d=new byte[7];
        d[0]=(byte)type;
        System.arraycopy(date(start), 0, d, 1, 3);
        System.arraycopy(date(finish), 0, d, 4, 3);
        return exec(CMD_REPORT_DATE_RANGE, d, 60000);
    }

    /**
     * Сведения о последней смене из записи ФП (430 байт): дата закрытия, сумма документов,
     * выемка.
     */
    public ZReportInfo readZReportInfo() throws IOException {
        byte[] a=conn.sendCommand(CMD_READ_SESSION, PASSWORD, null, null);
        ZReportInfo info=new ZReportInfo();
        // An error reply yields an empty ZReportInfo instead of an exception, so callers cannot
        // tell it from a record with no data.
        if(a[0]!=0){
            log.error("Не удалось прочитать запись смены: "+ComepayUtil.getMessage(a[0]&0xff));
            return info;
        }
        try{
            // The error byte is stripped before parsing. A parse failure is only logged, and
            // fields set before it stay filled, since date, total and payout are set in that
            // order.
            Session s=Session.parse(Arrays.copyOfRange(a, 1, a.length));
            info.setDate(s.getClosed());
            info.setTotal(s.getDocSum().getSum());
            info.setInkass(s.getPayInOut().getPayOut());
        }catch(Exception ex){
            log.error("Ошибка разбора записи смены", ex);
        }
        return info;
    }

    public int openCheck(int type) throws IOException {
        return exec(CMD_OPEN_CHECK, new byte[]{(byte)type}, null);
    }

    public int cancelCheck() throws IOException {
        return exec(CMD_CANCEL_CHECK, null, null);
    }

    /**
     * Регистрация (код команды = operation): количество (5), цена (5), отдел (1), налоги (4),
     * текст (40).
     */
    public int addOperation(int operation, String name, int price, int quantity, int department) throws IOException {
        // Quantity goes in bytes 0..4 and price in 5..9, department is byte 10, tax bytes 11..14
        // stay zero, and the text fills 15..54. A quantity of 1000 means one piece.
        byte[] d=new byte[55];
        money(d, 0, quantity);
        money(d, 5, price);
        d[10]=(byte)department;
        text(d, 15, name);
        return exec(operation, d, null);
    }

    /**
     * Закрытие чека: наличные (5), безналичные (5), типы 3 и 4 (5+5), скидка (2), налоги (4),
     * текст (40). Комиссия уже входит в суммы позиций и отдельно не передается.
     */
    public int closeCheck(int cash, int cashless, int commission) throws IOException {
        // Cash goes in bytes 0..4 and cashless in 5..9; every other field stays zero, and
        // commission is never written.
        byte[] d=new byte[66];
        money(d, 0, cash);
        money(d, 5, cashless);
        return exec(CMD_CLOSE_CHECK, d, 10000);
    }

    /**
     * Печать строки с атрибутами (шрифт) на чековой ленте.
     */
    public int printAttribute(int attribute, String text) throws IOException {
        // Two leading bytes plus up to 40 text bytes.
        byte[] d=new byte[42];
        d[0]=2;
        d[1]=(byte)attribute;
        text(d, 2, text);
        return exec(CMD_PRINT_ATTRIBUTE, d, null);
    }

    public int printString(String text) throws IOException {
        // One leading byte plus up to 40 text bytes.
        byte[] d=new byte[41];
        d[0]=2;
        text(d, 1, text);
        return exec(CMD_PRINT_STRING, d, null);
    }

    public int cut(int type) throws IOException {
        return exec(CMD_CUT, new byte[]{(byte)type}, null);
    }

    private int exec(int cmd, byte[] data, Integer timeout) throws IOException {
        // Returns the unsigned error byte, 0..255.
        return conn.sendCommand(cmd, PASSWORD, data, timeout)[0]&0xff;
    }

    private static void money(byte[] d, int pos, long value) {
        for(int i=0;i<5;i++){
            // Lowest byte first: 1000 (0x3E8) becomes E8 03 00 00 00. A negative value fills the
            // high bytes with 0xFF.
            d[pos+i]=(byte)(value>>(8*i));
        }
    }

    private static void text(byte[] d, int pos, String text) throws IOException {
        // A null text is sent as blank, text longer than 40 bytes is cut, and shorter text leaves
        // the rest of the field zero.
        byte[] t=(text==null?"":text).getBytes("cp1251");
        System.arraycopy(t, 0, d, pos, Math.min(t.length, 40));
    }

    private static byte[] date(Date date) {
        Calendar c=Calendar.getInstance();
        c.setTime(date);
        // Calendar.MONTH is zero-based, hence the +1; only the last two digits of the year are
        // sent, so years a century apart encode the same.
        return new byte[]{(byte)c.get(Calendar.DATE), (byte)(c.get(Calendar.MONTH)+1), (byte)(c.get(Calendar.YEAR)%100)};
    }
}
