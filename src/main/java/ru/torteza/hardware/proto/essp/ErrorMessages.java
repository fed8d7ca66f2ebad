/*
 * Maps numeric device codes to readable text using two resource bundles in this package: one for
 * errors and rejects, one for unit types, payout and calibration causes. Error and reject codes
 * are looked up as two-digit uppercase hex, the others as plain decimal. A missing key gives a
 * fallback string rather than an exception.
 */
package ru.torteza.hardware.proto.essp;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ErrorMessages {

    public static String getRejectError(int error) {
        ResourceBundle bundle = ResourceBundle.getBundle(ErrorMessages.class.getPackage().getName() + ".errors");
        // For example, 10 becomes "0x0A", so the reject key is "validator.reject.0x0A"; values
        // above 0xFF print more digits, such as "0x100".
        String errCode = String.format("0x%02X", error);
        try {
            return bundle.getString("validator.reject." + errCode);
        } catch (Throwable ex) {
            return "Error " + errCode;
        }
    }

    public static String get(int error) {
        ResourceBundle bundle = ResourceBundle.getBundle(ErrorMessages.class.getPackage().getName() + ".errors");
        String errCode = String.format("0x%02X", error);
        try {
            return bundle.getString(errCode);
        } catch (Throwable ex) {
            return "Error " + errCode;
        }
    }

    public static String get(Result<?> result) {
        return get(result.getError());
    }



    public static void addLogEx(Result<?> result, Logger log) throws eSSPException {
        // Only a failed result throws, and its message is the same text that get(result) returns.
        if (!result.isOk()) {
            String msg = get(result.getError());
            log.error(msg);
            throw new eSSPException(msg);
        }
    }
    public static String getUnitName(int unitType) {
        ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.proto.essp.messages");
        try {
            // The key uses the decimal value, so unitType 3 looks up "type.3".
            return bundle.getString("type." + unitType);
        } catch (Throwable ex) {
            return "Unknown type: " + unitType;
        }
    }

    public static String getPayoutCause(int cause) {
        ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.proto.essp.messages");
        try {
            return bundle.getString("payout.cause." + cause);
        } catch (Throwable ex) {
            return "Unknown type: " + cause;
        }
    }

    public static String getCalibrationCause(int cause) {
        ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.proto.essp.messages");
        try {
            return bundle.getString("calibration." + cause);
        } catch (Throwable ex) {
            return "Unknown type: " + cause;
        }
    }
}
