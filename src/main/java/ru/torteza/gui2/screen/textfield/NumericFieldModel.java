/*
 * Keeps a numeric input value that grows one character at a time. A character is kept only if the
 * new text still fits the digit pattern built in the constructor and the Filter allows it at that
 * position. Accepted changes are pushed to listeners, and rejected characters are dropped with no
 * notification. A read-only field ignores typing, clearing and deleting.
 */
package ru.torteza.gui2.screen.textfield;

import java.util.HashSet;
import java.util.Set;

import ru.torteza.input.model.field.text.Filter;

public class NumericFieldModel implements InputFieldModel {

	private int decimalCount;
	private int unitCount;
	private boolean readOnly;
	private Filter filter;
	private String regex;
	
	private String value;
	private Set<FieldListener> listeners;
	
	public NumericFieldModel(int unitCount, int decimalCount, boolean readOnly, Filter filter) {
		if(decimalCount < 0) {
			throw new IllegalArgumentException("Decimal count must be positive");
		}
		if(unitCount < 0) {
			throw new IllegalArgumentException("Unit count must be positive");
		}
		if(filter == null) {
			throw new NullPointerException("Filter is not specified");
		}	
		this.decimalCount = decimalCount;
		this.unitCount = unitCount;
		this.readOnly = readOnly;
		this.filter = filter;
		// Fractional values accept '.' or ',' as separator; integers must not start with zero
		if(decimalCount > 0) {
			// With 3 units and 2 decimals this is ^\d{1,3}((\.|,)\d{0,2})?$, so "12," passes while
			// "12,345" and "1234" fail.
			this.regex = "^\\d{1," + unitCount + "}((\\.|,)\\d{0," + decimalCount + "})?$";
		} else {
			// With 3 units, "0" and "1234" fail and "105" passes.
			this.regex = "^[1-9]{1}\\d{0," + (unitCount - 1) + "}$";
		}
		this.value = "";
		this.listeners = new HashSet<>();
	}

	@Override
	public void add(char ch) {
		if(!readOnly) {
			_add(ch, true);	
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
		if(value == null || value.isEmpty()) {
			clear();
		} else {
			// Non-empty values go through _add without checking readOnly, and each character that
			// fails is skipped, so on an integer field "05" becomes "5".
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
		for(FieldListener fl : listeners) {
			fl.onChange(getValue());
		}
	}
	
	private void _add(char ch, boolean doNotify) {
		String newValue = value + ch;
		// Reject values that break the format or consist of several zeros only
		if(!(newValue.matches(regex) && !newValue.matches("^0{2,}"))
				|| !filter.isAllowed(ch, value.length())) {
			return;
		}
		value = newValue;
		if(doNotify) {
			notifyListeners();
		}	
	}

}
