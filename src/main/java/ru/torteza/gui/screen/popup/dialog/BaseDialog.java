/*
 * Base dialog that shows a message, with one button per displayed user case, as a shell popup and
 * tells its DialogListeners which UserCase closed it. Button presses and processDefaultActon,
 * which reports the default case, both go through fireActionPerformed. There the complete flag
 * lets only the first of them clear the popup and notify listeners. show must come first: it
 * stores the shell that closing uses and registers the dialog with DialogTimer.
 */
package ru.torteza.gui.screen.popup.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.shell.Shell;

public class BaseDialog implements DialogScreen, ActionListener, PopupScreen {
    protected DialogType type;
    protected String message;
    protected int timeout;
    protected DisplayedUserCase[] cases;
    protected UserCase defaultCase;

    protected Set<DialogListener> listeners;
    protected DialogPanel dialogPanel;
    protected long showTime;
    protected boolean complete;
    protected Shell shell;
    protected JPanel panel;

    public BaseDialog(DialogPanel panel, DialogType type, String message, int timeout, DisplayedUserCase[] cases, UserCase defaultCase) {
        if (panel == null) throw new IllegalArgumentException("Нуждаюсь в DialogPanel");
        if (type == null ) throw new IllegalArgumentException("Нуждаюсь в DialogType");
        // Rejects zero as well as negative timeouts.
        if (timeout <= 0 ) throw new IllegalArgumentException("Таймаут должен быть неотрицательный");
        this.dialogPanel = panel;
        this.panel = panel.getPanel();
        this.type = type;
        this.message = message;
        this.timeout = timeout;
        this.cases = cases;
        this.defaultCase = defaultCase;

        this.listeners = new HashSet<DialogListener>();

        panel.setMessage(message);
        if (cases != null){
            for (DisplayedUserCase duc : cases) {
                ClickButton button = panel.createButton(duc.getText());
                // This dialog itself handles every button's action.
                button.putClientProperty("case", duc.getUserCase());
                button.addActionListener(this);
            }
        }
    }

    public void addListener(DialogListener listener) {
        // The HashSet ignores duplicate listeners, nulls are dropped, and the notification order
        // is unspecified.
        if (listener != null) this.listeners.add(listener);
    }

    private void fireActionPerformed(UserCase userCase) {
        if (!complete) {
            complete = true;
            // The popup is cleared before any listener runs; shell must already have been set by
            // show.
            shell.showPopup(null);
            for (DialogListener listener : listeners) {
                listener.dialogClosed(userCase);
            }
        }
    }

    /**
     * Passing false lets the dialog fire and notify listeners again.
     */
    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public JPanel getPanel() {
        return panel;
    }

    public DialogPanel getDialogPanel() {
        return dialogPanel;
    }

    public long getShowTime() {
        return showTime;
    }

    public int getTimeOut() {
        return timeout;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof ClickButton) {
            ClickButton cb = (ClickButton) e.getSource();
            fireActionPerformed((UserCase) cb.getClientProperty("case"));
        }
    }

    public void show(Shell shell) {
        if(shell==null)throw new IllegalArgumentException("Нуждаюсь в Shell");
        this.shell = shell;
        // Wall-clock time of showing, exposed with the timeout through getShowTime and getTimeOut.
        showTime = System.currentTimeMillis();
        DialogTimer.getInstance().addDialog(this);
        shell.showPopup(this);
    }

    public void processDefaultActon() {
        fireActionPerformed(defaultCase);
    }

    /**
     * Always returns false for this base dialog.
     */
    public boolean isUseUserAction() {
        return false;
    }
}
