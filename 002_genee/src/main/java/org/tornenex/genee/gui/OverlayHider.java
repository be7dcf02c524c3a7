package org.tornenex.genee.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import com.jidesoft.swing.Overlayable;

/**
 * Shows the overlay (a hint such as "Enter one tag per line") over a text component only while
 * the component is empty and does not have the focus.
 */
public class OverlayHider {

    private final Overlayable overlayable;

    private final JTextComponent textComponent;

    public OverlayHider(Overlayable overlayable, JTextComponent textComponent) {
        this.overlayable = overlayable;
        this.textComponent = textComponent;
        textComponent.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                update();
            }

            public void removeUpdate(DocumentEvent e) {
                update();
            }

            public void changedUpdate(DocumentEvent e) {
                update();
            }
        });
        textComponent.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                update();
            }

            @Override
            public void focusLost(FocusEvent e) {
                update();
            }
        });
        update();
    }

    private void update() {
        overlayable.setOverlayVisible(textComponent.getDocument().getLength() == 0 && !textComponent.isFocusOwner());
    }
}
