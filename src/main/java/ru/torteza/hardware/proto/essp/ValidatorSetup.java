/*
 * Mutable holder for a validator's setup: unit type, firmware string, main country code, banknote
 * list, an int array named secures, muliplier and protocol number. It does no checking or copying.
 * The constructor and setters store values as given, and the array getters return those same
 * arrays, so changes made through either are shared.
 */
package ru.torteza.hardware.proto.essp;

import java.util.Arrays;

public class ValidatorSetup {

    private int unitType;
    private String firmvare;
    private String mainCountryCode;
    private Banknote[] banknotes;
    private int[] secures;
    private int muliplier;
    private int proto;

    /**
     * Leaves the numbers at 0 and the strings and arrays null until setters fill them.
     */
    public ValidatorSetup() {
    }

    public ValidatorSetup(int unitType, String firmvare, String mainCountryCode, Banknote[] banknotes, int[] secures, int muliplier, int proto) {
        this.unitType = unitType;
        this.firmvare = firmvare;
        this.mainCountryCode = mainCountryCode;
        this.banknotes = banknotes;
        this.secures = secures;
        this.muliplier = muliplier;
        this.proto = proto;
    }

    public int getUnitType() {
        return unitType;
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    public String getFirmvare() {
        return firmvare;
    }

    public void setFirmvare(String firmvare) {
        this.firmvare = firmvare;
    }

    public String getMainCountryCode() {
        return mainCountryCode;
    }

    public void setMainCountryCode(String mainCountryCode) {
        this.mainCountryCode = mainCountryCode;
    }

    public Banknote[] getBanknotes() {
        return banknotes;
    }

    public void setBanknotes(Banknote[] banknotes) {
        this.banknotes = banknotes;
    }

    public int getMuliplier() {
        return muliplier;
    }

    public void setMuliplier(int muliplier) {
        this.muliplier = muliplier;
    }

    public int[] getSecures() {
        return secures;
    }

    public void setSecures(int[] secures) {
        this.secures = secures;
    }

    public int getProto() {
        return proto;
    }

    public void setProto(int proto) {
        this.proto = proto;
    }

    @Override
    public String toString() {
        // Prints the arrays element by element with Arrays.toString, which prints null for an
        // unset array.
        return "ValidatoSetup"
                + "{unitType="
                + unitType + ", firmvare=" + firmvare + ", mainCountryCode="
                + mainCountryCode + ", banknotes=" + Arrays.toString(banknotes) + ", secures=" + Arrays.toString(secures) + ", muliplier=" + muliplier + ", proto=" + proto + '}';
    }
}
