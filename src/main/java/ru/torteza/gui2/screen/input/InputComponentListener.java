package ru.torteza.gui2.screen.input;

/**
 * Told when an input component changes or is chosen.
 */
public interface InputComponentListener {

    public void onChange();

    public void onSelect(InputComponent component, Object model, Object keyboard);
}
