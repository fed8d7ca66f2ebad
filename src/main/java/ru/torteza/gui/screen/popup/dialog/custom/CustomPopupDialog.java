/*
 * Wraps a CustomPanel as a timed popup. The constructor makes the panel report to fireClose, and
 * show puts the popup on the shell and registers it with DialogTimer. The timer later calls
 * processDefaultActon, which also goes to fireClose. The complete flag lets only the first of
 * these close the popup and notify the listeners. show must come before either, since fireClose
 * uses the shell that show stored.
 */
package ru.torteza.gui.screen.popup.dialog.custom;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.dialog.DialogTimer;
import ru.torteza.gui.screen.shell.Shell;

/**
 * Shows a CustomPanel as a popup. The panel's first result, or the default data when the timeout
 * passes, closes it and goes to the listeners once.
 */
public class CustomPopupDialog implements DialogInterface, PopupScreen {

    private CustomPanel panel;
    private int timeout;
    private Object defaultData;
    private boolean useUserAction;

    /**
     * A set: adding the same listener twice notifies it once, and the order of notification is not
     * fixed.
     */
    private Set<CustomDialogListener> listeners = new HashSet<CustomDialogListener>();
    protected long showTime;
    protected boolean complete;
    protected Shell shell;

    /**
     * Timeout is in seconds; on timeout the listeners receive null.
     */
    public CustomPopupDialog(CustomPanel panel, int timeout) {
        this(panel, timeout, null);
    }

    public CustomPopupDialog(CustomPanel panel, int timeout, Object defaultData) {
        this(panel, timeout, defaultData, false);
    }

    /**
     * The panel's result goes straight to fireClose, with no check of its type.
     */
    public CustomPopupDialog(CustomPanel panel, int timeout, Object defaultData, boolean useUserAction) {
        if (panel == null) throw new IllegalArgumentException("Нуждаюсь в CustomPanel");
        if (timeout <= 0) throw new IllegalArgumentException("Таймаут должен быть неотрицательный");
        this.panel = panel;
        this.timeout = timeout;
        this.defaultData = defaultData;
        this.useUserAction = useUserAction;
        panel.setListener(new PanelListener() {
            public void onUserAction(Object data) {
                fireClose(data);
            }
        });
    }

    public void addListener(CustomDialogListener listener) {
        if (listener != null) listeners.add(listener);
    }

    private void fireClose(Object data) {
        // complete is set first, so a later user choice or the timer's default does nothing.
        // Calling setComplete(true) before either one also makes this a no-op.
        if (!complete) {
            complete = true;
            shell.showPopup(null);
            for (CustomDialogListener l : listeners) {
                l.onClose(data);
            }
        }
    }

    public void show(Shell shell) {
        if (shell == null) throw new IllegalArgumentException("Нуждаюсь в Shell");
        this.shell = shell;
        // showTime is set before registering, so the timer never measures the timeout from zero.
        showTime = System.currentTimeMillis();
        DialogTimer.getInstance().addDialog(this);
        shell.showPopup(this);
    }

    public JPanel getPanel() {
        return panel.getPanel();
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public long getShowTime() {
        return showTime;
    }

    public int getTimeOut() {
        return timeout;
    }

    public void processDefaultActon() {
        fireClose(defaultData);
    }

    public boolean isUseUserAction() {
        return useUserAction;
    }
}
