/*
 * Pairs a Sum with a Locale and turns it into a currency string for display, using the JVM default
 * locale whenever no locale has been set.
 */
package ru.torteza.cash.currency;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

import ru.torteza.cash.Sum;

public class CurrencySum implements Serializable{
    private Sum sum;
    private Locale locale;

    public CurrencySum() {
    }

    public CurrencySum(Sum sum, Locale locale) {
        this.sum = sum;
        this.locale = locale;
    }    

    public Sum getSum() {
        return sum;
    }

    public void setSum(Sum sum) {
        this.sum = sum;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String toString() {
        Locale l= locale;
        if (l==null)
            l= Locale.getDefault();
        // Locales with Ukrainian language or Nepal country get a fixed suffix after the locale's
        // currency format; every other locale gets the plain currency format.
        if ("uk".equals(l.getLanguage()))
            return NumberFormat.getCurrencyInstance(l).format(getSum().getSum())+" грн.";
        if ("NP".equals(l.getCountry()))
            return NumberFormat.getCurrencyInstance(l).format(getSum().getSum())+" NRs";
        
        return NumberFormat.getCurrencyInstance(l).format(getSum().getSum());
    }
    
}
