package ru.torteza.configurator.keyboard;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Экранная клавиатура: init() задает начальный текст, его предельную длину и заголовок,
 * результат уходит в KeyBoardListener.
 */
public abstract class ScreenKeyboard extends JDialog
{

    public ScreenKeyboard(Dialog parent, boolean modal)
    {
        super(parent, modal);
    }

    public ScreenKeyboard(Frame parent, boolean modal)
    {
        super(parent, modal);
    }

    public abstract void setKeyBoardListener(KeyBoardListener keyBoardListener);

    public abstract void init(String value, int maxLen, boolean showExtSymbols, String title);
}
