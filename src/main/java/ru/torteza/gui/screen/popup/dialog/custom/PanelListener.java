package ru.torteza.gui.screen.popup.dialog.custom;

/**
 * Told what the user chose on a custom panel: a UserCase, an entered value, or null.
 */
public interface PanelListener {

    public void onUserAction(Object data);
}
