/*
 * Holds one snapshot of device status: a mode value, a fiscal-storage flag word, a life-state
 * value, a printer-state byte and an end date. Each field is filled by its own setter, with no
 * checks between them. The constants name expected values for those fields. equals compares four
 * of the fields, and toString prints the flag word in hex.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.util.Date;

public class ShortStatus{
    public static final int START_STATE = 0;
    public static final int SESSION_OPENED_STATE = 2;
    public static final int SESSION_TOO_LONG_STATE = 3;
    public static final int SESSION_CLOSED_STATE = 4;
    public static final int WAIT_DATE_CONFIRM_STATE = 6;
    public static final int SALE_OPEN_DOC_STATE = 8;
    public static final int PURCHASE_OPEN_DOC_STATE = 24;
    public static final int CANCEL_SALE_OPEN_DOC_STATE = 40;
    public static final int CANCEL_PURCHASE_OPEN_DOC_STATE = 24;
    
    /**
     * Each life-state value adds one more low bit to the one before it: 0, 1, 3 (0b11), 7 (0b111),
     * 15 (0b1111).
     */
    public static final int CONFIGURING_FN_STATE = 0;
    public static final int FISCALISATION_READY_FN_STATE = 1;
    public static final int FISCAL_FN_STATE = 3;
    public static final int POSTFISCAL_FN_STATE = 7;
    public static final int READ_DATA_FN_STATE = 15;
    
    public static final int PRINTER_OFFLINE = 0;
    public static final int PRINTER_PAPER_END = 1;
    public static final int PRINTER_PAPER_NEAR_END = 2;
    public static final int PRINTER_COVER_OPENED = 3;
    public static final int PRINTER_RECOVERABLE_ERROR = 4;
    public static final int PRINTER_ERROR = 5;
    public static final int PRINTER_WRONG_ANSWER = 5;
    
    private int fnflags;
    private int state;
    private int fnLifeState;
    /**
     * A Java byte is signed, so a value with bit 7 set prints as a negative number in toString.
     */
    private byte printerState;
    private Date fnEndDate;
    
    public Date getFnEndDate() {
        return fnEndDate;
    }
    
    /**
     * The Date constructor counts year from 1900 and month from 0, and the values are passed
     * unchanged, so callers must already supply them in that form.
     */
    public void setFnEndDate(int day, int month, int year) {
        this.fnEndDate = new Date(year, month, day);
    }
    
    public byte getPrinterState() {
        return printerState;
    }
    
    public void setPrinterState(byte printerState) {
        this.printerState = printerState;
    }
    
    public int getFnFlags() {
        return fnflags;
    }
    
    public void setFnFlags( int flags ) {
        this.fnflags = flags;
    }
    
    public int getState() {
        return state;
    }
    
    public void setState( int state ) {
        this.state = state;
    }
    
    public int getFnLifeState() {
        return fnLifeState;
    }
    
    public void setFnLifeState( int lifeState ) {
        this.fnLifeState = lifeState;
    }
    
    /**
     * fnEndDate is left out, so two statuses that differ only in end date are equal.
     */
    @Override
    public boolean equals(Object obj){
        if(obj instanceof  ShortStatus){
            ShortStatus s = (ShortStatus)obj;
            return fnflags == s.fnflags && state == s.state && fnLifeState == s.fnLifeState && printerState == s.printerState;
        }
        return false;
    }
    
    @Override
    public String toString() {
        // Flags use at least two hex digits, e.g. 10 prints as 0x0a; values above 255 print more
        // digits.
        return "Status[flags=" + String.format("0x%02x",fnflags) + ",mode=" + state + ",fnLifeState=" + fnLifeState + ",PrinterState=" + printerState+ "]";
    }
}
