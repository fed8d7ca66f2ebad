package ru.torteza.gui.screen.popup.wait;

import ru.torteza.gui.screen.popup.PopupScreen;

/**
 * Popup asking the user to wait, with a message.
 */
public interface WaitScreen extends PopupScreen {

    public void setText(String text);
}
