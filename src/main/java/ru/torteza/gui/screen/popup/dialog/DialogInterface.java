package ru.torteza.gui.screen.popup.dialog;

import javax.swing.JPanel;

import ru.torteza.gui.screen.shell.Shell;

/**
 * A popup that closes by itself with its default action when its timeout passes (see DialogTimer).
 */
public interface DialogInterface {

    public void show(Shell shell);

    public JPanel getPanel();

    public void setComplete(boolean complete);

    public long getShowTime();

    /**
     * In seconds.
     */
    public int getTimeOut();

    public void processDefaultActon();

    /**
     * True when the timeout counts from the last user action rather than from the show time.
     */
    public boolean isUseUserAction();
}
