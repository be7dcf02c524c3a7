package org.tornenex.genee.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.tornenex.genee.category.VectorVisualMapper;
import org.tornenex.genee.category.VectorVisualMapperEvent;
import org.tornenex.genee.category.VectorVisualMapperListener;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * A legend of the values of a vector, each with the icon of its mapped visual property. Clicking
 * an entry highlights its value (Shift adds it to those highlighted), clicking a highlighted entry
 * clears the highlights; the popup of an entry edits its mapping.
 */
public abstract class AbstractLegend extends JPanel {

    protected Highlighter highlighter;

    protected Vector vector;

    protected VectorVisualMapper visualMapper;

    private final VectorVisualMapperListener mapperListener = new VectorVisualMapperListener() {
        @Override
        public void mappingChanged(VectorVisualMapperEvent e) {
            createLegend();
        }
    };

    public AbstractLegend(Highlighter highlighter) {
        this.highlighter = highlighter;
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        highlighter.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                createLegend();
            }
        });
    }

    /**
     * Shows the values of the vector (none when null) with the given mapping.
     */
    public void setVector(Vector vector, VectorVisualMapper visualMapper) {
        if (this.visualMapper != null) {
            this.visualMapper.removeVectorVisualMapperListener(mapperListener);
        }
        this.vector = vector;
        this.visualMapper = visualMapper;
        if (visualMapper != null) {
            visualMapper.addVectorVisualMapperListener(mapperListener);
        }
        createLegend();
    }

    public Vector getVector() {
        return vector;
    }

    /**
     * Rebuilds the entries: the vector's name, then one entry per distinct value.
     */
    public void createLegend() {
        removeAll();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        if (vector != null && visualMapper != null) {
            JLabel title = new JLabel(vector.getName());
            title.setFont(title.getFont().deriveFont(Font.BOLD));
            add(title);
            boolean empty = highlighter.isHighlightedEmpty();
            for (final Object value : VectorUtil.getValues(vector)) {
                final boolean highlighted = !empty && highlighter.isHighlighted(value);
                JLabel label = new JLabelFaded(!empty && !highlighted);
                label.setText(Formatter.toString(value));
                label.setIcon(createIcon(value));
                if (highlighted) {
                    label.setFont(label.getFont().deriveFont(Font.BOLD));
                }
                final JPopupMenu popup = new JPopupMenu();
                popup.add(new AbstractAction("Edit\u2026") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        showEditDialog(value);
                    }
                });
                label.setComponentPopupMenu(popup);
                label.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (e.isPopupTrigger() || e.getButton() != MouseEvent.BUTTON1) {
                            return;
                        }
                        if (!highlighted) {
                            highlighter.addHighlighted(value, !e.isShiftDown());
                        } else if (e.isShiftDown()) {
                            highlighter.removeHighlighted(value);
                        } else {
                            highlighter.clearHighlighted(true);
                        }
                    }
                });
                add(label);
            }
        }
        revalidate();
        repaint();
    }

    /**
     * The icon showing the value's mapped visual property.
     */
    protected abstract Icon createIcon(Object value);

    /**
     * Lets the user change the value's mapped visual property; nothing by default.
     */
    protected void showEditDialog(Object value) {
    }
}
