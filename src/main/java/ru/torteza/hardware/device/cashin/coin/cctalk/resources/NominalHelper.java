/*
 * Looks up coin nominals by code in a resource bundle chosen by model and firmware; if the bundle
 * fails to load or the code is absent, getNominal returns null.
 */
package ru.torteza.hardware.device.cashin.coin.cctalk.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class NominalHelper {

    private ResourceBundle bundle;

    public NominalHelper(String model, String firmware) {       
        try {
            // Spaces become underscores, so model "A B" with firmware "1" loads the bundle ending
            // in coin_A_B_1.
            bundle = ResourceBundle.getBundle(("ru.torteza.hardware.device.cashin.coin.cctalk.resources.coin_"+ model + "_" + firmware).replace(" ", "_"));
        } catch (Exception e) {
            Logger.getLogger("coin").debug(e);
        }
    }

    public String getNominal(String code) {
        if(bundle != null) {
            try {
                return bundle.getString(code);
            } catch (MissingResourceException e) {
                return null;
            }
        }

        return null;
    }
}
