package ru.torteza.gui.screen.popup.cbc;

import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.gui2.keyboard.GuiKeyboard;

/**
 * Облик окна ввода пин-кода сдачи (скин).
 */
public interface PinCodePanel {

    public JButton getActivateButton();

    public JButton getCloseButton();

    /**
     * Введённый код по маске.
     */
    public JLabel getViewLabel();

    /**
     * Сообщение о неверном коде.
     */
    public JLabel getFailLabel();

    public GuiKeyboard getKeyboard();

    public void init(Locale locale);

    public JPanel getPanel();
}
