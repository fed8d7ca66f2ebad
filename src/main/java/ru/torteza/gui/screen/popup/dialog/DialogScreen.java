package ru.torteza.gui.screen.popup.dialog;

/**
 * A dialog that tells its listeners how it was closed.
 */
public interface DialogScreen extends DialogInterface {

    public void addListener(DialogListener listener);

    public DialogPanel getDialogPanel();
}
