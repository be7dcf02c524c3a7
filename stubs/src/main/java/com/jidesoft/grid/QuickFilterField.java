/*
 * Stand-in for JIDE's commercial com.jidesoft.grid.QuickFilterField (not in jide-oss): a plain-Swing
 * search field with a hint shown while it is empty, that calls applyFilter(text) once typing has
 * paused for the searching delay, and shows createContextMenu() on a right click. Only the members
 * the project calls are here.
 */
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.jidesoft.swing.JidePopupMenu;

public class QuickFilterField extends JPanel {

    private final JTextField textField = new JTextField() {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (getText().length() == 0 && hintText != null && !hasFocus()) {
                Insets insets = getInsets();
                g.setColor(Color.GRAY);
                g.drawString(hintText, insets.left + 2, insets.top + g.getFontMetrics().getAscent());
            }
        }
    };

    private final Timer timer;

    private String hintText;

    private boolean caseSensitive;

    public QuickFilterField() {
        super(new BorderLayout());
        add(textField, BorderLayout.CENTER);
        timer = new Timer(300, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                applyFilter();
            }
        });
        timer.setRepeats(false);
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                timer.restart();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                timer.restart();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                timer.restart();
            }
        });
        textField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                timer.stop();
                applyFilter();
            }
        });
        textField.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }

            private void showPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    JPopupMenu menu = createContextMenu();
                    if (menu != null) {
                        menu.show(textField, e.getX(), e.getY());
                    }
                }
            }
        });
    }

    public JTextField getTextField() {
        return textField;
    }

    public String getText() {
        return textField.getText();
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
        textField.repaint();
    }

    public String getHintText() {
        return hintText;
    }

    public void setColumns(int columns) {
        textField.setColumns(columns);
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void setSearchingDelay(int delay) {
        timer.setInitialDelay(delay);
        timer.setDelay(delay);
    }

    /**
     * Filters with the current text.
     */
    public void applyFilter() {
        applyFilter(getText());
    }

    /**
     * Filters with the given text; here nothing is filtered, subclasses do the work.
     */
    public void applyFilter(String text) {
    }

    /**
     * The menu shown on a right click in the field, or null for none.
     */
    protected JidePopupMenu createContextMenu() {
        return null;
    }
}
