/*
 * Turns a dispenser status code into readable text from the "messages" bundle.
 */
package ru.torteza.hardware.device.present.leader;

import java.util.ResourceBundle;

public class StatusMessages {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.present.leader.messages");

    public static String get(int state) {
        try {
            // Tries the hex key first, for example 0xCF gives "state.0xCF". If that is missing it
            // tries "state 207", and if that is also missing it returns that key itself.
            return bundle.getString(String.format("state.0x%02X", state));
        } catch (Throwable ex) {
            String key = "state " + state;
            return bundle.containsKey(key) ? bundle.getString(key) : key;
        }
    }
}
