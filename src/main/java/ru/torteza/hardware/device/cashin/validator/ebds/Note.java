package ru.torteza.hardware.device.cashin.validator.ebds;

/**
 * Описание купюры из расширенных данных EBDS: код валюты ISO, основание и порядок номинала
 * (номинал = основание * 10^порядок).
 */
public class Note {

    private final int index;
    private final String isoCode;
    private final int base;
    private final int exponent;

    public Note(int index, String isoCode, int base, int exponent) {
        this.index = index;
        this.isoCode = isoCode;
        this.base = base;
        this.exponent = exponent;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public int getBase() {
        return base;
    }

    public int getExponent() {
        return exponent;
    }

    @Override
    public String toString() {
        return "Note[index=" + index + ", " + isoCode + " " + base + "E" + exponent + "]";
    }
}
