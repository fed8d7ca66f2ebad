/*
 * Contract for one input field of a screen: taking and losing focus, validity, help text, warning
 * display, and writing or refreshing its value through a data map.
 */
package ru.torteza.gui2.screen.input;

import java.util.Map;

import javax.swing.JComponent;

/**
 * One input field of a screen.
 */
public interface InputComponent {

    public boolean isValid();

    public void getFocus();

    public void onLostFocus();

    public void putData(Map<String, Object> data);

    public void update(Map<String, Object> data);

    public String getHelp();

    public JComponent getComponent();

    public void setWarning(boolean warning);
}
