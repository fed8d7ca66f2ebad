/*
 * Snapshot of a fiscal storage's status: state bits, current document code, document-data and
 * session flags, warning flags, last document date, storage number and last document number. The
 * public constants name the values those byte fields may carry: STATE_ and FLAG_ values are single
 * bits that can appear together, while DOC_ values are codes for the current document. Fields are
 * filled one by one through setters, and nothing here checks that a stored value matches any
 * constant.
 */
package ru.torteza.hardware.device.print.kkm.tfa.answer;

import java.util.Date;

public class FSState {
    public static final int STATE_CONFIGURED = 0x01;
    public static final int STATE_FISCAL_MODE = 0x02;
    public static final int STATE_POST_FISCAL_MODE = 0x04;
    public static final int STATE_FD_TRANSFERR_END = 0x08;

    /**
     * DOC_NONE is zero, so it matches a currentDoc with no bits set; the values from 18 to 23 are
     * not single bits, so they can only be matched by equality.
     */
    public static final int DOC_NONE = 0;
    public static final int DOC_REG = 1;
    public static final int DOC_OPEN_SESSION = 2;
    public static final int DOC_CASH_CHECK = 4;
    public static final int DOC_CLOSE_SESSION = 8;
    public static final int DOC_CLOSE_FISCAL_MODE = 16;

    public static final int DOC_CHANGE_REG_KKT_PARAMS_FS = 18;
    public static final int DOC_CHANGE_REG_KKT_PARAMS = 19;
    public static final int DOC_CASH_CHECK_CORRECTION = 20;
    public static final int DOC_CURRENT_SETTLEMENT_STATUS = 23;

    /**
     * FLAG_OK is zero, meaning no warning bit is set; the other FLAG_ values are single bits that
     * may appear together in flags.
     */
    public static final int FLAG_OK = 0;
    public static final int FLAG_URGENT_REPLACE_CS = 0x01;
    public static final int FLAG_EXHAUSTION_CS_RESOURCE = 0x02;
    public static final int FLAG_MEMORY_OVERFLOW = 0x04;
    public static final int FLAG_OFD_RESPONSE_TIME_EXCEEDED = 0x08;
    public static final int FLAG_CRITICAL_ERROR = 0x80;

    /*
        Result.State uchar Состояние ФН
        Result.CurrentDocument unsigned char Код текущего документа
        Result.DocumentData bool Данные документа
        Result.SessionState bool Смена
        Result.FlagsWarning unsigned char Флаги предупреждения
        Result.Date date Дата последнего документа
        Result.ID string Номер ФН
        Result.Number uint32 Номер последнего ФД
     */
    private byte state;
    private byte currentDoc;
    private boolean sendDocData;
    private boolean openSession;
    /**
     * Bit 0x80 is the sign bit of a byte: with only FLAG_CRITICAL_ERROR set, getFlags returns
     * -128, so test it as (getFlags() & FLAG_CRITICAL_ERROR) != 0, since == against the int 0x80
     * is false.
     */
    private byte flags;
    private Date lastDocDate;
    private String fsNumber;
    /**
     * long keeps the uint32 document number non-negative across its full range.
     */
    private long lastFDNumber;

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public byte getCurrentDoc() {
        return currentDoc;
    }

    public void setCurrentDoc(byte currentDoc) {
        this.currentDoc = currentDoc;
    }

    public boolean isSendDocData() {
        return sendDocData;
    }

    public void setSendDocData(boolean sendDocData) {
        this.sendDocData = sendDocData;
    }

    public boolean isOpenSession() {
        return openSession;
    }

    public void setOpenSession(boolean openSession) {
        this.openSession = openSession;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public Date getLastDocDate() {
        return lastDocDate;
    }

    public void setLastDocDate(Date lastDocDate) {
        this.lastDocDate = lastDocDate;
    }

    public String getFsNumber() {
        return fsNumber;
    }

    public void setFsNumber(String fsNumber) {
        this.fsNumber = fsNumber;
    }

    public long getLastFDNumber() {
        return lastFDNumber;
    }

    public void setLastFDNumber(long lastFDNumber) {
        this.lastFDNumber = lastFDNumber;
    }

    @Override
    public String toString() {
        return "FSState{" +
                "state=" + state +
                ", currentDoc=" + currentDoc +
                ", sendDocData=" + sendDocData +
                ", openSession=" + openSession +
                ", flags=" + flags +
                ", lastDocDate=" + lastDocDate +
                ", fsNumber=" + fsNumber +
                ", lastFDNumber=" + lastFDNumber +
                '}';
    }
}
