/*
 * Builds command payloads for a device on a serial port and returns what the device answers. Each
 * method packs its arguments into a fixed-layout byte array and sends it through one Connector
 * bound to the same port. Most methods return the error field of the answer, which the caller must
 * check. Text is encoded in cp1251 and cut to the width each command expects by
 * StringUtils.getStringByLen. open and close simply open and close the shared port.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.StringUtils;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class Api {
    /**
     * cp1251 encodes every character as a single byte, so the arraycopy calls below can use the
     * string's character count as the byte count.
     */
    private static final String ENCODING = "cp1251";
    private final SerialPort port;
    private final Logger log = Logger.getLogger(Api.class);

    /**
     * Rejects a null port before anything else; the Connector is built on the same port, so both
     * send over one line.
     */
    public Api(SerialPort port) {
        if (port == null) {
            throw new NullPointerException("Port is null");
        }
        this.port = port;
        conn = new Connector(port);
    }
    private final Connector conn;

    public void open() throws IOException {
        port.open();
    }

    public void close() {
        port.close();
    }

    /**
     * Sends command 2 with a 16-byte payload: goodCode in bytes 0-7, qty in 8-11 and price in
     * 12-15. Negative values are refused before anything is sent.
     */
    public int addOperation(long goodCode, int qty, int price) throws IOException {
        if (goodCode < 0 || qty < 0 || price < 0) {
            throw new IllegalArgumentException("Params must be positive");
        }
        byte[] data = new byte[16];
        BU.sile8(data, 0, goodCode);
        BU.sile(data, 8, qty);
        BU.sile(data, 12, price);
        return conn.send(2, data).getError();
    }

    public int addRecepientData(int type, String data) throws IOException {
        // Payload is 64 bytes, with the type in byte 0 and the text from byte 1. It waits with a
        // timeout of 2000 instead of the connector default of 1000.
        byte[] rawData = new byte[64];
        rawData[0] = (byte) type;
        String n = StringUtils.getStringByLen(data, 63);
        System.arraycopy(n.getBytes(ENCODING), 0, rawData, 1, n.length());
        return conn.send(0x77, rawData, 2000).getError();
    }

    /**
     * @param goodCode    код услуги
     * @param price       цена в коп.
     * @param tax         ндс
     * @param bankCode    бик
     * @param bankMFO     мфо
     * @param bankName    наименование банка
     * @param recpCode    инн получателя
     * @param recpName    наименование получателя
     */
    public int addOperation(long goodCode, int price, int tax,
                            long bankCode, int bankMFO, String bankName, String recpCode, String recpName) throws IOException {
        if (goodCode < 0 || price < 0)
            throw new IllegalArgumentException("Params must be positive");
        // Only goodCode and price are range-checked. tax becomes byte 12, bankCode bytes 13-20 and
        // bankMFO bytes 21-24, before the name fields placed below.
        byte[] data = new byte[128];
        BU.sile8(data, 0, goodCode);
        BU.sile(data, 8, price);
        data[12] = BU.c(tax);
        BU.sile8(data, 13, bankCode);
        BU.sile(data, 21, bankMFO);
        String bankName48 = StringUtils.getStringByLen(bankName, 48);
        String recpCode10 = StringUtils.getStringByLen(recpCode, 10);
        String recpName45 = StringUtils.getStringByLen(recpName, 45);
        // Name fields run back to back after the 4-byte MFO: 25+48=73, 73+10=83, 83+45=128.
        System.arraycopy(bankName48.getBytes(ENCODING), 0, data, 25, bankName48.length());
        System.arraycopy(recpCode10.getBytes(ENCODING), 0, data, 73, recpCode10.length());
        System.arraycopy(recpName45.getBytes(ENCODING), 0, data, 83, recpName45.length());
        return conn.send(0x76, data, 2000).getError();
    }

    /**
     * @param goodCode    код услуги
     * @param qty         количество
     * @param price       цена в коп.
     * @param group       отдел
     * @param taxId       0 - ноль НДС, 1 - 20% ндс
     * @param unit        единица измерения, не длиннее 3х
     * @param name        наименование, не длиннее 70ти
     */
    public int addOperation(long goodCode, int qty, int price,
                            int group, int taxId, String unit, String name) throws IOException {
        if (goodCode < 0 || qty < 0 || price < 0)
            throw new IllegalArgumentException("Params must be positive");
        String u = StringUtils.getStringByLen(unit, 3);
        String n = StringUtils.getStringByLen(name, 70);
        // Payload layout: code 0-7, qty 8-11, price 12-15, group byte 16, taxId byte 17, unit
        // 18-20 and name 21-90, so 21+70 ends exactly at the array length of 91.
        byte[] data = new byte[91];
        BU.sile8(data, 0, goodCode);
        BU.sile(data, 8, qty);
        BU.sile(data, 12, price);
        data[16] = BU.c(group);
        data[17] = BU.c(taxId);
        System.arraycopy(u.getBytes(ENCODING), 0, data, 18, u.length());
        System.arraycopy(n.getBytes(ENCODING), 0, data, 21, n.length());
        return conn.send(0x03, data, 2000).getError();
    }

    /**
     * @param userId      должен быть в диапазоне 0..16
     * @param passwd      пароль
     */
    public int regUser(int userId, int passwd) throws IOException {
        // Accepts 0 through 16 inclusive. The id goes in byte 0 and the password in bytes 1-4.
        if (userId < 0 || userId > 16)
            throw new IllegalArgumentException("User id must be in range 0..16");
        byte[] data = new byte[5];
        data[0] = BU.c(userId);
        BU.sile(data, 1, passwd);
        return conn.send(0x17, data).getError();
    }

    public int openShift() throws IOException {
        return conn.send(18).getError();
    }

    /**
     * Sends command 99 and wraps the status field of the answer; the Connector records the same
     * value as its last status.
     */
    public Status getStatus() throws IOException {
        return new Status(conn.send(99).getStatus());
    }

    public void getBlockTime() throws IOException {
        conn.send(40);
    }

    /**
     * Reads a two-byte value from the start of the answer data of command 98.
     */
    public int getFreeZCnt() throws IOException {
        return BU.csle(conn.send(98).getData(), 0);
    }

    public int openDoc() throws IOException {
        return conn.send(0x0a).getError();
    }

    public int prgPtks(long num, int passw) throws IOException {
        // Payload of 13 bytes: a fixed 64 in byte 0, passw in bytes 1-4 and num in bytes 5-12.
        byte[] data = new byte[13];
        data[0] = 64;
        BU.sile(data, 1, passw);
        BU.sile8(data, 5, num);
        return conn.send(0x04, data).getError();
    }

    public int closeDoc() throws IOException {
        return conn.send(0x0c).getError();
    }

    public int getProcNumber() throws IOException {
        // Logs the answer data as text in the platform default charset, not cp1251, and returns
        // only the error code.
        Result res = conn.send(0xf8);
        log.info(new String(res.getData()));
        return res.getError();
    }

    public int printLine(String text) throws IOException {
        String s = StringUtils.getStringByLen(text, 64);
        // Prefixes the text with a zero byte, so a 10-character line becomes an 11-byte payload
        // for command 0x0b.
        byte[] data = new byte[1 + s.length()];
        data[0] = 0;
        System.arraycopy(s.getBytes(ENCODING), 0, data, 1, s.length());
        return conn.send(0x0b, data).getError();
    }

    /**
     * Unlike printLine, sends the text bytes as the whole payload with no prefix byte; widths 44
     * and 64 go to commands 0x0d and 0x2B.
     */
    public int printLine44(String text) throws IOException {
        String s = StringUtils.getStringByLen(text, 44);
        return conn.send(0x0d, s.getBytes(ENCODING)).getError();
    }

    public int printLine64(String text) throws IOException {
        String s = StringUtils.getStringByLen(text, 64);
        return conn.send(0x2B, s.getBytes(ENCODING)).getError();
    }

    public int openReceipt() throws IOException {
        return conn.send(0x08).getError();
    }

    public int closeReceipt() throws IOException {
        return conn.send(0x09).getError();
    }

    public int cancelReceipt() throws IOException {
        return conn.send(25).getError();
    }

    public int payment(PaymentTool paymentTool, int sum) throws IOException {
        // Byte 0 holds the payment tool's code and bytes 1-4 hold the sum; the sum is not
        // range-checked.
        byte[] data = new byte[5];
        data[0] = BU.c(paymentTool.getCode());
        BU.sile(data, 1, sum);
        return conn.send(15, data).getError();
    }

    public int beep(int freq, int durable) throws IOException {
        if (freq < 0 || durable < 0) {
            throw new IllegalArgumentException("Params must be positive");
        }
        // freq and durable each take two bytes, at offsets 0 and 2.
        byte[] data = new byte[4];
        BU.ssle(data, 0, freq);
        BU.ssle(data, 2, durable);
        return conn.send(0x02, data).getError();
    }

    public int printReport(ReportType reportType) throws IOException {
        // The report type code is the only payload byte.
        return conn.send(0x10, new byte[]{BU.c(reportType.getCode())}).getError();
    }

    /**
     * Gives the status from the latest answer that passed every Connector check, or null if there
     * has been none yet.
     */
    public Status getLastStatus() {
        return conn.getLastStatus();
    }
}
