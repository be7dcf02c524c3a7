/*
 * Wraps a text field in an overlay that shows a styled hint label at its left edge while the field
 * is empty and unfocused. A document listener and a focus listener share the overlay's visibility:
 * typing or gaining focus hides the hint, and losing focus or deleting the last character shows it
 * again.
 */
package org.tornenex.genee.gui;

import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.OverlayTextField;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class BackgroundTextField {

    private JTextField inputField;
    private DefaultOverlayable overlayinputField;

    public BackgroundTextField(String backgroundText) {
        // The hint's length is used as the column count, so a 12-character hint such as "Search
        // genes" gives a field 12 columns wide.
        this(backgroundText, backgroundText.length());
    }

    public BackgroundTextField(String backgroundText, int columns) {

        inputField = new OverlayTextField("", columns);

        overlayinputField = new DefaultOverlayable(inputField);

        inputField.getDocument().addDocumentListener(new DocumentListener() {
            // Attribute changes never alter the text length, so they leave the overlay as it is.
            public void changedUpdate(DocumentEvent e) {
            }

            public void insertUpdate(DocumentEvent e) {
                if (inputField.getDocument().getLength() > 0) {
                    overlayinputField.setOverlayVisible(false);
                }
            }

            public void removeUpdate(DocumentEvent e) {
                // This shows the hint once the field is emptied even if the field still has focus;
                // the next focus change settles it again.
                if (inputField.getDocument().getLength() == 0) {
                    overlayinputField.setOverlayVisible(true);
                }
            }
        });

        inputField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                overlayinputField.setOverlayVisible(false);
            }

            public void focusLost(FocusEvent e) {
                overlayinputField.setOverlayVisible(inputField.getDocument().getLength() == 0);
            }
        });

        overlayinputField.addOverlayComponent(StyledLabelBuilder.createStyledLabel(backgroundText), SwingConstants.WEST);

    }

    public JTextField getInputField() {
        return inputField;
    }

    public DefaultOverlayable getOverlayinputField() {
        return overlayinputField;
    }

    /**
     * A value set here lasts only until the next edit or focus event changes it.
     */
    public void setOverlayVisible (boolean visible) {
        overlayinputField.setOverlayVisible(visible);
    }

}
