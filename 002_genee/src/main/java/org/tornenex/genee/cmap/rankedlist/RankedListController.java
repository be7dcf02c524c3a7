package org.tornenex.genee.cmap.rankedlist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.rankedlist.DatasetRankedList;
import org.tornenex.genee.matrix.rankedlist.DefaultRankedListCollection;
import org.tornenex.genee.matrix.rankedlist.RankedList;

/**
 * Drives a ranked list view: one table column per ranked list, one table row per rank. A cell
 * shows the item at that rank (its first row-metadata value), tinted red for positive and blue for
 * negative scores; the tooltip gives the score. The column names come from the column-metadata
 * field chosen as "label by". Beside the table each list is drawn whole with the instances of the
 * highlight track marked; the side panel (built on the prototype list, whose ids all lists share)
 * chooses, groups, sizes and colors those instances.
 */
public class RankedListController {

    private DefaultRankedListCollection rankedListCollection;
    private RankedList prototypeRankedList;
    private List<String> labelByChoices;
    private String labelBy;
    private boolean syncSelection = true;
    private RankedListTableModel tableModel = new RankedListTableModel();
    private JTable table;
    private ChangeListener collectionListener;
    private RankedListDropComponent dropComponent;
    private JPanel rankedListsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
    private JSplitPane component;

    public RankedListController(DefaultRankedListCollection rankedListCollection, RankedList prototypeRankedList,
            List<String> labelByChoices, String labelBy) {
        this.rankedListCollection = rankedListCollection;
        this.prototypeRankedList = prototypeRankedList;
        this.labelByChoices = labelByChoices;
        this.labelBy = labelBy;
        table = new JTable(tableModel);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setDefaultRenderer(Object.class, new ScoreCellRenderer());
        dropComponent = new RankedListDropComponent(prototypeRankedList, rankedListCollection.getRowColorModel());
        collectionListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                tableModel.fireTableStructureChanged();
                rebuildRankedListComponents();
            }
        };
        rankedListCollection.addChangeListener(collectionListener);
        rankedListsPanel.setBackground(Color.WHITE);
        JSplitPane views = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                UIUtil.createNoBorderScrollPane(rankedListsPanel), UIUtil.createNoBorderScrollPane(table));
        component = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                UIUtil.createNoBorderScrollPane(dropComponent.getComponent()), views);
        rebuildRankedListComponents();
    }

    /**
     * One drawing of each list, named above it.
     */
    private void rebuildRankedListComponents() {
        rankedListsPanel.removeAll();
        for (int i = 0, n = rankedListCollection.getRankedListCount(); i < n; i++) {
            RankedList rankedList = rankedListCollection.getRankedList(i);
            JPanel p = new JPanel(new BorderLayout());
            p.setOpaque(false);
            p.add(new JLabel(rankedList.getName()), BorderLayout.NORTH);
            p.add(new RankedListComponent(rankedList, dropComponent.getHighlightTrack()));
            rankedListsPanel.add(p);
        }
        rankedListsPanel.revalidate();
        rankedListsPanel.repaint();
    }

    public HighlightTrack getHighlightTrack() {
        return dropComponent.getHighlightTrack();
    }

    public RankedListDropComponent getDropComponent() {
        return dropComponent;
    }

    public void dispose() {
        rankedListCollection.removeChangeListener(collectionListener);
    }

    public JComponent getComponent() {
        return component;
    }

    public String getLabelBy() {
        return labelBy;
    }

    public List<String> getLabelByChoices() {
        return labelByChoices;
    }

    public RankedList getPrototypeRankedList() {
        return prototypeRankedList;
    }

    public DefaultRankedListCollection getRankedListCollection() {
        return rankedListCollection;
    }

    public boolean isSyncSelection() {
        return syncSelection;
    }

    /**
     * Names the lists by another column-metadata field.
     */
    public void setLabelBy(String labelBy) {
        this.labelBy = labelBy;
        for (int i = 0, n = rankedListCollection.getRankedListCount(); i < n; i++) {
            RankedList rankedList = rankedListCollection.getRankedList(i);
            if (rankedList instanceof DatasetRankedList) {
                ((DatasetRankedList) rankedList).setLabelBy(labelBy);
            }
        }
        rankedListCollection.notifyListeners();
    }

    public void setSyncSelection(boolean syncSelection) {
        this.syncSelection = syncSelection;
    }

    private class RankedListTableModel extends AbstractTableModel {

        public int getColumnCount() {
            return rankedListCollection.getRankedListCount();
        }

        @Override
        public String getColumnName(int column) {
            return rankedListCollection.getRankedList(column).getName();
        }

        public int getRowCount() {
            int rows = 0;
            for (int i = 0, n = rankedListCollection.getRankedListCount(); i < n; i++) {
                rows = Math.max(rows, rankedListCollection.getRankedList(i).size());
            }
            return rows;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            RankedList rankedList = rankedListCollection.getRankedList(columnIndex);
            if (rowIndex >= rankedList.size()) {
                return null;
            }
            MetadataModel metadata = rankedList.getMetadata();
            return metadata.getMetadataCount() > 0 ? metadata.get(0).getValue(rowIndex) : rankedList.getId(rowIndex);
        }
    }

    private class ScoreCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value == null ? "" : Formatter.toString(value), isSelected,
                    hasFocus, row, column);
            RankedList rankedList = rankedListCollection.getRankedList(table.convertColumnIndexToModel(column));
            if (value == null || isSelected) {
                setToolTipText(null);
                if (!isSelected) {
                    setBackground(Color.WHITE);
                }
                return this;
            }
            float score = rankedList.getScore(row);
            setToolTipText(Formatter.toString(score));
            if (score > 0) {
                setBackground(new Color(255, 200, 200));
            } else if (score < 0) {
                setBackground(new Color(200, 200, 255));
            } else {
                setBackground(Color.WHITE);
            }
            return this;
        }
    }
}
