/*
 * Mutable holder for the firmware string reported by a validator; the value given at construction
 * can be replaced later.
 */
package ru.torteza.hardware.device.cashin.validator;

/**
 * Данные от купюроприемника
 * */
public class ValidatorInfo {

    private String firmware;

    public ValidatorInfo(String firmware) {
        this.firmware = firmware;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }
}
