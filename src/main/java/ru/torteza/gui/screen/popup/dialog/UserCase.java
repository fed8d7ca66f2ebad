package ru.torteza.gui.screen.popup.dialog;

/**
 * How a dialog was closed.
 */
public enum UserCase {
    Ok,
    Cancel,
    Timeout
}
