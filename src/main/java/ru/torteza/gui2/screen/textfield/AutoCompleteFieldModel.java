/*
 * Keeps a free-text input value that accepts every typed character and pushes each new value to
 * registered listeners. Typing, clearing and deleting the last character notify at once, while
 * setValue rebuilds the text silently and notifies a single time at the end.
 */
package ru.torteza.gui2.screen.textfield;

import java.util.HashSet;
import java.util.Set;

public class AutoCompleteFieldModel implements InputFieldModel {

	private String value;
	/**
	 * A set, so registering the same listener twice keeps one entry, and the order of
	 * notifications is not fixed.
	 */
	private Set<FieldListener> listeners;
	
	public AutoCompleteFieldModel() {
		value = "";
		listeners = new HashSet<>();
	}

	@Override
	public void add(char ch) {
		_add(ch, true);
	}

	@Override
	public void clear() {
		value = "";
		notifyListeners();
	}

	@Override
	public void clearLast() {
		if(value.length() > 0) {
			value = value.substring(0, value.length() - 1);
			notifyListeners();
		}
	}

	@Override
	public void setValue(String value) {
		if(value == null || value.isEmpty()) {
			clear();
		} else {
			this.value = "";
			for(char ch : value.toCharArray()) {
				_add(ch, false);
			}
			notifyListeners();
		}
		
	}

	@Override
	public String getValue() {
		return value;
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
		for (FieldListener fl : listeners) {
			fl.onChange(getValue());
		}
	}
	
	private void _add(char ch, boolean doNotify) {
		value += ch;
		if (doNotify) {
			notifyListeners();
		}
	}

	
}
