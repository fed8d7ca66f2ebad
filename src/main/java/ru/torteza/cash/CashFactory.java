/*
 * Picks the banknote and coin tables for a terminal currency code and caches one wrapper per code
 * string. getInstance looks up or builds a CashFactory whose constructor maps the code to a
 * concrete CashResource, and every getter then delegates to that resource. The two lookup methods
 * scan the delegated tables for a nominal; the coin lookup first scales the value by the
 * resource's coin factor.
 */
package ru.torteza.cash;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Фабрика ресурсов купюр. Ресурсы купюр зависят от валюты терминала.
 */
public class CashFactory implements CashResource {

    /**
     * The cache is keyed by the exact string passed in, so aliases such as RUB and RU each get
     * their own instance; all access goes through the synchronized getInstance.
     */
    private static Map<String, CashFactory> resources = new HashMap<String, CashFactory>();
    private CashResource resource;

    public CashFactory(String currency) {
        // Null is checked before any equals call and falls back to the RUB tables; matching is
        // case-sensitive, so a lowercase code reaches the exception at the end.
        if (currency == null || currency.equals("RUB")||currency.equals("RU")||currency.equals("RUR")) {
            resource = new CashResource_RUB();
        } else if (currency.equals("KZT")||currency.equals("KZ")) {
            resource = new CashResource_KZT();
        } else if (currency.equals("CNY")) {
            resource = new CashResource_CNY();
        } else if (currency.equals("UAH")) {
            resource = new CashResource_UAH();
        } else if (currency.equals("BGN")) {
            resource = new CashResource_BGN();
        } else if (currency.equals("COP")) {
            resource = new CashResource_COP();
        } else if (currency.equals("EUR")||currency.equals("EU")) {
            resource = new CashResource_EUR();
        } else if (currency.equals("EUR2")) {
            // EUR2 gets its own resource class, although that class still reports EUR as its
            // currency.
            resource = new CashResource_EUR2();
        } else if (currency.equals("MAD")||currency.equals("MA")) {
            resource = new CashResource_MAD();
        } else if (currency.equals("TJS")) {
            resource = new CashResource_TJS();
        } else if (currency.equals("MXP")||currency.equals("MX")||currency.equals("MXN")) {
            resource = new CashResource_MXP();
        } else if (currency.equals("PHP")||currency.equals("PH")) {
            resource = new CashResource_PHP();
        } else if (currency.equals("KGS")||currency.equals("KG")) {
            resource = new CashResource_KGS();
        } else if (currency.equals("TRY")||currency.equals("TR")) {
            resource = new CashResource_TRY();
        } else if (currency.equals("NPR")||currency.equals("NP")) {
            resource = new CashResource_NPR();
        } else if (currency.equals("RON")||currency.equals("RO")||currency.equals("ROM")) {
            resource = new CashResource_RON();
        } else if (currency.equals("AED")||currency.equals("AE")) {
            resource = new CashResource_AED();
        } else if (currency.equals("TMT")) {
            resource = new CashResource_TMT();
        } else if (currency.equals("NGN")) {
            resource = new CashResource_NGN();
        } else if (currency.equals("CRC")||currency.equals("CR")) {
            resource = new CashResource_CRC();
        } else if (currency.equals("AZN")||currency.equals("AZ")) {
            resource = new CashResource_AZN();
        } else {
            throw new IllegalArgumentException("Валюта " + currency + " не поддерживается");
        }
    }

//    Возвращает null для неподдерживаемой валюты
    public synchronized static CashFactory getInstance(String currency) {
        CashFactory instance = resources.get(currency);
        if (instance == null) {
            // A construction that throws is caught and not stored, so the method returns null and
            // every later call with the same unsupported code tries again.
            try {
                instance = new CashFactory(currency);
                resources.put(currency, instance);
            } catch (Exception e) {
//                Игнорируем все исключительные ситуации
            }
        }
        return instance;
    }

    /**
     * Returns null when the configured currency is unsupported, because it goes through
     * getInstance.
     */
    public static CashFactory getDefaultInstance() {
        return getInstance(SystemProp.getCurrency());
    }

    @Override
    public final CashUnit[] getCashUnits() {
        return resource.getCashUnits();
    }

    /** Эквивалентно для CashFactory.getCashUnits(Sum.equals(Sum)) */
    public final CashUnit getCashUnitByNominal(Sum nominal){
        // A linear scan that returns the first bill whose nominal matches by Sum.equals, or null
        // when none does.
        final CashUnit[] units =getCashUnits();
        for ( CashUnit cu : units ){
            if (cu.getNominal().equals(nominal)){
                return cu;
            }
        }
        return null;
    }

    /** Эквивалентно для CashFactory.getCoinUnits(Sum.equals(Sum)) */
    public final CashUnit getCoinUnitByNominal(Sum nominal){
        final CashUnit[] units =getCoinUnits();
        // BGN and CNY return null coin tables, so this guard makes the method return null for them
        // instead of failing; an empty table also ends in null.
        if(units != null){
            final int sf = resource.getCoinScaleFactor();
            // For KZT the factor is 100, so a received value of 0.5 becomes 50 and matches the
            // 50.0 coin entry; with a factor of 1 the value is compared as it is.
            if (sf!=1) {
                //Если необходимо скалировать
                nominal = nominal.mul(sf);//Сумма принятой монеты
            }
            for ( CashUnit cu : units ){
                if (cu.getNominal().equals(nominal)){
                    return cu;
                }
            }
        }
        return null;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        return resource.getCashBackCard();
    }

    @Override
    public final String getCurrency() {
        return resource.getCurrency();
    }

    @Override
    public CashUnit[] getCoinUnits() {
        return resource.getCoinUnits();
    }

    /**
     * Returns 1 for the factory itself rather than the wrapped resource's factor, which
     * getCoinUnitByNominal reads directly.
     */
    @Override
    public int getCoinScaleFactor() {
        return 1;
    }

}
