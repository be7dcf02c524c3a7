/*
 * A text field paired with a radio button and an action button. When the item becomes selected,
 * the field and the button are enabled and the saved text is restored. When it is deselected, the
 * text is saved, the field is blanked and both are disabled. setButton must run before any item
 * event, since the button is used without a null check.
 */
package beldetia.config.struct;

import beldetia.marvin.beans.MViewPane;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class MolTextBox extends JTextField implements ItemListener {
    private MViewPane mvPane;
    private JRadioButton rdoBtn;
    private JButton but;
    private String savedText;

    public MolTextBox() {
        super(20);

        setEnabled(false);

        rdoBtn = null;
    }

    public void setRdo(JRadioButton rb) {
        rdoBtn = rb;
    }

    public void setButton(JButton button) {
        but = button;
        but.setEnabled(false);
    }

    public void setText(String text) {
        super.setText(text);
        savedText = text;

        if (!(rdoBtn == null)) { // If text empty don't make the radio button active
            // When a radio button is linked, text must not be null or equals throws.
            if (!text.equals("")) {
                rdoBtn.setSelected(true);
            }
        }
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            setEnabled(true);
            // Calling super restores the text without re-selecting the radio button or overwriting
            // savedText.
            super.setText(savedText);
            but.setEnabled(true);
        } else {
            savedText = getText();
            // Calling super blanks the field while savedText keeps the value just read.
            super.setText("");
            setEnabled(false);
            but.setEnabled(false);
        }
    }
}
