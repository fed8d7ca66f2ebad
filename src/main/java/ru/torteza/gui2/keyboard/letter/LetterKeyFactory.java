package ru.torteza.gui2.keyboard.letter;

import ru.torteza.gui.components.button.ClickButton;

/**
 * Клавиши буквенной клавиатуры в облике скина.
 */
public interface LetterKeyFactory {

    /**
     * Клавиша символа в строке row, позиции col; символ ей ставит клавиатура.
     */
    public ClickButton createKey(int row, int col);

    public ClickButton createBackspace();

    public ClickButton createEnter();
}
