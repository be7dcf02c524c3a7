/*
 * Provides a Swing editor for a group-creation configuration element, where two radio buttons
 * choose between the built-in abbreviation list and a custom list. A card panel shows either an
 * editable two-column table of abbreviation and structure, or a faded picture of that table. The
 * table mirrors the element's group list plus one trailing blank row used for adding entries.
 * Edits are written into the element and the table is then rebuilt from it, with the updating flag
 * stopping that rebuild from re-entering the model listener. The move, delete and import actions
 * change the element's list, then rebuild, and updateButtons enables them from the selection.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.CreateGroupElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.CreateGroupElement.GroupData;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.MoleculeTableCellRenderer;
import beldetia.reaction.GroupDefinition;
import beldetia.reaction.GroupList;
import beldetia.reaction.StandardizerException;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class CreateGroupElementEditor extends AbstractConfigElementEditor {

    /**
     * Orders definitions by abbreviation string. The same comparator sorts DEFAULT_DEFINITION_LIST
     * and drives the binary search in the table listener, and both uses must agree for the search
     * results to be valid.
     */
    private static Comparator<GroupDefinition> definitionComparator = new Comparator<GroupDefinition>() {
        @Override
        public int compare(GroupDefinition o1, GroupDefinition o2) {
            return o1.getAbbreviation().compareTo(o2.getAbbreviation());
        }
    };

    private JTable groupTable = null;

    private JRadioButton defaultGroupsButton = null;

    private JRadioButton customGroupsButton = null;

    private JScrollPane tableScroll = null;
    private JPanel tableHolder = null;
    private JPanel disabledTablePanel = null;
    private JPanel cardPanel = null;
    private JPanel buttonPanel = null;

    /**
     * Built-in definitions, loaded once per class and sorted by abbreviation. If loading throws
     * StandardizerException the list is empty, so the combo offers nothing and no typed name
     * matches a default structure.
     */
    private static final List<GroupDefinition> DEFAULT_DEFINITION_LIST;
    static {
        List<GroupDefinition> definitionList = null;
        try {
            definitionList = GroupList.getDefaultAbbrevgroup();
        } catch (StandardizerException e) {
            definitionList = Collections.emptyList();
        }
        // The binary search in the table model listener requires this sort.
        Collections.sort(definitionList, definitionComparator);
        DEFAULT_DEFINITION_LIST = definitionList;
    }

    private JComboBox definitionNameCombo = null;

    /**
     * Lazily built editor for column 0, filled with every default abbreviation in sorted order. It
     * is editable, so names missing from the default list can also be typed.
     */
    private JComboBox getDefinitionNameCombo() {
        if (definitionNameCombo == null) {
            definitionNameCombo = new JComboBox();
            definitionNameCombo.setEditable(true);
            for (GroupDefinition definition : DEFAULT_DEFINITION_LIST) {
                definitionNameCombo.addItem(definition.getAbbreviation());
            }
        }
        return definitionNameCombo;
    }

    /**
     * True while this class itself rewrites the table model, so the model listener ignores those
     * events instead of writing them back into the element.
     */
    private boolean updating = false;

    /**
     * Rebuilds the rows from the element's group list: every row is removed, one row is added per
     * GroupData, and a blank row is appended. For example, three groups give four rows, with row 3
     * blank. The many getRowCount() - 1 checks in this class rely on that n+1 layout.
     */
    private void updateTableFromModel() {
        List<GroupData> dataList = ((CreateGroupElement)getElement()).getGroupList();
        updating = true;
        DefaultTableModel model = (DefaultTableModel)getGroupTable().getModel();
        while (model.getRowCount() > 0) {
            model.removeRow(0);
        }
        for (GroupData data : dataList) {
            model.addRow(new Object[] {data.getName(), data.getStructure()});
        }
        model.addRow(new Object[] {null, null});
        updating = false;
    }

    /**
     * A row is empty when its name is null or "" and its molecule is null or has no content. The
     * renderer and the model listener use this test.
     */
    private boolean isRowEmpty(int row) {
        String name = (String)getGroupTable().getValueAt(row, 0);
        Molecule molecule = (Molecule)getGroupTable().getValueAt(row, 1);
        return (name == null || "".equals(name)) && (molecule == null || molecule.isEmpty());
    }

    // Opens the element's structure editor instead of an in-place editor, then cancels editing right away
    private final TableCellEditor dummyEditor = new DefaultCellEditor(new JTextField()) {

        private static final long serialVersionUID = 6437304938843739497L;
        
        // Placeholder returned to JTable as the editor component; the real editing happens in the
        // element's own structure editor.
        private final JComponent component = new JComponent() {
            private static final long serialVersionUID = 7017507498535946642L;
        };

        // For a real row, asks the element to edit the molecule at that index; for the last, blank
        // row, asks it to add new group data. It then registers definitionChangeListener, which
        // removes itself after one event, so each edit adds exactly one listener.
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            if (row < getGroupTable().getRowCount() - 1) {                
                ((CreateGroupElement)getElement()).editGroupMolecule(row);
            } else {
                ((CreateGroupElement)getElement()).addGroupData();
            }
            ((CreateGroupElement)getElement()).addPropertyChangeListener("GroupDataListChanged", definitionChangeListener);
            // The cancel is deferred to a later event-queue turn so it runs after JTable has
            // finished starting this edit.
            SwingUtilities.invokeLater(new Runnable() {
               @Override
                   public void run() {
                    dummyEditor.cancelCellEditing();
                }
            });
            return component;
        }

    };

    /**
     * Hint renderer for the blank last row and for empty rows. It replaces the cell value with
     * grey guidance text, and passes false for isSelected so these rows never take selection
     * colours.
     */
    private static final TableCellRenderer HELP_TEXT_RENDERER = new DefaultTableCellRenderer() {
        
        private static final long serialVersionUID = -6536920187863978125L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, false, hasFocus, row, column);
            label.setForeground(Color.LIGHT_GRAY);
            label.setHorizontalTextPosition(SwingConstants.CENTER);
            label.setVerticalTextPosition(SwingConstants.CENTER);
            label.setAlignmentX(0.5f);
            if (column == 0) {
                label.setText("<Select or type an Abbreviation>");
            } else {
                label.setText("<Double click to edit structure>");
            }
            return label;
        }
    };

    /**
     * One-shot listener for the "GroupDataListChanged" property. The first such event from the
     * current element unregisters the listener and rebuilds the table, picking up the structure
     * set in the element's editor; events from other sources are ignored.
     */
    private final PropertyChangeListener definitionChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getSource() == getElement()) {
                getElement().removePropertyChangeListener("GroupDataListChanged", this);
                updateTableFromModel();
            }
        }
    };

    /**
     * Lazily creates the table with one initial row, which serves as the blank entry row until
     * updateTableFromModel runs.
     */
    private JTable getGroupTable() {
        if (groupTable == null) {
            groupTable = new JTable(new DefaultTableModel(new Object[] {"Abbreviation", "Structure"}, 1)) {
                private static final long serialVersionUID = 1253686426798681346L;

                @Override
                public TableCellRenderer getCellRenderer(int row, int column) {
                    // Only filled rows above the last one use the column renderers; the blank row
                    // and empty rows get hint text.
                    if (row != getRowCount() - 1 && !isRowEmpty(row)) {
                        return super.getCellRenderer(row, column);
                    }
                    return HELP_TEXT_RENDERER;
                }

            };
            // Column 0 is edited through the abbreviation combo. Column 1 is drawn as a molecule
            // and routed to dummyEditor, so a double click opens the element's structure editor.
            groupTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(getDefinitionNameCombo()));
            groupTable.getColumnModel().getColumn(1).setCellRenderer(new MoleculeTableCellRenderer());
            groupTable.getColumnModel().getColumn(1).setCellEditor(dummyEditor);
            // Writes user edits of the abbreviation column back into the element, then rebuilds
            // the table.
            groupTable.getModel().addTableModelListener(new TableModelListener() {
                @Override
                public void tableChanged(TableModelEvent e) {
                    if (!updating) {
                        if (e.getType() == TableModelEvent.UPDATE) {
                            // Only updates to column 0 are handled; a first row of -1
                            // (TableModelEvent.HEADER_ROW) marks a structure change and is
                            // skipped.
                            if (e.getColumn() == 0 && e.getFirstRow() != -1) {
                                for (int row = e.getFirstRow(); row <= e.getLastRow(); ++row) {
                                    if (!isRowEmpty(row)) {
                                        // Looks up the typed name among the defaults using a probe
                                        // definition with an empty molecule, since the comparator
                                        // reads only the abbreviation. A result of 0 or more means
                                        // a match; a negative result is an insertion point and
                                        // leaves mol as an empty Molecule.
                                        int index = Collections.binarySearch(DEFAULT_DEFINITION_LIST, 
                                                new GroupDefinition(String.valueOf(getGroupTable().getModel().getValueAt(row, 0)), new Molecule()), definitionComparator);
                                        Molecule mol = new Molecule();
                                        String name = String.valueOf(getGroupTable().getValueAt(row, 0));
                                        if (index > -1) {
                                            // Same preparation as IMPORT_DEFAULTS: the molecule
                                            // from cloneMolecule has its S-groups expanded before
                                            // it is stored.
                                            mol = DEFAULT_DEFINITION_LIST.get(index).getGroup().cloneMolecule();
                                            mol.expandSgroups();
                                        }
                                        // A name typed into a real row replaces that row's data; a
                                        // name typed into the last, blank row appends a new group.
                                        if (row < getGroupTable().getRowCount() - 1) {                                            
                                            // Keep the existing structure unless the user accepts the default one
                                            if (getGroupTable().getValueAt(row, 1) instanceof Molecule && !((Molecule)getGroupTable().getValueAt(row, 1)).isEmpty()) {
                                                // The question is asked only when the row already
                                                // holds a non-empty structure and a default was
                                                // found. For example, renaming a row with a drawn
                                                // structure to a default abbreviation and answering
                                                // No changes the name but keeps the drawing. When no
                                                // default matches, the existing structure is always
                                                // kept.
                                                if (mol.isEmpty() || JOptionPane.showConfirmDialog(getGroupTable().getRootPane(), "Do you want to update structure?", "Default group found", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                                                    mol = (Molecule)getGroupTable().getValueAt(row, 1);
                                                }
                                            }
                                            ((CreateGroupElement)getElement()).setGroupData(row, name, mol);
                                        } else {
                                            ((CreateGroupElement)getElement()).addGroupData(name, mol);
                                        }
                                    }
                                }
                                // The rebuild also restores the trailing blank row.
                                updateTableFromModel();
                            }
                        }
                        // If a change leaves the last row filled, a fresh blank row is appended.
                        // The updating flag is set so the insert event is ignored here.
                        if (!isRowEmpty(getGroupTable().getRowCount() - 1)) {
                            updating = true;
                            ((DefaultTableModel)getGroupTable().getModel()).addRow(new Object[] {null, null});
                            updating = false;
                        }
                    }
                }
            });
            // Selections are one contiguous range, which the move and delete actions treat as the
            // block min..max.
            groupTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            groupTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        updateButtons();
                    }                    
                }
            });
            // Tall rows give room for the molecule drawings.
            groupTable.setRowHeight(50);
            groupTable.getSelectionModel().setSelectionInterval(-1, -1);
        }
        return groupTable;
    }

    /**
     * Replaces the element's list with the defaults. Confirmation is needed only when at least one
     * real group row exists; declining returns focus to the table. Each default is added in sorted
     * abbreviation order with its S-groups expanded, and the table is then rebuilt.
     */
    private final Action IMPORT_DEFAULTS = new AbstractAction("", AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/importreaction.gif")) {

        private static final long serialVersionUID = 529227556153389439L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (getGroupTable().getRowCount() > 1 && JOptionPane.showConfirmDialog(getGroupTable().getRootPane(), 
                    "Do you want to import default abbreviation groups?\nCurrent list will be lost.", 
                    "Import default abbreviation groups", 
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                getGroupTable().requestFocusInWindow();
                return;
            }
            ((CreateGroupElement)getElement()).removeAllGroupData();
            for (GroupDefinition definition : DEFAULT_DEFINITION_LIST) {
                Molecule molecule = definition.getGroup().cloneMolecule();
                molecule.expandSgroups();
                ((CreateGroupElement)getElement()).addGroupData(definition.getAbbreviation(), molecule);                
            }
            updateTableFromModel();            
        }
    };

    /**
     * Moves the selected block up one place by rotation: the entry just above the block is saved,
     * each selected entry shifts up by one, and the saved entry goes to max. For example, A,B,C,D
     * with rows 2..3 selected becomes A,C,D,B, and the selection becomes 1..2. updateButtons
     * enables this only when min > 0 and the blank row is not selected.
     */
    private final Action MOVE_UP = new AbstractAction("", AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif")) {

        private static final long serialVersionUID = -6850779896378582794L;

        @Override
        public void actionPerformed(ActionEvent e) {
            int min = getGroupTable().getSelectionModel().getMinSelectionIndex();
            int max = getGroupTable().getSelectionModel().getMaxSelectionIndex();
            // Any open cell editor is stopped, or cancelled if stopping fails, before the rows are
            // replaced.
            TableCellEditor editor = getGroupTable().getCellEditor();
            if (editor != null) {
                if (!editor.stopCellEditing()) {
                    editor.cancelCellEditing();
                }
            }
            // The rotation is applied to the list returned by getGroupList, and nothing is passed
            // back to the element afterwards.
            List<GroupData> list = ((CreateGroupElement)getElement()).getGroupList();
            GroupData temp = list.get(min - 1);
            for (int i = min - 1; i < max; ++i) {
                list.set(i, list.get(i + 1));
            }
            list.set(max, temp);
            updateTableFromModel();
            getGroupTable().getSelectionModel().setSelectionInterval(min - 1, max - 1);
            getGroupTable().scrollRectToVisible(getGroupTable().getCellRect(min - 1, 0, true));
        }
    };

    /**
     * Mirror of MOVE_UP: the entry just below the block is saved, each selected entry shifts down
     * by one from the bottom, and the saved entry goes to min. For example, A,B,C,D with rows 0..1
     * selected becomes C,A,B,D, and the selection becomes 1..2.
     */
    private final Action MOVE_DOWN = new AbstractAction("", AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif")) {

        private static final long serialVersionUID = -9033319957551300646L;

        @Override
        public void actionPerformed(ActionEvent e) {
            int min = getGroupTable().getSelectionModel().getMinSelectionIndex();
            int max = getGroupTable().getSelectionModel().getMaxSelectionIndex();
            TableCellEditor editor = getGroupTable().getCellEditor();
            if (editor != null) {
                if (!editor.stopCellEditing()) {
                    editor.cancelCellEditing();
                }
            }
            List<GroupData> list = ((CreateGroupElement)getElement()).getGroupList();
            // max + 1 must be a real group, which updateButtons ensures by requiring max <
            // getRowCount() - 2.
            GroupData temp = list.get(max + 1);
            for (int i = max; i >= min; --i) {
                list.set(i + 1, list.get(i));
            }
            list.set(min, temp);
            updateTableFromModel();
            getGroupTable().getSelectionModel().setSelectionInterval(min + 1, max + 1);
            getGroupTable().scrollRectToVisible(getGroupTable().getCellRect(max + 1, 0, true));
        }
    };

    /**
     * After confirmation, removes every selected group. The message uses the plural when more than
     * one row is selected.
     */
    private final Action DELETE_SELECTED = new AbstractAction("", AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/clear.gif")) {

        private static final long serialVersionUID = -7807954099697722026L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (JOptionPane.showConfirmDialog(getGroupTable().getRootPane(), 
                    "Do you want to remove selected abbreviation group" + (getGroupTable().getSelectedRowCount() > 1 ? "s" : "") + "?", 
                    "Import default abbreviation groups", 
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                getGroupTable().requestFocusInWindow();
                return;
            }
            int min = getGroupTable().getSelectionModel().getMinSelectionIndex();
            int max = getGroupTable().getSelectionModel().getMaxSelectionIndex();
            TableCellEditor editor = getGroupTable().getCellEditor();
            if (editor != null) {
                if (!editor.stopCellEditing()) {
                    editor.cancelCellEditing();
                }
            }
            // Each removal shifts the later entries down, so index min is removed max - min + 1
            // times. For example, selecting rows 1..3 makes three removeGroupData(1) calls.
            for (int i = 0; i < max - min + 1; ++i) {
                ((CreateGroupElement)getElement()).removeGroupData(min);
            }
            updateTableFromModel();
        }
    };



    private void updateButtons() {
        // The first row and the blank row cannot move up.
        MOVE_UP.setEnabled(getGroupTable().getSelectionModel().getMinSelectionIndex() > 0 && getGroupTable().getSelectionModel().getMaxSelectionIndex() < getGroupTable().getRowCount() - 1);
        // Moving down needs a selection that ends above the last real group. With three groups
        // (four rows), max must be at most 1.
        MOVE_DOWN.setEnabled(getGroupTable().getSelectionModel().getMaxSelectionIndex() > -1 && getGroupTable().getSelectionModel().getMaxSelectionIndex() < getGroupTable().getRowCount() - 2);
        // Delete needs a selection that excludes the blank row.
        DELETE_SELECTED.setEnabled(getGroupTable().getSelectedRowCount() > 0 && getGroupTable().getSelectionModel().getMaxSelectionIndex() < getGroupTable().getRowCount() - 1);
    }

    /**
     * Sets the tooltips for the icon-only action buttons.
     */
    public CreateGroupElementEditor() {
        IMPORT_DEFAULTS.putValue(Action.SHORT_DESCRIPTION, "Import BeldeTia Default Abbreviation Groups");
        MOVE_UP.putValue(Action.SHORT_DESCRIPTION, "Move selected values upwards in the list");
        MOVE_DOWN.putValue(Action.SHORT_DESCRIPTION, "Move selected values downwards in the list");
        DELETE_SELECTED.putValue(Action.SHORT_DESCRIPTION, "Removes selected Groups from the list");
    }

    /**
     * Shared by both radio buttons. It stores "default" or "custom" as the element's list type and
     * shows the matching card. setElement also calls it with a null event to bring the panel in
     * line with a newly set element.
     */
    private final Action SELECT_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 6567477875602595769L;
        @Override
        public void actionPerformed(ActionEvent e) {
            if (getDefaultGroupsButton().isSelected()) {
                ((CreateGroupElement)getElement()).setListType("default");
                ((CardLayout)getCardPanel().getLayout()).show(getCardPanel(), "disabled");
            } else if (getCustomGroupsButton().isSelected()) {
                ((CreateGroupElement)getElement()).setListType("custom");
                ((CardLayout)getCardPanel().getLayout()).show(getCardPanel(), "enabled");
            }
            getTableScroll().repaint();
        }
    };

    /**
     * Lazy getter; the button fires SELECT_ACTION when it is clicked.
     */
    private JRadioButton getDefaultGroupsButton() {
        if (defaultGroupsButton == null) {
            defaultGroupsButton = new JRadioButton(SELECT_ACTION);
            defaultGroupsButton.setText("Use default abbreviated groups");
        }
        return defaultGroupsButton;
    }

    private JRadioButton getCustomGroupsButton() {
        if (customGroupsButton == null) {
            customGroupsButton = new JRadioButton(SELECT_ACTION);
            customGroupsButton.setText("Define abbreviated groups");
        }
        return customGroupsButton;
    }

    /**
     * Putting both buttons in one ButtonGroup makes their selection exclusive.
     */
    @Override
    protected void initialize() {
        super.initialize();
        ButtonGroup group = new ButtonGroup();
        group.add(getCustomGroupsButton());
        group.add(getDefaultGroupsButton());
    }

    /**
     * The element is cast to CreateGroupElement throughout. Any list type other than "custom",
     * including null, selects the default button, and the closing SELECT_ACTION call then stores
     * "default" on the element.
     */
    @Override
    public void setElement(ConfigElement element) {
        super.setElement(element);
        if ("custom".equals(((CreateGroupElement) getElement()).getListType())) {
            getCustomGroupsButton().setSelected(true);
        } else {
            getDefaultGroupsButton().setSelected(true);
        }
        updateTableFromModel();
        updateButtons();
        SELECT_ACTION.actionPerformed(null);
    }

    // Paints the table faded out, shown while the default groups are in use
    private JPanel getDisabledTablePanel() {
        if (disabledTablePanel == null) {
            disabledTablePanel = new JPanel() {
                
                private static final long serialVersionUID = -2593751314282436032L;

                @Override
                public void paint(Graphics g) {
                    super.paint(g);
                    Graphics2D g2 = (Graphics2D)g.create();
                    getTableScroll().paint(g2);
                    g2.setColor(new Color(1.0f, 1.0f, 1.0f, 0.8f));
                    g2.fillRect(0, 0, getWidth(), getHeight());
                    g2.dispose();
                }

            };
        }
        return disabledTablePanel;
    }

    /**
     * Stacks the four icon-only action buttons vertically. Each button gets the same 23x23
     * minimum, preferred and maximum size so that BoxLayout does not stretch it.
     */
    private JPanel getButtonPanel() {
        if (buttonPanel == null) {
            buttonPanel = new JPanel();
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
            buttonPanel.add(new JButton(MOVE_UP));
            buttonPanel.add(new JButton(MOVE_DOWN));
            buttonPanel.add(new JButton(IMPORT_DEFAULTS));
            buttonPanel.add(new JButton(DELETE_SELECTED));
            for (Component component : buttonPanel.getComponents()) {
                component.setMinimumSize(new Dimension(23, 23));
                component.setPreferredSize(new Dimension(23, 23));
                component.setMaximumSize(new Dimension(23, 23));
            }
        }
        return buttonPanel;
    }

    /**
     * Places the table in the centre and the action buttons on its right; this is the "enabled"
     * card.
     */
    private JPanel getTableHolder() {
        if (tableHolder == null) {
            tableHolder = new JPanel(new BorderLayout());
            tableHolder.add(getTableScroll(), BorderLayout.CENTER);
            tableHolder.add(getButtonPanel(), BorderLayout.EAST);
        }
        return tableHolder;
    }

    private JScrollPane getTableScroll() {
        if (tableScroll == null) {
            // With horizontal scrolling turned off, the columns are fitted to the viewport width.
            tableScroll = new JScrollPane(getGroupTable(), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            tableScroll.getViewport().setBackground(Color.WHITE);
        }
        return tableScroll;
    }

    /**
     * The card names "enabled" and "disabled" must match the names SELECT_ACTION shows.
     */
    private JPanel getCardPanel() {
        if (cardPanel == null) {
            cardPanel = new JPanel(new CardLayout());
            cardPanel.add(getTableHolder(), "enabled");
            cardPanel.add(getDisabledTablePanel(), "disabled");
        }
        return cardPanel;
    }

    @Override
    protected LayoutManager getMainLayout() {
        // A single content column between 4dlu margins. Rows 2, 4, 6 and 8 hold the title, the two
        // radio buttons and the card panel, and only row 8 grows.
        return new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu, min, 2dlu, min, 2dlu, min, 2dlu, fill:min:grow, 4dlu");
    }

    @Override
    protected void addComponents() {
        CellConstraints cc = new CellConstraints();
        mainPanel.add(getTitle("Specify Create Group Options"), cc.xy(2, 2));
        mainPanel.add(getDefaultGroupsButton(), cc.xy(2, 4));
        mainPanel.add(getCustomGroupsButton(), cc.xy(2, 6));
        mainPanel.add(getCardPanel(), cc.xy(2, 8));
    }

}
