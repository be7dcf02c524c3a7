/*
 * Builds a legend of the category colors for either the rows or the columns of a project.
 * setProject picks the color model and the category metadata of the original, unfiltered dataset,
 * then _update rebuilds the panel as three vertical stacks side by side, filled round-robin with
 * one block per category vector. Each block holds the vector's name, then either a continuous
 * color-scale strip or one colored swatch label per distinct value, then a blank spacer label.
 */
package org.tornenex.genee.category;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.tornenex.genee.gui.ColorByIcon;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.HeatMapColorScheme;
import org.tornenex.genee.heatmap.HeatMapColorSchemeLegend;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * UI class to show category columns' color order.
 */
public class CategoryLegend extends JPanel {

    private MetadataModel metadata;
    private VectorColorModel colorModel;
    /**
     * True shows row categories, false shows column categories; it is fixed at construction.
     */
    private boolean rows;
    /**
     * Pixel size of each swatch icon; the label fonts are derived from it, boxSize for values and
     * boxSize + 1 for names.
     */
    private int boxSize;

    public CategoryLegend(boolean rows, int boxSize) {
        this.rows = rows;
        setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
        setBackground(Color.WHITE);
        this.boxSize = boxSize;
    }

    public void setProject(Project project) {
        // A null project leaves the current legend untouched.
        if (project != null) {
            colorModel = rows ? project.getRowColorModel() : project.getColumnColorModel();
            metadata = MetadataUtil.getCategoryColumns(rows ? project.getOriginalDataset().getRowMetadata() : project.getOriginalDataset().getColumnMetadata());
            _update();
        }
    }

    private void _update() {
        // Nothing is built until a project has supplied a color model.
        if (colorModel == null) {
            return;
        }
        // A later project replaces the legend of the earlier one.
        removeAll();
        setLayout(new FormLayout(UIUtil.rep("p:g", 3, ", 6px, "), "top:p"));
        LayoutManager2[] layouts = new LayoutManager2[3];
        JPanel[] panels = new JPanel[3];
        CellConstraints cc = new CellConstraints();
        // Panels go in layout columns 1, 3 and 5, so the even columns act as gaps between them.
        for (int i = 0, x = 1; i < panels.length; i++, x += 2) {
            panels[i] = new JPanel();
            layouts[i] = new BoxLayout(panels[i], BoxLayout.Y_AXIS);
            panels[i].setLayout(layouts[i]);
            panels[i].setBackground(Color.WHITE);
            add(panels[i], cc.xy(x, 1));
        }
        // j walks the metadata, i cycles through the panels
        for (int j = 0, i = 0; j < metadata.getMetadataCount(); j++, i++) {
            Vector vector = metadata.get(j);
            JPanel panel = panels[i];
            if (vector.getName() != null) {
                JLabel label = new JLabel(vector.getName());
                label.setFont(label.getFont().deriveFont((float) (boxSize + 1)));
                panel.add(label);
            }
            // Vectors flagged as continuous show a color-scale strip instead of per-value
            // swatches; its zero minimum size lets the layout shrink it below 200x30.
            if (MetadataUtil.getBoolean(vector, "Continuous Key")) {
                HeatMapColorScheme cs = colorModel.getContinuousColorScheme(vector);
                JComponent legend = cs.getLegend();
                legend.setPreferredSize(new Dimension(200, 30));
                legend.setMinimumSize(new Dimension());
                ((HeatMapColorSchemeLegend) legend).setScalingStringVisible(false);
                panel.add(legend);
            } else {
                Set<Object> possibleValues = VectorUtil.getValues(vector);
                for (Object value : possibleValues) {
                    String text = Formatter.toString(value);
                    Color color = colorModel.getMappedValue(vector, value);
                    JLabel label = new JLabel(text);
                    label.setFont(label.getFont().deriveFont((float) boxSize));
                    label.setIcon(new ColorByIcon(color, boxSize));
                    panel.add(label);
                }
            }
            panel.add(new JLabel(" "));
            // Wraps i back to the first panel, so five categories land in panels 0, 1, 2, 0, 1.
            if (i + 1 == panels.length) {
                i = -1;
            }
        }
        revalidate();
        repaint();
    }
}
