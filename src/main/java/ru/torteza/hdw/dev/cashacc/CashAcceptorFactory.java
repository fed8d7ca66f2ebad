/*
 * Builds bill and coin acceptor drivers by reflection from a type name, reads a bill acceptor's
 * descriptor from a per-type params.properties resource, and provides a stub payout profile. The
 * type is lowercased to choose a package, under bvr for bills and under cvr for coins, while each
 * driver constructor receives the type exactly as passed. Every kind of reflective failure comes
 * back as CreatingException. A type that has no resource gets a descriptor with features 0.
 */
package ru.torteza.hdw.dev.cashacc;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public class CashAcceptorFactory {

    /**
     * These type names are already lowercase, so for each of them the package segment built by the
     * factory methods equals the constant itself.
     */
    public static final String CCNET = "ccnet";
    public static final String EBDS = "ebds";
    public static final String ID003 = "id003";
    public static final String CCTALK = "cctalk";
    public static final String ITL = "itl";
    public static final String SSP = "ssp";
    public static final String SMARTPAYOUT = "smpt";

    /**
     * Selects ru.torteza.hardware.bvr.<type>.driver.Driver with a public (String, SerialPort,
     * BvrOptions, String, Logger) constructor. The currency is passed through unchecked and may be
     * null.
     */
    public static CashAcceptorDriver createBillDriver(String type, SerialPort port, BvrOptions options, String currency, Logger log) throws CreatingException {
        if (type == null) {
            throw new CreatingException("Type is not set");
        }
        // Bill drivers need a port and options before any reflection takes place; the currency is
        // not checked.
        if (port == null) {
            throw new CreatingException("Port is not set");
        }
        if (options == null) {
            throw new CreatingException("BvrOptions is not set");
        }

        // For example, type "CCNET" loads ru.torteza.hardware.bvr.ccnet.driver.Driver and passes
        // "CCNET" to its constructor.
        String pkg = "ru.torteza.hardware.bvr." + type.toLowerCase() + ".driver.Driver";
        try {
            Class<?> cl = Class.forName(pkg);
            CashAcceptorDriver cr = (CashAcceptorDriver) cl.getConstructor(String.class, SerialPort.class, BvrOptions.class, String.class, Logger.class).
                    newInstance(type, port, options, currency, log);
            return cr;
        } catch (ClassNotFoundException ex) {
            throw new CreatingException(ex);
        } catch (Throwable ex) {
            throw new CreatingException(ex);
        }
    }

    public static CashAcceptorDescriptor createBillAcceptorDescriptor(String type) throws CreatingException {
        if (type == null) {
            // A null type is reported as NullPointerException here, unlike the driver factories,
            // which throw CreatingException.
            throw new NullPointerException("Type is not set");
        }
        InputStream is = null;
        try {
            is = CashAcceptorDescriptor.class.getResourceAsStream("/ru/torteza/hardware/bvr/" + type.toLowerCase() + "/params.properties");
            if (is != null) {
                Properties prop = new Properties();
                prop.load(is);
                String features = prop.getProperty("features");
                if (features == null) {
                    throw new CreatingException("Param 'features' is not found");
                }
                // Only decimal digits are accepted, so "8" passes while "-8" and "0x8" are
                // rejected.
                if (!features.matches("\\d+")) {
                    throw new CreatingException("Param 'features' must be number");
                }

                return new CashAcceptorDescriptor(Integer.parseInt(features));
            } else {
                // A missing resource is treated as a type with no features, not as an error.
                return new CashAcceptorDescriptor(0);
            }
        } catch (IOException ex) {
            throw new CreatingException(ex);
        } finally {
            if (is != null) {
                try {
                    // A failure while closing is swallowed so that it does not replace the result
                    // or the exception already thrown.
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
    }


    public static PayoutProfile getProfileStub() {
        // Uses "stub" for both name fields together with a new empty map, so each call returns a
        // separate profile.
        return new PayoutProfile("stub", "stub", new HashMap<>());
    }

    /**
     * Coin drivers take no options and are loaded from the cvr package through a (String,
     * SerialPort, String, Logger) constructor.
     */
    public static CashAcceptorDriver createCoinDriver(String type, SerialPort port, String currency, Logger log) throws CreatingException {
        if (type == null) {
            throw new CreatingException("Type is not set");
        }
        if (port == null) {
            throw new CreatingException("Port is not set");
        }

        // For example, type "ccTalk" loads ru.torteza.hardware.cvr.cctalk.driver.Driver.
        String pkg = "ru.torteza.hardware.cvr." + type.toLowerCase() + ".driver.Driver";
        try {
            Class<?> cl = Class.forName(pkg);
            CashAcceptorDriver cr = (CashAcceptorDriver) cl.getConstructor(String.class, SerialPort.class, String.class, Logger.class).
                    newInstance(type, port, currency, log);
            return cr;
        } catch (ClassNotFoundException ex) {
            throw new CreatingException(ex);
        } catch (Throwable ex) {
            throw new CreatingException(ex);
        }
    }

}
