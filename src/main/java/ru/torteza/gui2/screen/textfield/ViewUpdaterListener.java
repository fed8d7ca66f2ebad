/*
 * Shows each new field value in a Swing label after passing it through the formatter.
 */
package ru.torteza.gui2.screen.textfield;

import javax.swing.JLabel;

import ru.torteza.input.model.field.text.Formatter;

public class ViewUpdaterListener implements FieldListener {

	private JLabel view;
	private Formatter formatter;

	public ViewUpdaterListener(JLabel view, Formatter formatter) {
		this.view = view;
		this.formatter = formatter;
	}

	@Override
	public void onChange(String value) {
		view.setText(formatter.format(value));
	}

}
