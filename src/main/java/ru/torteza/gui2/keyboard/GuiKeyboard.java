package ru.torteza.gui2.keyboard;

import javax.swing.JPanel;

import ru.torteza.input.model.field.text.Keyboard;

/**
 * Экранная клавиатура: показывает клавиши по описанию клавиатуры поля и передаёт нажатия
 * слушателям.
 */
public interface GuiKeyboard {

    public void init(Keyboard keyboard);

    public void addKeyboardListener(KeyboardListener listener);

    public JPanel getPanel();
}
