package ru.torteza.gui2.screen.textfield;

import java.util.HashSet;
import java.util.Set;

import ru.torteza.input.model.field.text.Filter;

/**
 * Model of a text field: at most maxLength typed characters, each let through by the filter.
 * getValue gives the typed text between the field's prefix and postfix, getClearValue the typed
 * text alone.
 */
public class TextFieldModel implements InputFieldModel {

	private int maxLength;
	private String prefix;
	private String postfix;
	private boolean readOnly;
	private Filter filter;

	private String value;
	private Set<FieldListener> listeners;

	public TextFieldModel(int maxLength, String prefix, String postfix, boolean readOnly, Filter filter) {
		if(filter == null) {
			throw new NullPointerException("Filter is not specified");
		}
		this.maxLength = maxLength;
		this.prefix = prefix == null ? "" : prefix;
		this.postfix = postfix == null ? "" : postfix;
		this.readOnly = readOnly;
		this.filter = filter;
		this.value = "";
		this.listeners = new HashSet<>();
	}

	@Override
	public void add(char ch) {
		if(!readOnly && _add(ch)) {
			notifyListeners();
		}
	}

	@Override
	public void clear() {
		if(!readOnly) {
			value = "";
			notifyListeners();
		}
	}

	@Override
	public void clearLast() {
		if(!readOnly && value.length() > 0) {
			value = value.substring(0, value.length() - 1);
			notifyListeners();
		}
	}

	@Override
	public void setValue(String value) {
		// Like typing each character: those the length or the filter refuse are dropped.
		this.value = "";
		if(value != null) {
			for(char ch : value.toCharArray()) {
				_add(ch);
			}
		}
		notifyListeners();
	}

	@Override
	public String getValue() {
		return prefix + value + postfix;
	}

	@Override
	public String getClearValue() {
		return value;
	}

	@Override
	public void addListener(FieldListener listener) {
		if(listener != null) {
			listeners.add(listener);
		}
	}

	private void notifyListeners() {
		for(FieldListener fl : listeners) {
			fl.onChange(getValue());
		}
	}

	private boolean _add(char ch) {
		if((maxLength > 0 && value.length() >= maxLength) || !filter.isAllowed(ch, value.length())) {
			return false;
		}
		value += ch;
		return true;
	}
}
