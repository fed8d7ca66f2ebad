/*
 * Mutable holder for a report result: the fiscal document number and fiscal flag, plus a count of
 * unconfirmed documents and the date of the first of them.
 */
package ru.torteza.hardware.device.print.kkm.tfa.answer;

import java.util.Date;

public class TfaReportResult {

    private long numberFD;
    private long fiscalFlag;
    private long unconfirmedDocCount;
    /**
     * Starts as null and stays so unless set; the Date is stored by reference, not copied.
     */
    private Date firstUnconfirmedDocDate;

    public long getNumberFD() {
        return numberFD;
    }

    public void setNumberFD(long numberFD) {
        this.numberFD = numberFD;
    }

    public long getFiscalFlag() {
        return fiscalFlag;
    }

    public void setFiscalFlag(long fiscalFlag) {
        this.fiscalFlag = fiscalFlag;
    }

    public long getUnconfirmedDocCount() {
        return unconfirmedDocCount;
    }

    public void setUnconfirmedDocCount(long unconfirmedDocCount) {
        this.unconfirmedDocCount = unconfirmedDocCount;
    }

    public Date getFirstUnconfirmedDocDate() {
        return firstUnconfirmedDocDate;
    }

    public void setFirstUnconfirmedDocDate(Date firstUnconfirmedDocDate) {
        this.firstUnconfirmedDocDate = firstUnconfirmedDocDate;
    }

    @Override
    public String toString() {
        // The label reads ReportResult, not the class name TfaReportResult, so search output for
        // that text.
        return "ReportResult{" +
                "numberFD=" + numberFD +
                ", fiscalFlag=" + fiscalFlag +
                ", unconfirmedDocCount=" + unconfirmedDocCount +
                ", firstUnconfirmedDocDate=" + firstUnconfirmedDocDate +
                '}';
    }
}
