/*
 * A multi-line text input of 12 rows by 60 columns, shown inside a scroll pane that is the
 * component placed in forms. Its value is the text with surrounding whitespace trimmed.
 */
package org.tornenex.genee.gui.parameters;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextAreaParameter extends JTextArea implements InputParameter<String> {
	private JScrollPane sp = new JScrollPane(this);
	public TextAreaParameter() {
		super(12, 60);
	}
	
	@Override
	public JComponent getJComponent() {
		return sp;
	}

	@Override
	public String getParameterValue() {
		return getText().trim();
	}

	@Override
	public Class<?> getValueClass() {
		return String.class;
	}

	@Override
	public void init(Object value) {
		// Expects a String or null.
		setText((String) value);
	}

	@Override
	public void setValueFromString(String s) {
		setText(s);
	}
}
