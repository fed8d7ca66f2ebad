package ru.torteza.gui.screen.popup.dialog.custom;

/**
 * Told what a custom popup closed with: the panel's result, or the dialog's default on timeout.
 */
public interface CustomDialogListener {

    public void onClose(Object data);
}
