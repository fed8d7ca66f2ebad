package ru.torteza.gui2.screen.textfield;

/**
 * Told the new value of a field model after each change.
 */
public interface FieldListener {

	public void onChange(String value);
}
