/*
 * Mutable holder for an operator confirmation: when it was confirmed, the operator's fiscal flag
 * as raw bytes, and the fiscal document number.
 */
package ru.torteza.hardware.device.print.kkm.tfa.answer;

import java.util.Arrays;
import java.util.Date;

public class OFDConfirmResult {
    /*
    Результат
        ConfirmDate datetime Дата подтверждения оператора
        FiscalFlagOFD string[10] Фискальный признак подтверждения оператора
        DocumentNumberFD uint32 Номер ФД
     */
    private Date confirmDate;
    /**
     * Kept as bytes, not decoded; the field comment gives it as string[10], but nothing here
     * checks the length, and toString prints the bytes as signed decimals via Arrays.toString.
     */
    private byte[] fiscalFlagOFD;
    private long numberFD;

    public Date getConfirmDate() {
        return confirmDate;
    }

    public void setConfirmDate(Date confirmDate) {
        this.confirmDate = confirmDate;
    }

    public byte[] getFiscalFlagOFD() {
        return fiscalFlagOFD;
    }

    public void setFiscalFlagOFD(byte[] fiscalFlagOFD) {
        this.fiscalFlagOFD = fiscalFlagOFD;
    }

    public long getNumberFD() {
        return numberFD;
    }

    public void setNumberFD(long numberFD) {
        this.numberFD = numberFD;
    }

    @Override
    public String toString() {
        return "OFDConfirmResult{" +
                "confirmDate=" + confirmDate +
                ", fiscalFlagOFD=" + Arrays.toString(fiscalFlagOFD) +
                ", numberFD=" + numberFD +
                '}';
    }
}
