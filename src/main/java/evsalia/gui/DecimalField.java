package evsalia.gui;

import javax.swing.JTextField;

/**
 * Text field for a number of the parameter form. It shows the value it is built with as text, so
 * an Integer has no decimal part, and an empty String leaves the field empty.
 */
public class DecimalField extends JTextField {

	public DecimalField(Object value, int columns) {
		super(String.valueOf(value), columns);
	}

	/**
	 * The number in the field, 0 when the field is empty.
	 */
	public double getValue() {
		String text = getText().trim();
		if (text.length() == 0) {
			return 0;
		}
		return Double.parseDouble(text);
	}
}
