package ru.torteza.gui.screen.shell;

import javax.swing.JPanel;

import ru.torteza.app.context.ApplicationContext;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.PopupScreen;

/**
 * The main window content: one content screen and at most one popup over it.
 */
public interface Shell {

    public JPanel getPanel();

    public void showContent(ContentScreen screen);

    /**
     * Null closes the popup.
     */
    public void showPopup(PopupScreen popup);

    /**
     * The application context the shell works in; given before the shell's panel is shown. A
     * shell that takes nothing from it ignores it.
     */
    public default void setGuiContext(ApplicationContext context) {
    }
}
