/*
 * Mutable holder for three numbers, a registration number, a fiscal document number and a fiscal
 * flag, each with a plain getter and setter and all printed by toString.
 */
package ru.torteza.hardware.device.print.kkm.tfa.answer;

public class CheckResult {
    //		RegistrationNumber uint32 Номер регистрации
//		DocumentNumberFD uint32 Номер ФД
//		FiscalFlag uint32 Фискальный признак документа
    private int number;
    /**
     * Declared long so a uint32 value from 0 to 4294967295 stays non-negative, as does fiscalFlag
     * below.
     */
    private long numberFD;
    private long fiscalFlag;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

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
        return "CheckResult{" +
                "number=" + number +
                ", numberFD=" + numberFD +
                ", fiscalFlag=" + fiscalFlag +
                '}';
    }
}
