/*
 * Reads modem settings from the "codes" resource bundle: USSD requests per operator, and
 * power-off, ICCID and flag settings per vendor. Each lookup builds a property key from its
 * arguments and tries the most specific key first. If a key is missing, the string methods fall
 * back to a generic key, then to null. The boolean methods return false instead. If the bundle
 * itself cannot be found, getBundle throws before any try block runs.
 */
package ru.torteza.hardware.device.modem.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ModemHelper {

    /**
     * Tries the vendor-specific key first. For operator 25 and vendor "Huawei" the keys are
     * "operator.25.huawei.ussd", then "operator.25.ussd". The vendor is only lower-cased, not
     * trimmed.
     */
    public static String getUssdRequest(int operator, String vendor) {
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");
        if (vendor != null) {
            try {
                return ussdBundle.getString("operator."+operator+"."+vendor.toLowerCase()+".ussd");
            } catch (MissingResourceException ignore) {}
        }
        // A null vendor comes straight here. If this generic key is also missing, the caller gets
        // null.
        try {
            return ussdBundle.getString("operator."+operator+".ussd");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same lookup order as getUssdRequest, with ".phone.ussd" keys.
     */
    public static String getUssdPhoneRequest(int operator, String vendor) {
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");
        if (vendor != null) {
            try {
                return ussdBundle.getString("operator."+operator+"."+vendor.toLowerCase()+".phone.ussd");
            } catch (MissingResourceException ignore) {}
        }
        try {
            return ussdBundle.getString("operator."+operator+".phone.ussd");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The vendor name is lower-cased, trimmed and has its spaces turned into underscores. For
     * example " ZTE Corp " gives "vendor.zte_corp.watchdog". A missing key falls back to
     * "vendor.unknown.watchdog", then to null.
     */
    public static String getPowerOffRequest(String vendor) {
        if (vendor == null)
            return null;
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");
        try {
            return ussdBundle.getString("vendor."+vendor.toLowerCase().trim().replace(" ","_")+".watchdog");
        } catch (Exception e) {
            try {
                return ussdBundle.getString("vendor.unknown.watchdog");
            } catch (Exception e1) {
                return null;
            }
        }
    }

    /**
     * Normalizes the vendor like getPowerOffRequest, reads the ".iccid" key and falls back to
     * "vendor.unknown.iccid".
     */
    public static String getIccidRequest(String vendor) {
        if (vendor == null)
            return null;
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");
        try {
            return ussdBundle.getString("vendor."+vendor.toLowerCase().trim().replace(" ","_")+".iccid");
        } catch (Exception e) {
            try {
                return ussdBundle.getString("vendor.unknown.iccid");
            } catch (Exception e1) {
                return null;
            }
        }
    }

    /**
     * Returns the regex paired with the ICCID request, with the same normalization and "unknown"
     * fallback.
     */
    public static String getIccidRegexResponse(String vendor) {
        if (vendor == null)
            return null;
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");
        try {
            return ussdBundle.getString("vendor."+vendor.toLowerCase().trim().replace(" ","_")+".iccid.regex");
        } catch (Exception e) {
            try {
                return ussdBundle.getString("vendor.unknown.iccid.regex");
            } catch (Exception e1) {
                return null;
            }
        }
    }



    /**
     * Unlike the watchdog and ICCID lookups, these flag keys only lower-case the vendor, so a name
     * with spaces keeps them. There is no "unknown" fallback here.
     */
    public static boolean isPDURequire(String vendor) {
        if (vendor == null)
            return false;
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");
        try {
            // Boolean.parseBoolean is true only for "true", in any case. Any other value, or a
            // missing key, gives false.
            return Boolean.parseBoolean(ussdBundle.getString("vendor."+vendor.toLowerCase()+".ussd.pdu-require"));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isUssdRequeryForSearch(String vendor) {
        if (vendor == null)
            return false;
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");
        try {
            return Boolean.parseBoolean(ussdBundle.getString("vendor."+vendor.toLowerCase()+".search.ussd-require"));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isUssdCheckNeeded(String vendor) {
        if (vendor == null)
            return false;
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");
        try {
            return Boolean.parseBoolean(ussdBundle.getString("vendor."+vendor.toLowerCase()+".search.ussd"));
        } catch (Exception e) {
            return false;
        }
    }
}
