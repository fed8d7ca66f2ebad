/*
 * Mutable holder for three numbers, a registration number, a fiscal document number and a fiscal
 * flag, each with a getter and setter, and toString printing all three.
 */
package ru.torteza.hardware.device.print.kkm.tfa.answer;

public class SessionResult {
    /*RegistrationNumber uint32 Номер регистрации*/
    private int number;
    /*DocumentNumberFD uint32 Номер ФД*/
    private long numberFD;
    /*FiscalFlag uint32 Фискальный признак документа*/
    private long fiscalFlag;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Returns the long as stored, which holds a uint32 value from 0 to 4294967295 without going
     * negative.
     */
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

    @Override
    public String toString() {
        return "SessionResult{" +
                "number=" + number +
                ", numberFD=" + numberFD +
                ", fiscalFlag=" + fiscalFlag +
                '}';
    }
}
