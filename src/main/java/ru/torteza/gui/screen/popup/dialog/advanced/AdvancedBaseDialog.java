/*
 * Runs a popup dialog driven by a DialogAction. The constructor copies the action's message into
 * the panel and makes one button for each mapped action, tagging each button with that action's
 * type. show stores the shell and time, registers the dialog with DialogTimer and displays it.
 * Then a button press or processDefaultActon closes the popup and reports the chosen type back to
 * the DialogAction, once. show must run before any selection, because closing uses the stored
 * shell.
 */
package ru.torteza.gui.screen.popup.dialog.advanced;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogPanel;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogTimer;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;

public class AdvancedBaseDialog implements DialogScreen, ActionListener, PopupScreen {

    protected DialogPanel dialogPanel;
    protected DialogAction dialogAction;
    protected long showTime;
    protected boolean complete;
    protected Shell shell;

    public AdvancedBaseDialog(DialogPanel dialogPanel, DialogAction pDialogAction) {
        if (dialogPanel == null)
            throw new IllegalArgumentException("Нуждаюсь в DialogPanel");
        if (pDialogAction == null)
            throw new IllegalArgumentException("Нуждаюсь в DialogAction");

        this.dialogPanel = dialogPanel;
        this.dialogAction = pDialogAction;
        this.dialogPanel.setMessage(pDialogAction.getMessage());

        // If the action map or its action list is null, no buttons are made here, and only the
        // default action can end the dialog.
        if (this.dialogAction.getActionMap() != null)
            if (this.dialogAction.getActionMap().getActions() != null) {
                for (Action a : this.dialogAction.getActionMap().getActions()) {
                    ClickButton cb = dialogPanel.createButton(a.getTitle());
                    // The type is stored on the button so that actionPerformed can read it back
                    // from whichever button fired.
                    cb.putClientProperty("case", a.getType());
                    cb.addActionListener(this);
                }
            }
    }

    public void addListener(DialogListener listener) {
    }

    private void fireActionPerformed(String action) {
        // The complete flag lets only the first selection count. Later clicks or a default action
        // do nothing until setComplete clears the flag.
        if (!complete) {
            complete = true;
            // The popup is hidden before the action is reported, so the handler runs with this
            // dialog already gone.
            shell.showPopup(null);
            dialogAction.onSelectAction(action);
        }
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public JPanel getPanel() {
        return dialogPanel.getPanel();
    }

    public DialogPanel getDialogPanel() {
        return dialogPanel;
    }

    public long getShowTime() {
        return showTime;
    }

    public int getTimeOut() {
        return dialogAction.getTimeout();
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof ClickButton) {
            ClickButton cb = (ClickButton) e.getSource();
            // The client property set in the constructor is cast to String, so each Action's
            // getType value must be a String or this cast throws.
            fireActionPerformed((String) cb.getClientProperty("case"));
        }
    }

    public void show(Shell shell) {
        if (shell == null) {
            throw new IllegalArgumentException("Нуждаюсь в Shell");
        }
        this.shell = shell;
        // The show time is stamped before the dialog is registered with DialogTimer.
        showTime = System.currentTimeMillis();
        DialogTimer.getInstance().addDialog(this);
        shell.showPopup(this);
    }

    public void processDefaultActon() {
        // This goes through the same once-only guard as a button press, so it has no effect after
        // the user has chosen.
        fireActionPerformed(dialogAction.getDefaultAction());
    }

    public boolean isUseUserAction() {
        return false;
    }
}
