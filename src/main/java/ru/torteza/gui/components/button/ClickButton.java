package ru.torteza.gui.components.button;

import javax.swing.JButton;

import ru.torteza.gui.GuiOptions;

/**
 * Button of the touch screen: presses that follow each other closer than
 * GuiOptions.multiClickThreshhold milliseconds count as one.
 */
public class ClickButton extends JButton {

    public ClickButton() {
        setMultiClickThreshhold(GuiOptions.multiClickThreshhold);
    }
}
