package ru.torteza.gui.screen.popup.lock;

import ru.torteza.gui.screen.popup.PopupScreen;

/**
 * Popup shown while the terminal is locked: the reason, and areas that report presses.
 */
public interface LockScreen extends PopupScreen {

    public void setText(String text);

    public void setListener(LockScreenListener listener);
}
