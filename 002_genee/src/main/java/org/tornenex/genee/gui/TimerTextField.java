package org.tornenex.genee.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field that calls {@link #update()} once typing has paused for a delay, so that a change is
 * applied without a separate button.
 */
public abstract class TimerTextField extends JTextField {

    private static final int DEFAULT_DELAY = 500;

    private final Timer timer;

    private boolean notify = true;

    public TimerTextField() {
        this("", DEFAULT_DELAY);
    }

    public TimerTextField(int delay) {
        this("", delay);
    }

    public TimerTextField(String text) {
        this(text, DEFAULT_DELAY);
    }

    public TimerTextField(String text, int delay) {
        super(text);
        timer = new Timer(delay, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                update();
            }
        });
        timer.setRepeats(false);
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        });
    }

    private void changed() {
        if (notify) {
            timer.restart();
        }
    }

    /**
     * Sets the text without calling update.
     */
    public void setTextNoUpdate(String text) {
        notify = false;
        try {
            setText(text);
        } finally {
            notify = true;
        }
    }

    /**
     * Called on the event thread after the text changed and typing paused.
     */
    public abstract void update();
}
