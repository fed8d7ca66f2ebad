/*
 * The constructor wires the panel's PanelListener to fireClose. show resets complete, records
 * showTime, puts the panel into the shell's content area and registers the dialog with
 * DialogTimer. processDefaultActon closes with null, the same path a panel result takes. The
 * complete flag is the only state shared by these paths.
 */
package ru.torteza.gui.screen.content.dialog;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.dialog.DialogTimer;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;
import ru.torteza.gui.screen.shell.Shell;

/**
 * Показывает CustomPanel на месте содержимого оболочки (не поверх него). Первый результат панели
 * или null по истечении таймаута закрывает диалог и один раз уходит слушателям; содержимое
 * сменяет следующий экран.
 */
public class CustomContentDialog implements DialogInterface, ContentScreen {

    private final CustomPanel panel;
    private final int timeout;
    /**
     * Because this is a HashSet, a listener added twice is notified once, and the notification
     * order is unspecified.
     */
    private final Set<CustomDialogListener> listeners = new HashSet<CustomDialogListener>();
    protected long showTime;
    protected boolean complete;

    public CustomContentDialog(CustomPanel panel, int timeout) {
        // A null panel is rejected, and so is a timeout of zero or below, e.g. 0.
        if (panel == null) throw new IllegalArgumentException("Нуждаюсь в CustomPanel");
        if (timeout <= 0) throw new IllegalArgumentException("Таймаут должен быть положительный");
        this.panel = panel;
        this.timeout = timeout;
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
        // Once complete is set, a second press or a panel action after the timeout is dropped.
        if (!complete) {
            complete = true;
            for (CustomDialogListener l : listeners) {
                l.onClose(data);
            }
        }
    }

    public void show(Shell shell) {
        if (shell == null) throw new IllegalArgumentException("Нуждаюсь в Shell");
        // complete is reset so that a dialog shown again can deliver a new result. showTime is
        // stamped before registering with the timer.
        complete = false;
        showTime = System.currentTimeMillis();
        shell.showContent(this);
        DialogTimer.getInstance().addDialog(this);
    }

    public JPanel getPanel() {
        return panel.getPanel();
    }

    public void afterShow() {
    }

    public void afterHide() {
    }

    /**
     * Setting true from outside suppresses any later result; setting false re-arms delivery.
     */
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
        fireClose(null);
    }

    public boolean isUseUserAction() {
        return false;
    }
}
