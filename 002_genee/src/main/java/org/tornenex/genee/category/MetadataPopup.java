/*
 * Fills a caller-supplied JPopupMenu with the context menu for one row or column metadata vector,
 * built once in the constructor. With a vector it offers moving, display and chart toggles,
 * data-type conversion, a discrete flag and deletion; without one it offers only the annotation
 * editor. Every action writes properties on the vector or changes the MetadataModel or dataset,
 * then fires the Project's row or column metadata event, chosen by rows. Menu items read the
 * vector's properties only when they are built, so their check states are a snapshot.
 */
package org.tornenex.genee.category;

import beldetia.struc.Molecule;

import com.google.common.base.Objects;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.tornenex.genee.application.UserUtil;
import org.tornenex.genee.gui.ButtonGroupHelper;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.actions.MetadataDataType;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

public class MetadataPopup {

    /**
     * Client-property key that links each Data Type item to its MetadataDataType, read back by the
     * shared listener.
     */
    private static final String TYPE = "org.tornenex.genee.type";

    private Project project;
    private JPopupMenu popupMenu;
    private boolean rows;
    private MetadataModel metadataModel;
    private HeatMapPanel heatMapPanel;
    /**
     * Used only as the prefix of the "<key>_order" property that the Move actions write, so an
     * order set here is kept per key.
     */
    private Object key;
    private Vector vector;

    public enum MOVE_MODE {
        NONE,
        REVERSED,
        NORMAL
    }

    /**
     * NONE omits the Move submenu; REVERSED swaps the sign of each move step, so the same label
     * moves the vector the other way in index terms.
     */
    private MOVE_MODE moveMode;

    /**
     * Fields are assigned before buildMenu because the builder and every listener it installs read
     * them. Items are appended to the given popupMenu rather than to a new one.
     */
    public MetadataPopup(final HeatMapPanel heatMapPanel,
                         final Project project,
                         final MetadataModel metadataModel,
                         final Vector vector,
                         final JPopupMenu popupMenu,
                         final boolean rows,
                         final MOVE_MODE moveMode,
                         final Object key) {
        this.heatMapPanel = heatMapPanel;
        this.vector = vector;
        this.project = project;
        this.metadataModel = metadataModel;
        this.popupMenu = popupMenu;
        this.rows = rows;
        this.key = key;
        this.moveMode = moveMode;
        buildMenu(true);
    }

    /**
     * With a vector, adds a disabled title item, then Move (unless NONE), Display, Data Type,
     * Discrete and Delete; with a null vector only the final annotation item. enableDelete
     * controls whether Delete is clickable; the constructor passes true.
     */
    private void buildMenu(boolean enableDelete) {

        if (vector != null) {

            JMenuItem menuItem = new JMenuItem(vector.getName());
            menuItem.setEnabled(false);
            popupMenu.add(menuItem);
            popupMenu.addSeparator();


            if (moveMode != MOVE_MODE.NONE) {
                final JMenu moveMenu = new JMenu("Move");
                moveMenu.add(new AbstractAction(rows ? "Right" : "Up") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Reset the order of all vectors to their current positions before moving this one
                        int count = metadataModel.getMetadataCount();
                        for (int i = 0; i < count; i++) {
                            metadataModel.get(i).setProperty(key + "_order", i);
                        }
                        // Example: with four vectors ordered 0 to 3, moving index 2 in NORMAL mode
                        // stores 0.9, which falls between the orders 0 and 1. The extra 0.1 avoids
                        // a tie with the neighbor, and the reset above keeps fractions left by
                        // earlier moves from skewing the step. At index 0 the result is -1.1,
                        // still below every other order.
                        float index = metadataModel.getColumnIndex(vector.getName());
                        index = moveMode == MOVE_MODE.REVERSED ? index + 1.1f : index - 1.1f;
                        vector.setProperty(key + "_order", index);
                        if (rows) {
                            project.fireRowMetadataChanged();
                        } else {
                            project.fireColumnMetadataChanged();
                        }
                    }
                });
                moveMenu.add(new AbstractAction(rows ? "Left" : "Down") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Reset the order of all vectors to their current positions before moving this one
                        int count = metadataModel.getMetadataCount();
                        for (int i = 0; i < count; i++) {
                            metadataModel.get(i).setProperty(key + "_order", i);
                        }
                        float index = metadataModel.getColumnIndex(vector.getName());
                        // Mirror of the other direction: the step sign is swapped, so in NORMAL
                        // mode index 2 becomes 3.1, past the order 3.
                        index = moveMode == MOVE_MODE.REVERSED ? index - 1.1f : index + 1.1f;
                        vector.setProperty(key + "_order", index);
                        if (rows) {
                            project.fireRowMetadataChanged();
                        } else {
                            project.fireColumnMetadataChanged();
                        }
                    }
                });
                popupMenu.add(moveMenu);
            }

            final JMenu displayMenu = new JMenu("Display");


            displayMenu.add(createCheckBoxMenuItem("Color", "Color Visible", Boolean.TRUE, null));
            displayMenu.add(createCheckBoxMenuItem("Text", "Text Visible", Boolean.TRUE, null));
            // Text Color also sets or removes "Text Visible", so turning it on shows text and
            // turning it off removes the text flag too.
            displayMenu.add(createCheckBoxMenuItem("Text Color", "Text Color Visible", Boolean.TRUE, new Object[]{"Text Visible"}));
            displayMenu.add(createCheckBoxMenuItem("Tooltip", "Tooltip Visible", Boolean.TRUE, null));

            final JMenu showChartMenu = new JMenu("Chart");
            // Chart items are separate check boxes on one property, so each is checked only if
            // "Chart Style" equals its value; "(None)" is checked when the property reads as null.
            showChartMenu.add(createCheckBoxMenuItem("(None)", "Chart Style", null, null));
            showChartMenu.add(createCheckBoxMenuItem("Bar", "Chart Style", Integer.valueOf(MetadataUtil.STYLE_BARS), null));
            showChartMenu.add(createCheckBoxMenuItem("Line", "Chart Style", Integer.valueOf(MetadataUtil.STYLE_LINES), null));
            showChartMenu.add(createCheckBoxMenuItem("Point", "Chart Style", Integer.valueOf(MetadataUtil.STYLE_POINTS), null));
            displayMenu.add(showChartMenu);

            final Class<?> c = vector.getColumnClass();
            // Charts are offered only when the vector's column class is numeric.
            showChartMenu.setEnabled(Number.class.isAssignableFrom(c));


            popupMenu.add(displayMenu);

            popupMenu.addSeparator();


            JMenu dataTypeMenu = new JMenu("Data Type");
            // Shared by all data-type items. It reads the item's MetadataDataType from the TYPE
            // client property and converts only when the target class differs from the current
            // one, so picking the current type again does nothing. On IllegalArgumentException an
            // error dialog appears over the focused component and no change event fires.
            ActionListener dataTypeListener = new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    JCheckBoxMenuItem source = (JCheckBoxMenuItem) e.getSource();
                    MetadataDataType newMetadataType = (MetadataDataType) source.getClientProperty(TYPE);
                    Class<?> newClass = MetadataDataType.getClass(newMetadataType);
                    if (!newClass.equals(vector.getColumnClass())) {
                        try {
                            DatasetUtil.changeDataType(project, rows, vector.getName(), newMetadataType);
                            if (rows) {
                                project.fireRowMetadataChanged();
                            } else {
                                project.fireColumnMetadataChanged();
                            }
                        } catch (IllegalArgumentException x) {
                            UIUtil.showErrorDialog(
                                    KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(),
                                    x.getMessage());
                        }

                    }
                }
            };

            ButtonGroupHelper bg = new ButtonGroupHelper();
            // ButtonGroupHelper groups these items; each starts checked when the vector's current
            // column class is assignable to that type.
            JCheckBoxMenuItem textDataType = bg.createCheckBoxMenuItem(MetadataDataType.TEXT.toString(),
                    String.class.isAssignableFrom(c));
            textDataType.putClientProperty(TYPE, MetadataDataType.TEXT);
            textDataType.addActionListener(dataTypeListener);
            dataTypeMenu.add(textDataType);

            JCheckBoxMenuItem numberDataType = (bg.createCheckBoxMenuItem(MetadataDataType.NUMBER.toString(),
                    Number.class.isAssignableFrom(c)));
            numberDataType.putClientProperty(TYPE, MetadataDataType.NUMBER);
            numberDataType.addActionListener(dataTypeListener);
            dataTypeMenu.add(numberDataType);

            JCheckBoxMenuItem urlDataType = (bg.createCheckBoxMenuItem(MetadataDataType.URL.toString(),
                    URL.class.isAssignableFrom(c)));
            urlDataType.putClientProperty(TYPE, MetadataDataType.URL);
            urlDataType.addActionListener(dataTypeListener);
            dataTypeMenu.add(urlDataType);

            JCheckBoxMenuItem dateDataType = (bg.createCheckBoxMenuItem(MetadataDataType.DATE.toString(),
                    Date.class.isAssignableFrom(c)));
            dateDataType.putClientProperty(TYPE, MetadataDataType.DATE);
            dateDataType.addActionListener(dataTypeListener);
            dataTypeMenu.add(dateDataType);

            // The molecule type is listed only when UserUtil.isBroadUser() returns true.
            if (UserUtil.isBroadUser()) {
                JCheckBoxMenuItem moleculeDataType = (bg.createCheckBoxMenuItem(MetadataDataType.MOLECULE.toString(),
                        Molecule.class.isAssignableFrom(c)));
                moleculeDataType.putClientProperty(TYPE, MetadataDataType.MOLECULE);
                moleculeDataType.addActionListener(dataTypeListener);
                dataTypeMenu.add(moleculeDataType);
            }

            popupMenu.add(dataTypeMenu);

            // Checked when "Continuous Key" equals Boolean.FALSE; selecting stores FALSE and
            // deselecting removes the property. Enabled only for numeric columns.
            JMenuItem discreteMenuItem = createCheckBoxMenuItem("Discrete", "Continuous Key", Boolean.FALSE, null);
            discreteMenuItem.setEnabled(Number.class.isAssignableFrom(c)); // NUMBER data type required
            popupMenu.add(discreteMenuItem);

            popupMenu.addSeparator();


            JMenuItem delete = new JMenuItem("Delete");
            delete.addActionListener(
                    new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // The index is looked up by name at click time, so removal uses the
                            // vector's position then, not when the menu was built.
                            if (UIUtil.showOkCancelDialog(popupMenu, "Are you sure you want to delete " + vector.getName() + "?", "")) {
                                metadataModel.remove(metadataModel.getColumnIndex(vector.getName()));
                                if (rows) {
                                    project.fireRowMetadataChanged();
                                } else {
                                    project.fireColumnMetadataChanged();
                                }
                            }
                        }
                    }
            );
            delete.setEnabled(enableDelete);
            popupMenu.add(delete);
            popupMenu.addSeparator();

        }

        String str = vector != null ? "More Options" : ("Edit " + (rows ? "Row" : "Column") + " Annotations");
        popupMenu.add(new AbstractAction(str + "\u2026") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (rows) {
                    heatMapPanel.getHeatMapEditorKit().getEditRowAnnotationsAction().actionPerformed(e);
                } else {
                    heatMapPanel.getHeatMapEditorKit().getEditColumnAnnotationsAction().actionPerformed(e);
                }
            }
        });
    }

    /**
     * Starts checked when the vector's property under key equals selectedValue, compared with
     * Guava's null-safe Objects.equal. Selecting writes selectedValue to key and to every
     * additionalKeys entry; deselecting removes them all. Either way it then fires the row or
     * column metadata change event.
     */
    private JMenuItem createCheckBoxMenuItem(final String text,
                                             final Object key,
                                             final Object selectedValue,
                                             final Object[] additionalKeys) {
        final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(text, Objects.equal(selectedValue, vector.getProperty(key)));
        menuItem.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (menuItem.isSelected()) {
                            vector.setProperty(key, selectedValue);
                            if (additionalKeys != null) {
                                for (Object additionalKey : additionalKeys) {
                                    vector.setProperty(additionalKey, selectedValue);
                                }
                            }
                        } else {
                            vector.removeProperty(key);
                            if (additionalKeys != null) {
                                for (Object additionalKey : additionalKeys) {
                                    vector.removeProperty(additionalKey);
                                }
                            }
                        }
                        if (rows) {
                            project.fireRowMetadataChanged();
                        } else {
                            project.fireColumnMetadataChanged();
                        }
                    }
                }
        );

        return menuItem;
    }
}
