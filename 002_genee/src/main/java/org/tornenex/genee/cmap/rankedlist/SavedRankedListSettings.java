/*
 * Captures the ranked-list view's layout (row and column grouping, size and color attributes,
 * check-box filter selections) into a plain object, writes it to XML and reads it back with
 * XStream, and replays it onto drop panels. The constructor reads state from a HighlightTrack and
 * the filter panel. toXML and fromXML share one setup from getXStream, so element aliases match in
 * both directions. load looks each saved name up in the supplied attributes and drops the matches;
 * it reads back names and filter selections, not the sort fields setGroupBy records.
 */
package org.tornenex.genee.cmap.rankedlist;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.tornenex.genee.filter.CheckBoxListFilterUI;
import org.tornenex.genee.filter.CheckBoxSelectorComponent;
import org.tornenex.genee.filter.RankedListFilterableAttribute;
import org.tornenex.genee.gui.grid.DropListPanel;
import org.tornenex.genee.matrix.Comparators;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

public class SavedRankedListSettings {

    /**
     * One grouping attribute: its name plus how it was sorted; sortOrder holds the full ordered
     * value list only when the flag is CUSTOM and stays null for ASCENDING and DESCENDING.
     */
    private static class GroupBy {
        private static enum SORT_ORDER {ASCENDING, DESCENDING, CUSTOM}

        private String name;
        private Object[] sortOrder;
        private SORT_ORDER sortOrderFlag;
    }

    /**
     * Name of the sizing attribute and whether the track treats it as continuous, taken from
     * isSizeByContinuous.
     */
    private static class SizeBy {
        private String name;
        private boolean continuous;
    }

    /**
     * Here continuous is read from the color vector's "Continuous Key" metadata rather than from a
     * track method.
     */
    private static class ColorBy {
        private String name;
        private boolean continuous;
    }

    /**
     * Saved state of one check-box filter: the filter's display string, used later as the
     * attribute name, and the items checked when it was saved.
     */
    private static class CheckBoxListSelection {
        private Collection<Object> selection;
        private String name;
    }

    /**
     * Each array keeps the order of the track's vectors; a null field means the track had no such
     * setting, and load skips it.
     */
    private GroupBy[] groupRowsBy;
    private GroupBy[] groupColumnsBy;
    private SizeBy sizeBy;
    private ColorBy colorBy;
    private CheckBoxListSelection[] instances;
    private String name;

    public SavedRankedListSettings(String name, DropListPanel instancesPanel, HighlightTrack ht) {
        this.name = name;
        //Set filter instances
        List<Object> instancesData = instancesPanel.getDroppedData();
        // Only filters whose UI is a CheckBoxListFilterUI are saved; any other filter type in the
        // panel is left out.
        List<CheckBoxListSelection> checkBoxListSelectionList = new ArrayList<CheckBoxListSelection>();
        for(Object instance: instancesData) {

            RankedListFilterData filterData = (RankedListFilterData)instance;
            if(filterData.getFilterDialog().getFilterUI() instanceof CheckBoxListFilterUI) {
                CheckBoxListFilterUI filterUI = (CheckBoxListFilterUI)filterData.getFilterDialog().getFilterUI();
                CheckBoxSelectorComponent filterSelectionComponent = filterUI.getFilterSelectionComponent();
                CheckBoxListSelection checkBoxListSelection = new CheckBoxListSelection();
                // The filter data's toString is the key load later passes to
                // getFilterAttributeByName, so the two must agree.
                checkBoxListSelection.name = filterData.toString();
                checkBoxListSelection.selection = filterSelectionComponent.getSelectedItems();
                checkBoxListSelectionList.add(checkBoxListSelection);
            }
            // Reassigned on each pass so it ends up holding every saved selection; with no dropped
            // data the loop never runs and instances stays null.
            instances = checkBoxListSelectionList.toArray(new CheckBoxListSelection[0]);
        }

        // The array is sized to the track's vector count before setGroupBy fills each slot.
        if(ht.getGroupColumnsBy() != null) {
            groupColumnsBy = new GroupBy[ht.getGroupColumnsBy().length];
            setGroupBy(groupColumnsBy, ht.getGroupColumnsBy());
        }
        if(ht.getGroupRowsBy() != null) {
            groupRowsBy = new GroupBy[ht.getGroupRowsBy().length];
            setGroupBy(groupRowsBy, ht.getGroupRowsBy());
        }
        if(ht.getSizeBy() != null) {
            sizeBy = new SizeBy();
            sizeBy.name = ht.getSizeBy().getName();
            sizeBy.continuous = ht.isSizeByContinuous();
        }
        if(ht.getColorBy() != null) {
            colorBy = new ColorBy();
            colorBy.name = ht.getColorBy().getName();
            colorBy.continuous = MetadataUtil.getBoolean(ht.getColorBy(), "Continuous Key");
        }
    }

    /**
     * Replays saved settings onto the given panels, matching by name against attributes; a saved
     * name with no match is skipped without error. instancesPanel must be a
     * RankedListFilterDropPanel because of the cast below.
     */
    public void load(DropListPanel groupRowsByPanel, DropListPanel groupColumnsByPanel, DropListPanel sizeByPanel,
                     DropListPanel colorByPanel, DropListPanel instancesPanel,
                     RankedListFilterableAttribute[] attributes) {

        if(groupRowsBy != null) {
            loadGroupBy(groupRowsByPanel, groupRowsBy, attributes);
        }
        if(groupColumnsBy != null) {
            loadGroupBy(groupColumnsByPanel, groupColumnsBy, attributes);
        }
        if(sizeBy != null) {
            RankedListFilterableAttribute attr =
                RankedListDropComponent.getFilterAttributeByName(attributes, sizeBy.name);
            if(attr != null) {
                sizeByPanel.drop(attr, false);
            }
        }
        if(colorBy != null) {
            RankedListFilterableAttribute attr =
                RankedListDropComponent.getFilterAttributeByName(attributes, colorBy.name);
            if(attr != null) {
                colorByPanel.drop(attr, false);
            }
        }

        if(instances != null) {
            for(CheckBoxListSelection selection: instances) {
                RankedListFilterableAttribute attr =
                    RankedListDropComponent.getFilterAttributeByName(attributes, selection.name);
                // programatticDrop restores the filter together with its saved selection, not just
                // the attribute.
                if(attr != null) {
                    ((RankedListFilterDropPanel)instancesPanel).programatticDrop(attr, selection.selection);
                }
            }
        }
    }

    public String toXML() {
        XStream x = getXStream();
        return x.toXML(this);
    }

    public static SavedRankedListSettings fromXML(String xml) {
        XStream x = getXStream();
        return (SavedRankedListSettings)x.fromXML(xml);
    }

    /**
     * Built fresh on each call. The aliases give short element names (the root becomes setting),
     * and they must stay the same for XML written earlier to load.
     */
    private static XStream getXStream() {
        XStream xstream = new XStream(new DomDriver());
        xstream.alias("setting", SavedRankedListSettings.class);
        xstream.alias("filter-selection", CheckBoxListSelection.class);
        xstream.alias("groupBy", GroupBy.class);
        xstream.alias("colorBy", ColorBy.class);
        xstream.alias("sizeBy", SizeBy.class);
        // XStream reads only the types it is allowed to
        xstream.allowTypes(new Class[]{SavedRankedListSettings.class, CheckBoxListSelection.class, GroupBy.class,
                GroupBy.SORT_ORDER.class, ColorBy.class, SizeBy.class});
        return xstream;
    }

    private static void loadGroupBy(DropListPanel dropListPanel,
                                    GroupBy[] groupByArray, RankedListFilterableAttribute[] attributes) {
        if( groupByArray != null) {
            for(GroupBy groupBy: groupByArray) {
                RankedListFilterableAttribute attribute = RankedListDropComponent.getFilterAttributeByName(attributes, groupBy.name);
                if(attribute != null) {
                    dropListPanel.drop(attribute, false);
                }
            }
        }
    }

    /**
     * Fills each slot from the vector at the same index, so both arrays must be equal length. A
     * null comparator is recorded as ASCENDING and a Comparators.DescendingComparator as
     * DESCENDING. Any other comparator is captured by sorting the values from VectorUtil.getValues
     * with it, e.g. b, a, c under an order a<c<b become [a, c, b] with flag CUSTOM.
     */
    private static void setGroupBy(GroupBy[] groupBy, Vector[] groupByVectors) {
        for(int i = 0; i < groupBy.length; i++) {
            groupBy[i] = new GroupBy();
            groupBy[i].name = groupByVectors[i].getName();
            Comparator<Object> comparator = groupByVectors[i].getComparator();
            if(comparator == null) {
                groupBy[i].sortOrderFlag = GroupBy.SORT_ORDER.ASCENDING;
            } else if(comparator instanceof Comparators.DescendingComparator) {
                groupBy[i].sortOrderFlag = GroupBy.SORT_ORDER.DESCENDING;
            } else {
                Object[] values = VectorUtil.getValues(groupByVectors[i]).toArray();
                Arrays.sort(values, groupByVectors[i].getComparator());
                groupBy[i].sortOrder = values;
                groupBy[i].sortOrderFlag = GroupBy.SORT_ORDER.CUSTOM;
            }
        }
    }
}
