/*
 * Told how a dialog was closed, with the UserCase it reports.
 */
package ru.torteza.gui.screen.popup.dialog;

public interface DialogListener {

    public void dialogClosed(UserCase userCase);
}
