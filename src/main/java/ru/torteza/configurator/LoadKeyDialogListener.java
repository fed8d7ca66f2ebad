/*
 * Declares a callback receiving an integer result and a message string.
 */
package ru.torteza.configurator;

public interface LoadKeyDialogListener {
    public void onAction(int result, String msg);
}
