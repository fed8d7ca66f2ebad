package ru.torteza.hardware.device.cashin.validator;

/**
 * Номинал из таблицы купюр, прочитанной из устройства: валюта и значение в целых единицах.
 */
public class Denomination {

    private final String currency;
    private final int value;

    public Denomination(String currency, int value) {
        this.currency = currency;
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
