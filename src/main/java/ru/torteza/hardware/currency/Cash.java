/*
 * Static lookups of note and coin denominations from a currency's CashFactory profile.
 * getDenomination finds the profile and picks its note or coin units by type. It returns a
 * Denomination when a unit's basic sum equals the nominal. An unknown currency throws
 * CashProfileException, and an unmatched nominal throws WrongNominalException.
 */
package ru.torteza.hardware.currency;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.unit.CashUnit;

/**
 * Номиналы валют по ресурсам купюр CashFactory.
 */
public class Cash {

    /**
     * The class has only static methods and no instances.
     */
    private Cash() {
    }

    /**
     * type 0 - купюра, 1 - монета; nominal в копейках.
     */
    public static Denomination getDenomination(String curr, int nominal, int type) throws WrongNominalException, CashProfileException {
        CashFactory cf = getProfile(curr);
        // Any type other than TYPE_NOTE selects the coin units.
        CashUnit[] units = type == Denomination.TYPE_NOTE ? cf.getCashUnits() : cf.getCoinUnits();
        if (units != null) {
            for (CashUnit cu : units) {
                if (cu.getNominal().getBasicSum() == nominal) {
                    // The stored currency is the profile's code, not the argument, so it agrees
                    // with correctCode.
                    return new Denomination(cf.getCurrency(), type, nominal);
                }
            }
        }
        throw new WrongNominalException("Unknown nominal " + nominal + " for currency: " + curr);
    }

    public static Denomination getBill(String curr, int nominal) throws WrongNominalException, CashProfileException {
        return getDenomination(curr, nominal, Denomination.TYPE_NOTE);
    }

    /**
     * Код валюты ресурса: RU, RUR -> RUB, KZ -> KZT ...
     */
    public static String correctCode(String curr) throws CashProfileException {
        // Throws CashProfileException for a code without a profile.
        return getProfile(curr).getCurrency();
    }

    private static CashFactory getProfile(String curr) throws CashProfileException {
        // A null code is refused without asking CashFactory.
        CashFactory cf = curr != null ? CashFactory.getInstance(curr) : null;
        if (cf == null) {
            throw new CashProfileException("Unknown currency: " + curr);
        }
        return cf;
    }
}
