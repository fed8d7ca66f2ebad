/*
 * Looks up exchange rates in the ReferenceManager reference data and uses them to convert a Sum
 * into a provider's currency, returned as a CurrencySum with a matching locale. getCross first
 * gets the service rate from getRate, then looks for a provider rate for the base currency and
 * builds the result locale with getCurrencyLocale. Both lookups use the same order: rates tied to
 * the given service id come before general ones, and later array entries win.
 */
package ru.torteza.cash.currency;

import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.cash.Sum;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.currency.CurrencyRate;
import ru.torteza.reference.currency.ProviderCurrencyRate;

public class CurrencyUtil {

    private static ResourceBundle currencyLocaleBundle= ResourceBundle.getBundle("ru.torteza.cash.currency.locales");

    /**
     * A null currency always gives 1. Otherwise the array is scanned from the end, first for an
     * entry with this service id, then for one with no service id, and only entries whose start
     * time is strictly before now count. The result is rate over nominal, e.g. rate 30 with
     * nominal 10 gives 3. Null means no rates, no match, or a ReferenceException.
     */
    public static Double getRate(String currency, int sid){
        if (currency==null)
            return 1d;
        try {
            CurrencyRate[] rates= ReferenceManager.getInstance().getCurrencyRates();
            if (rates==null || rates.length==0)
                return null;
            Date now= new Date();            
            for (int i = rates.length - 1; i >= 0; i--) {
                CurrencyRate cr= rates[i];                
                if (cr.getCurrency().equals(currency) && cr.getFrom().before(now) && cr.getServiceId()!=null && cr.getServiceId().shortValue()==sid)
                    return cr.getRate()/cr.getNominal();
            }
            for (int i = rates.length - 1; i >= 0; i--) {
                CurrencyRate cr= rates[i];
                if (cr.getCurrency().equals(currency) && cr.getServiceId()==null && cr.getFrom().before(now))
                    return cr.getRate()/cr.getNominal(); 
            }
            return null;
        } catch (ReferenceException ex) {            
            return null;
        }
    }

    /**
     * Returns null when getRate finds nothing. Because getRate returns 1 for a null currency, the
     * base-currency fallback (system property, then "RUB") runs only after that step. The amount
     * goes through Sum.div with the service rate, then with the provider rate over its nominal.
     * The result locale comes from the provider's target currency.
     */
    public static CurrencySum getCross(String currency, int sid, Sum out){
        Double rate= getRate(currency, sid);
        if (rate==null)
            return null;

        if (currency==null)
            currency= SystemProp.getCurrency();
        if (currency==null)
            currency="RUB";
        
        try {
            ProviderCurrencyRate[] rates= ReferenceManager.getInstance().getProviderCurrencyRates();
            if (rates==null || rates.length==0)
                return null;
            Date now= new Date();
            for (int i = rates.length - 1; i >= 0; i--) {
                ProviderCurrencyRate cr= rates[i];
                if (cr.getBaseCurrency().equals(currency) && cr.getFrom().before(now) && cr.getServiceId()!=null && cr.getServiceId().shortValue()==sid)
                    return new CurrencySum(out.div(rate).div(cr.getRate()/cr.getNominal()), getCurrencyLocale(cr.getCurrency()) );
            }
            for (int i = rates.length - 1; i >= 0; i--) {
                ProviderCurrencyRate cr= rates[i];
                if (cr.getBaseCurrency().equals(currency) && cr.getServiceId()==null && cr.getFrom().before(now) )
                    return new CurrencySum(out.div(rate).div(cr.getRate()/cr.getNominal()), getCurrencyLocale(cr.getCurrency()) );
            }
            return null;
        } catch (ReferenceException ex) {
            return null;
        }        
    }

    public static Locale getCurrencyLocale(String currency){
        try {
            String locale= currencyLocaleBundle.getString(currency);
            // Characters 0-1 of the bundle value become the language and 3-4 the country, so a
            // value such as "en_US" gives language en and country US. A missing key, a null
            // currency or a shorter value lands in the catch and yields null.
            return new Locale(locale.substring(0, 2), locale.substring(3, 5));
        } catch (Exception ex) {
            return null;
        }
    }
    
}
