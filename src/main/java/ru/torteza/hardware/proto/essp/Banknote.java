package ru.torteza.hardware.proto.essp;

/**
 * A note or coin value of a channel together with its 3-letter country code (empty when the
 * device does not report one).
 */
public class Banknote {

    private int nominal;
    private String country;

    public Banknote(int nominal, String country) {
        this.nominal = nominal;
        this.country = country;
    }

    public int getNominal() {
        return nominal;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public String toString() {
        return "Banknote{" + "nominal=" + nominal + ", country=" + country + '}';
    }
}
