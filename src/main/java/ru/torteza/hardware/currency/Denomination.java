/*
 * Adds a currency code to the hopper algorithm's denomination. The code takes part in equality,
 * hashing and the text form.
 */
package ru.torteza.hardware.currency;

/**
 * Купюра или монета валюты. Номинал в копейках (как Sum(int)): 10000 - купюра 100.00.
 */
public class Denomination extends ru.torteza.hardware.device.hopper.algorithm.Denomination {

    private final String currency;

    public Denomination(String currency, int type, int nominal) {
        super(type, nominal);
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when the parent reports equal and the currencies match.
        return super.equals(obj) && currency.equals(((Denomination) obj).currency);
    }

    @Override
    public int hashCode() {
        // Mixes the currency into the parent hash, so equal objects hash alike.
        return 41 * super.hashCode() + currency.hashCode();
    }

    @Override
    public String toString() {
        // Coins get a " coin" suffix and notes get none.
        return SumFormatter.asStr(this) + (getType() == TYPE_COIN ? " coin" : "");
    }
}
