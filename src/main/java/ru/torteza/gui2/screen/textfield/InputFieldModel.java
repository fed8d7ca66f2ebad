package ru.torteza.gui2.screen.textfield;

/**
 * The value a field is typed into, key by key.
 */
public interface InputFieldModel {

	public void add(char ch);

	public void clear();

	public void clearLast();

	public void setValue(String value);

	public String getValue();

	/**
	 * The value without the characters a mask adds.
	 */
	public String getClearValue();

	public void addListener(FieldListener listener);
}
