/*
 * Lays out one row per distinct vector value, holding a label with the value's text and a button
 * showing its color from the color model. Pressing a button writes that button's current color
 * back to the model as the value's mapping.
 */
package org.tornenex.genee.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

class DiscreteColorEditorPanel extends JPanel {

    public DiscreteColorEditorPanel(final Vector vector, final VectorColorModel colorModel) {
        Set<Object> values = VectorUtil.getValues(vector);
        setLayout(new FormLayout(UIUtil.createColumnStringForFormLayout(2),
                UIUtil.createRowStringForFormLayout(values.size())));
        final CellConstraints cc = new CellConstraints();
        int rowIndex = 1;
        // Items go in odd rows 1, 3, 5 and in columns 1 and 3. val is final per iteration, so each
        // button's listener keeps its own value.
        for (final Object val : values) {
            final EditColorButton editColorBtn = new EditColorButton(colorModel.getMappedValue(vector, val));
            add(new JLabel(Formatter.toString(val)), cc.xy(1, rowIndex));
            add(editColorBtn, cc.xy(3, rowIndex));
            editColorBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    colorModel.setMappedValue(vector, val, editColorBtn.getColor());
                }
            });
            rowIndex += 2;
        }
        revalidate();
        repaint();
    }

}
