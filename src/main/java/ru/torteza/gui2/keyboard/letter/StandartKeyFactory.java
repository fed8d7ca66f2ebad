/*
 * Key factory for the standard keyboards, adding creators for the three set-switch keys, space and
 * caps on top of the letter keys.
 */
package ru.torteza.gui2.keyboard.letter;

import ru.torteza.gui.components.button.LabeledClickButton;

public interface StandartKeyFactory extends LetterKeyFactory {
    
    
    public LabeledClickButton createSet1();
    public LabeledClickButton createSet2();
    public LabeledClickButton createSet3();
    public LabeledClickButton createSpace();
    public LabeledClickButton createCaps();
    
}
