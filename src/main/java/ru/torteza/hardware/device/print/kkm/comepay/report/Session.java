package ru.torteza.hardware.device.print.kkm.comepay.report;

import java.util.Arrays;
import java.util.Date;

import ru.torteza.hardware.device.print.kkm.comepay.ComepayUtil;

/**
 * <div>Описание структуры записи в ФП об открытой/закрытой смене</div>
 */
public class Session {
    private Date opened;
    private Date closed;
    private Date writeDate;
    private SessionReg reg;
    private SumTax docSum;
    /**
     * docOpened, status and recovered keep the raw signed byte, so values above 127 read as
     * negative.
     */
    private byte docOpened;
    private byte status;
    private PayInOut payInOut;
    private long[][] payments;
    private long[] discounts;
    private long reward;
    private int annulCount;
    private byte recovered;
    private long billSumm;

    /**
     * Десериализация смены в объект.
     *
     * @param src массив данных.
     * @return объект смены.
     * @throws Exception неверная длина массива, несоответствие версии записи, неверная контрольная сумма, ошибка разбора массива.
     */
    public static Session parse(byte[] src) throws Exception {
        // All multi-byte numbers are little-endian. The layout is: bytes 0–1 not read, 2 version,
        // 3–9 opened, 10–16 closed, 17–20 write date, 21–198 registers, 199–238 document sum, 239
        // document, 240 status, 241–268 pay in/out, 269–396 payments, 397–412 discounts, 413–420
        // reward, 421–422 annul count, 423 recovered, 424–427 bill sum, 428–429 CRC.
        if (src==null) throw new NullPointerException("Session bytes");
        if (src.length!=430) throw new IllegalArgumentException("Session bytes len="+src.length+". Must be 430.");
        if (src[2]!=1) throw new IllegalArgumentException("Session version="+src[2]+". Must be 1.");

        // The CRC sits in the last two bytes and covers the 428 bytes before them. It is checked
        // before any field is parsed.
        if (ComepayUtil.parseShort(src, src.length-2)!=findCrc(src, src.length-2))
            throw new IllegalArgumentException("CRC not corect");

        Session s=new Session();
        s.setOpened(ComepayUtil.parseDateTime(src, 3));
        s.setClosed(ComepayUtil.parseDateTime(src, 10));
        s.setWriteDate(ComepayUtil.parseDate(src, 17));
        s.setReg(SessionReg.parse(src, 21));
        s.setDocSum(SumTax.parse(src, 199));

        // document opened
        s.setDocOpened(src[239]);
        // session state
        s.setStatus(src[240]);
        // PayInOut starts at 241. The payments that follow begin 28 bytes later, at 269.
        s.setPayInOut(PayInOut.parse(src, 241));

        long[][] payments=new long[4][4];
        // Sixteen 8-byte values are stored row by row. For example, i=6 lands in payments[1][2],
        // read from offset 269+6*8=317.
        for(int i=0;i<16;i++){
            payments[i/4][i%4]=ComepayUtil.parseLong(src, 269+i*8, 8);
        }
        s.setPayments(payments);

        long[] discounts=new long[2];
        for(int i=0;i<2;i++){
            // Two 8-byte values are read, at 397 and 405.
            discounts[i]=ComepayUtil.parseLong(src, 397+i*8, 8);
        }
        s.setDiscounts(discounts);

        s.setReward(ComepayUtil.parseLong(src, 413, 8));
        s.setAnnulCount(ComepayUtil.parseShort(src, 421));
        s.setRecovered(src[423]);
        // This sum takes only four bytes, unlike the 8-byte sums above. It ends at 427, right
        // before the CRC.
        s.setBillSumm(ComepayUtil.parseLong(src, 424));

        return s;
    }

    /**
     * Вернуть дату и время открытия смены.
     *
     * @return дата и время открытия смены.
     */
    public Date getOpened() {
        return opened;
    }

    /**
     * Установить дату и время открытия смены.
     *
     * @param opened дата и время открытия смены
     */
    public void setOpened(Date opened) {
        this.opened=opened;
    }

    /**
     * Вернуть дату и время закрытия смены.
     *
     * @return дата и время закрытия смены.
     */
    public Date getClosed() {
        return closed;
    }

    /**
     * Установить дату и время закрытия смены.
     *
     * @param closed дата и время закрытия смены.
     */
    public void setClosed(Date closed) {
        this.closed=closed;
    }

    /**
     * Вернуть дату записи смены.
     *
     * @return дата записи смены
     */
    public Date getWriteDate() {
        return writeDate;
    }

    /**
     * Установить дату записи смены.
     *
     * @param writeDate дата записи смены.
     */
    public void setWriteDate(Date writeDate) {
        this.writeDate=writeDate;
    }

    /**
     * Вернуть запись регистров смены.
     *
     * @return запись регистров смены.
     */
    public SessionReg getReg() {
        return reg;
    }

    /**
     * Установить запись регистров смены.
     *
     * @param reg запись регистров смены.
     */
    public void setReg(SessionReg reg) {
        this.reg=reg;
    }

    /**
     * Вернуть сумму по последнему чеку.
     *
     * @return сумма по последнему чеку.
     */
    public SumTax getDocSum() {
        return docSum;
    }

    /**
     * Установить сумму по последнему чеку.
     *
     * @param docSum сумма по последнему чеку.
     */
    public void setDocSum(SumTax docSum) {
        this.docSum=docSum;
    }

    /**
     * вернуть номер последнего завершенного документ
     *
     * @return номер последнего завершенного документа
     */
    public byte getDocOpened() {
        return docOpened;
    }

    /**
     * Установить номер последнего завершенного документа
     *
     * @param docOpened номер последнего завершенного документа
     */
    public void setDocOpened(byte docOpened) {
        this.docOpened=docOpened;
    }

    /**
     * Вернуть статус смены *.
     *
     * @return статус смены.
     */
    public byte getStatus() {
        return status;
    }

    /**
     * Установить статус смены.
     *
     * @param status статус смены.
     */
    public void setStatus(byte status) {
        this.status=status;
    }

    /**
     * Вернуть сумму по чекам внесения / выемки *.
     *
     * @return сумма по чекам внесения / выемки.
     */
    public PayInOut getPayInOut() {
        return payInOut;
    }

    /**
     * Установить сумму по чекам внесения / выемки.
     *
     * @param payInOut сумма по чекам внесения / выемки.
     */
    public void setPayInOut(PayInOut payInOut) {
        this.payInOut=payInOut;
    }

    /**
     * Вернуть итоги продаж при различных формах оплаты. Первый индекс — номер суммового регистра в записи сессии,
     * второй — номер типа оплаты. Номер типа оплаты в сессии определяется производителем кассового аппарата.
     *
     * @return массив итогов продаж.
     */
    public long[][] getPayments() {
        return payments;
    }

    /**
     * Установить итоги продаж при различных формах оплаты. Первый индекс — номер суммового регистра в записи сессии,
     * второй — номер типа оплаты. Номер типа оплаты в сессии определяется производителем кассового аппарата.
     *
     * @param payments итоги продаж.
     */
    public void setPayments(long[][] payments) {
        this.payments=payments;
    }

    /**
     * Вернуть массив скидок и наценок.
     *
     * @return массив скидок и наценок.
     */
    public long[] getDiscounts() {
        return discounts;
    }

    /**
     * Установить массив скидок и наценок.
     *
     * @param discounts массив скидок и наценок.
     */
    public void setDiscounts(long[] discounts) {
        this.discounts=discounts;
    }

    /**
     * Вернуть сумму возврата участникам НПП.
     *
     * @return сумма возврата
     */
    public long getReward() {
        return reward;
    }

    /**
     * Установить сумму возврата участникам НПП.
     *
     * @param reward сумма возврата.
     */
    public void setReward(long reward) {
        this.reward=reward;
    }

    /**
     * Вернуть количество оформленных чеков аннулирования.
     *
     * @return количество оформленных чеков аннулирования.
     */
    public int getAnnulCount() {
        return annulCount;
    }

    /**
     * Установить количество оформленных чеков аннулирования.
     *
     * @param annulCount количество оформленных чеков аннулирования.
     */
    public void setAnnulCount(int annulCount) {
        this.annulCount=annulCount;
    }

    /**
     * Вернуть флаг, означающий, была ли смена восстановлена по ногтровой копии.
     *
     * @return true - смена была восстановлена по ногтровой копии.
     */
    public byte getRecovered() {
        return recovered;
    }

    /**
     * Установить флаг, означающий, была ли смена восстановлена по ногтровой копии.
     *
     * @param recovered true - смена была восстановлена по ногтровой копии.
     */
    public void setRecovered(byte recovered) {
        this.recovered=recovered;
    }

    /**
     * Вернуть сумму по чекам коррекции.
     *
     * @return сумма по чекам коррекции.
     */
    public long getBillSumm() {
        return billSumm;
    }

    /**
     * Установить сумму по чекам коррекции.
     *
     * @param billSumm сумма по чекам коррекции.
     */
    public void setBillSumm(long billSumm) {
        this.billSumm=billSumm;
    }

    /**
     * This is a 16-bit running value starting at 0. Each step shifts left, feeding in 1 when the
     * top bit was clear and 0 when it was set (the mask drops the old top bit), then XORs the
     * unsigned byte. Example: bytes 05 00 give 0→1→4, then 4→9→9.
     */
    private static int findCrc(byte[] src, int size) {
        int cs=0;

        for(int i=0;i<size;i++){
            if ((cs & 0x8000)!=0) {
                cs<<=1;
            } else {
                cs=cs<<1 | 1;
            }
            cs&=0xFFFF;
            cs^=src[i]&0xFF;
        }
        return cs;
    }

    @Override
    public String toString() {
        // This reads four rows of payments, so it needs payments to be set, as parse does.
        return "Session{" +
                "\n opened="+opened+
                ",\n closed="+closed+
                ",\n writeDate="+writeDate+
                ",\n reg="+reg+
                ",\n docSum="+docSum+
                ",\n docOpened="+docOpened+
                ",\n status="+status+
                ",\n payInOut="+payInOut+
                ",\n payments="+ Arrays.toString(payments[0])+", "
                +Arrays.toString(payments[1])+", "
                +Arrays.toString(payments[2])+", "
                +Arrays.toString(payments[3])+
                ",\n discounts="+ Arrays.toString(discounts)+
                ",\n reward="+reward+
                ",\n annulCount="+annulCount+
                ",\n recovered="+recovered+
                ",\n billSumm="+billSumm+
                '}';
    }
}
