package org.tornenex.genee.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

/**
 * Lays out forms row by row on a FormLayout: a label column followed by input columns. Each row is
 * started with nextRow (or nextSmallRow, nextRowNoSpace); add puts a component in the next column,
 * addSpanned lets it take the rest of the row.
 */
public class FormBuilder {

    private static final int INDENT = 12;

    private final JPanel panel;

    private final FormLayout layout;

    private final int columns;

    private int row;

    private int column = 1;

    public FormBuilder() {
        this(new JPanel());
    }

    public FormBuilder(JPanel panel) {
        this(panel, 2);
    }

    public FormBuilder(JPanel panel, int columns) {
        this.panel = panel;
        this.columns = columns;
        StringBuilder spec = new StringBuilder();
        for (int i = 0; i < columns; i++) {
            if (i > 0) {
                spec.append(", 4dlu, ");
            }
            spec.append(i == columns - 1 ? "left:p:g" : "left:p");
        }
        layout = new FormLayout(spec.toString(), "");
        panel.setLayout(layout);
    }

    public JPanel getPanel() {
        return panel;
    }

    private FormBuilder appendRow(String gap) {
        if (gap != null && row > 0) {
            layout.appendRow(RowSpec.decode(gap));
            row++;
        }
        layout.appendRow(RowSpec.decode("p"));
        row++;
        column = 1;
        return this;
    }

    /**
     * Starts a row below a normal gap.
     */
    public FormBuilder nextRow() {
        return appendRow("4dlu");
    }

    /**
     * Starts a row below a small gap.
     */
    public FormBuilder nextSmallRow() {
        return appendRow("2px");
    }

    /**
     * Starts a row directly below the previous one.
     */
    public FormBuilder nextRowNoSpace() {
        return appendRow(null);
    }

    /**
     * Skips the current column.
     */
    public FormBuilder nextColumn() {
        column++;
        return this;
    }

    private int layoutColumn(int logicalColumn) {
        return 2 * logicalColumn - 1;
    }

    private void ensureRow() {
        if (row == 0) {
            nextRowNoSpace();
        }
    }

    /**
     * Puts a component in the current column and moves to the next one.
     */
    public FormBuilder add(Component c) {
        ensureRow();
        if (column > columns) {
            nextRow();
        }
        panel.add(c, new CellConstraints().xy(layoutColumn(column), row));
        column++;
        return this;
    }

    /**
     * Puts a label in the current column and moves to the next one.
     */
    public JLabel addLabel(String text) {
        JLabel label = new JLabel(text);
        add(label);
        return label;
    }

    /**
     * Puts a component in the first column of the current row; the next add goes to the column after it.
     */
    public FormBuilder addFirstColumn(Component c) {
        ensureRow();
        panel.add(c, new CellConstraints().xy(1, row));
        column = 2;
        return this;
    }

    /**
     * Puts a component in the current column, spanning the rest of the row.
     */
    public FormBuilder addSpanned(Component c) {
        ensureRow();
        if (column > columns) {
            nextRow();
        }
        int start = layoutColumn(column);
        panel.add(c, new CellConstraints().xyw(start, row, layout.getColumnCount() - start + 1));
        column = columns + 1;
        return this;
    }

    /**
     * Adds a row holding a separator across the form.
     */
    public FormBuilder addSeparator() {
        return addSeparator("");
    }

    /**
     * Adds a row holding a titled separator across the form.
     */
    public FormBuilder addSeparator(String title) {
        nextRow();
        addSpanned(DefaultComponentFactory.getInstance().createSeparator(title));
        return this;
    }

    public FormBuilder setIndentedBorder() {
        return setIndentedBorder(1);
    }

    /**
     * Indents the whole form by a number of levels.
     */
    public FormBuilder setIndentedBorder(int level) {
        panel.setBorder(BorderFactory.createEmptyBorder(0, INDENT * level, 0, 0));
        return this;
    }

    /**
     * Gives all forms the preferred width of the widest, so that they line up when swapped or stacked.
     */
    public static void setToMaxWidth(FormBuilder... builders) {
        int width = 0;
        for (FormBuilder b : builders) {
            width = Math.max(width, b.getPanel().getPreferredSize().width);
        }
        for (FormBuilder b : builders) {
            Dimension d = b.getPanel().getPreferredSize();
            b.getPanel().setPreferredSize(new Dimension(width, d.height));
        }
    }
}
