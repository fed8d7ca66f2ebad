package ru.torteza.gui.screen.content;

import javax.swing.JPanel;

/**
 * A screen shown in the content area of the shell.
 */
public interface ContentScreen {

    public JPanel getPanel();

    public void afterShow();

    public void afterHide();
}
