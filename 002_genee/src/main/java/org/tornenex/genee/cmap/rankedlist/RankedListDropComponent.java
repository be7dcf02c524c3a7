package org.tornenex.genee.cmap.rankedlist;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.filter.RankedListFilterableAttribute;
import org.tornenex.genee.gui.grid.DragDropComponent;
import org.tornenex.genee.gui.grid.DropListPanel;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.rankedlist.RankedList;

/**
 * The side panel of a ranked list view: the attributes of the instances, to be dragged on to the
 * panels that filter the instances shown in the highlight track (Instances), put them in lanes
 * (Group Rows By, Group Columns By), size them (Size By) and color them (Color By, with its
 * legend).
 */
public class RankedListDropComponent {

    private static final Class<?>[] ATTRIBUTE_TYPES = {RankedListFilterableAttribute.class, DragDropComponent.class};

    private final RankedListFilterableAttribute[] attributes;

    private final HighlightTrack highlightTrack;

    private final RankedListFilterDropPanel instancesPanel;

    private final DropListPanel groupRowsByPanel;

    private final DropListPanel groupColumnsByPanel;

    private final DropListPanel sizeByPanel;

    private final DropListPanel colorByPanel;

    private final JPanel panel = new JPanel();

    public RankedListDropComponent(RankedList rankedList, VectorColorModel colorModel) {
        List<RankedListFilterableAttribute> list = new ArrayList<RankedListFilterableAttribute>(
                RankedListMetadataDragComponent.createAttributes(rankedList));
        list.add(new RankedListMetadataDragComponent.AdvancedQueryAttribute("Search", rankedList));
        attributes = list.toArray(new RankedListFilterableAttribute[0]);

        instancesPanel = new RankedListFilterDropPanel(rankedList);
        highlightTrack = new HighlightTrack(instancesPanel.getRankedListFilterCollection(), colorModel);
        groupRowsByPanel = new DropListPanel(ATTRIBUTE_TYPES, false, true, null, "Group Rows By") {
            @Override
            public void notifyChanged(String sourceOwnerName, String destOwnerName) {
                highlightTrack.setGroupRowsBy(getSuppliers(this));
            }
        };
        groupColumnsByPanel = new DropListPanel(ATTRIBUTE_TYPES, false, true, null, "Group Columns By") {
            @Override
            public void notifyChanged(String sourceOwnerName, String destOwnerName) {
                highlightTrack.setGroupColumnsBy(getSuppliers(this));
            }
        };
        sizeByPanel = new DropListPanel(ATTRIBUTE_TYPES, false, true, null, "Size By") {
            @Override
            public void notifyChanged(String sourceOwnerName, String destOwnerName) {
                if (keepLast(this)) {
                    Object attribute = getLast(this);
                    highlightTrack.setSizeBy(attribute != null ? ((RankedListFilterableAttribute) attribute).getFilterValuesSupplier() : null,
                            attribute instanceof RankedListMetadataDragComponent.RankedListAttribute
                                    && ((RankedListMetadataDragComponent.RankedListAttribute) attribute).isNumber());
                }
            }
        };
        colorByPanel = new DropListPanel(ATTRIBUTE_TYPES, false, true, null, "Color By") {
            @Override
            public void notifyChanged(String sourceOwnerName, String destOwnerName) {
                if (keepLast(this)) {
                    Object attribute = getLast(this);
                    highlightTrack.setColorBy(attribute != null ? ((RankedListFilterableAttribute) attribute).getFilterValuesSupplier() : null);
                }
            }
        };

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JLabel attributesLabel = new JLabel("Attributes");
        panel.add(attributesLabel);
        panel.add(new RankedListMetadataDragComponent(rankedList, attributes).getComponent());
        panel.add(instancesPanel.getComponent());
        panel.add(instancesPanel.getFilterLabel());
        panel.add(groupRowsByPanel.getComponent());
        panel.add(groupColumnsByPanel.getComponent());
        panel.add(sizeByPanel.getComponent());
        panel.add(colorByPanel.getComponent());
        panel.add(new ColorByLegend(highlightTrack));
        for (java.awt.Component c : panel.getComponents()) {
            ((JComponent) c).setAlignmentX(JComponent.LEFT_ALIGNMENT);
        }
    }

    /**
     * Size and color take one attribute: a new one replaces the one before. True when the panel
     * already held at most one.
     */
    private static boolean keepLast(DropListPanel p) {
        List<DragDropComponent> components = p.getDragDropComponents();
        if (components.size() > 1) {
            p.removeDragDropComponent(components.get(0), false);
            return false;
        }
        return true;
    }

    private static Object getLast(DropListPanel p) {
        List<Object> data = p.getDroppedData();
        return data.isEmpty() ? null : data.get(data.size() - 1);
    }

    private static Vector[] getSuppliers(DropListPanel p) {
        List<Object> data = p.getDroppedData();
        if (data.isEmpty()) {
            return null;
        }
        Vector[] suppliers = new Vector[data.size()];
        for (int i = 0; i < suppliers.length; i++) {
            suppliers[i] = ((RankedListFilterableAttribute) data.get(i)).getFilterValuesSupplier();
        }
        return suppliers;
    }

    /**
     * The attribute of that name (its text), or null.
     */
    public static RankedListFilterableAttribute getFilterAttributeByName(RankedListFilterableAttribute[] attributes, String name) {
        for (RankedListFilterableAttribute attribute : attributes) {
            if (attribute.toString().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    public RankedListFilterableAttribute[] getAttributes() {
        return attributes;
    }

    public HighlightTrack getHighlightTrack() {
        return highlightTrack;
    }

    public RankedListFilterDropPanel getInstancesPanel() {
        return instancesPanel;
    }

    public DropListPanel getGroupRowsByPanel() {
        return groupRowsByPanel;
    }

    public DropListPanel getGroupColumnsByPanel() {
        return groupColumnsByPanel;
    }

    public DropListPanel getSizeByPanel() {
        return sizeByPanel;
    }

    public DropListPanel getColorByPanel() {
        return colorByPanel;
    }

    public JComponent getComponent() {
        return panel;
    }
}
