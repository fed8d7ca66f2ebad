/*
 * Shows a CommonScreen as a timed popup dialog. The constructor hooks an inner listener into the
 * screen. show then stores the shell, stamps the show time, registers with DialogTimer, displays
 * the popup and inits the listener. Any screen action, a popup request from the screen, or
 * processDefaultActon closes the popup once and passes the action on to the optional outer
 * listener.
 */
package ru.torteza.gui.screen.popup.dialog.screen;

import java.util.Collections;
import java.util.Map;

import javax.swing.JPanel;

import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.dialog.DialogTimer;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.SafeScreenAdapter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.screen.description.ScreenDescription;

public class ScreenPopupDialog implements DialogInterface, PopupScreen {

    private int timeout;
    private CommonScreen screen;
    private LocalScreenListener localListener;

    private ScreenListener listener;
    protected long showTime;
    protected boolean complete;
    protected Shell shell;

    private String defaultAction;
    private boolean useUserAction;

    public ScreenPopupDialog(CommonScreen screen, int timeout) {
        this(screen, timeout, null);
    }

    public ScreenPopupDialog(CommonScreen screen, int timeout, String defaultAction) {
        this(screen, timeout, defaultAction, false, null);
    }

    public ScreenPopupDialog(CommonScreen screen, int timeout, String defaultAction, boolean useUserAction, ScreenListener listener) {
        if (screen == null)
            throw new IllegalArgumentException("Нуждаюсь в DialogPanel");
        // Zero and negative values are rejected; for example, 0 throws and 1 is accepted.
        if (timeout <= 0)
            throw new IllegalArgumentException("Таймаут должен быть неотрицательный");


        this.screen = screen;
        this.timeout = timeout;


        this.localListener = new LocalScreenListener();
        // The listener is wired here, before show, so every screen event passes through fireAction
        // and its completion guard.
        screen.setListener(localListener);

        this.defaultAction = defaultAction;
        this.useUserAction = useUserAction;
        this.listener = listener;
    }


    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public JPanel getPanel() {
        return screen.getPanel();
    }

    public long getShowTime() {
        return showTime;
    }

    public int getTimeOut() {
        return timeout;
    }

    public void show(Shell shell) {
        if (shell == null) {
            throw new IllegalArgumentException("Нуждаюсь в Shell");
        }
        this.shell = shell;
        showTime = System.currentTimeMillis();
        DialogTimer.getInstance().addDialog(this);
        shell.showPopup(this);
        // The listener is initialised only after the popup is already on the shell.
        localListener.init();
    }

    public void processDefaultActon() {
        // defaultAction is null when the shorter constructors were used, and it is passed on as
        // given, with an empty map and no cancel callback.
        localListener.onAction(defaultAction, Collections.EMPTY_MAP, null);
    }

    public boolean isUseUserAction() {
        return useUserAction;
    }


    private class LocalScreenListener extends SafeScreenAdapter {

        private void fireAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Only the first action counts, and later ones are dropped until setComplete clears
            // the flag.
            if (!complete) {
                complete = true;
                // The shell is set by show, so show must come before any action reaches this line.
                shell.showPopup(null);
                // Without an outer listener the popup still closes, but the action is not reported
                // to anyone.
                if (listener != null) {
                    listener.onAction(action, data, cancelListener);
                }
            }
        }

        public void onSafeAction(String action, Map<String, Object> data, Runnable cancelListener) {
            fireAction(action, data, cancelListener);
        }

        public void onSafePopup(ScreenDescription sd, ScreenInit si, ScreenListener listener) {
            // A screen's request to open its own popup is not shown; it is turned into an Exit
            // action, which ends this dialog.
            fireAction("Exit", Collections.EMPTY_MAP, null);
        }
    }
}
