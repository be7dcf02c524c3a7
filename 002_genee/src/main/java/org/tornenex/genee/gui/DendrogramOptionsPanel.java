package org.tornenex.genee.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.tornenex.genee.clustering.hierarchical.AbstractDendrogramPanel;
import org.tornenex.genee.clustering.hierarchical.AbstractDendrogramPanel.NodeScoreSource;
import org.tornenex.genee.heatmap.HeatMapPanel;

/**
 * The node options of a row or column dendrogram: whether the node scores shown are the ones
 * loaded from a file or the ones computed.
 */
public class DendrogramOptionsPanel extends JPanel {

    public DendrogramOptionsPanel(HeatMapPanel heatMapPanel, boolean rows) {
        final AbstractDendrogramPanel dendrogramPanel = rows ? heatMapPanel.getRowDendrogramPanel()
                : heatMapPanel.getColumnDendrogramPanel();
        FormBuilder formBuilder = new FormBuilder(this);
        formBuilder.addSeparator((rows ? "Row" : "Column") + " Dendrogram Node Scores");
        final JRadioButton staticButton = new JRadioButton("Scores loaded from a file",
                dendrogramPanel.getNodeScoreSource() == NodeScoreSource.NODE_SCORE_SOURCE_STATIC);
        JRadioButton dynamicButton = new JRadioButton("Computed scores",
                dendrogramPanel.getNodeScoreSource() == NodeScoreSource.NODE_SCORE_SOURCE_DYNAMIC);
        ButtonGroup group = new ButtonGroup();
        group.add(staticButton);
        group.add(dynamicButton);
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dendrogramPanel.setNodeScoreSource(staticButton.isSelected() ? NodeScoreSource.NODE_SCORE_SOURCE_STATIC
                        : NodeScoreSource.NODE_SCORE_SOURCE_DYNAMIC);
            }
        };
        staticButton.addActionListener(listener);
        dynamicButton.addActionListener(listener);
        formBuilder.nextRow();
        formBuilder.addFirstColumn(staticButton);
        formBuilder.nextRow();
        formBuilder.addFirstColumn(dynamicButton);
    }
}
