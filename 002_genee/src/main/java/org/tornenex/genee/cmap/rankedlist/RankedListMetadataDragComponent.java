/*
 * Turns ranked-list metadata columns into filterable attributes and shows them as draggable
 * labels. createRankedListAttribute picks the attribute kind from a column's class: numbers get a
 * min/max range filter, strings a check-box list of distinct values, and molecules a Tanimoto
 * filter. Each attribute reads its values through a RankedListIdSupplier, which maps an item to
 * its row in the ranked list. The panel makes one label per attribute, and dragging a label
 * transfers the attribute object itself, so a drop target can build that attribute's filter UI.
 */
package org.tornenex.genee.cmap.rankedlist;

import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

import org.tornenex.genee.filter.AdvancedFilterUI;
import org.tornenex.genee.filter.CheckBoxListFilterUI;
import org.tornenex.genee.filter.FilterUI;
import org.tornenex.genee.filter.NumberFilterUI;
import org.tornenex.genee.filter.RankedListFilterableAttribute;
import org.tornenex.genee.filter.TanimotoFilterComponent;
import org.tornenex.genee.gui.TransferableObject;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.dnd.DragHelper;
import org.tornenex.genee.gui.dnd.PatchedTransferHandler;
import org.tornenex.genee.matrix.AbstractVector;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;
import org.tornenex.genee.matrix.rankedlist.RankedList;

public class RankedListMetadataDragComponent {

    private JPanel availableAttributes;

    public RankedListMetadataDragComponent(RankedList rankedList, RankedListFilterableAttribute[] filterAttributes) {
        // A single form column, with rows generated from the number of attributes.
        availableAttributes = new JPanel(new FormLayout("p", UIUtil.createRowStringForFormLayout(filterAttributes.length)));
        CellConstraints cc = new CellConstraints();
        // j walks the attributes while i steps 1, 3, 5, and so on, so attribute j lands on form
        // row 2j+1 (the third, j=2, on row 5) and the even rows stay empty.
        for (int j = 0, i = 1; j < filterAttributes.length; j++, i += 2) {
            availableAttributes.add(createDraggableAttribute(filterAttributes[j]), cc.xy(1, i));
        }
        // A zero minimum size lets an enclosing layout shrink the panel below its preferred size.
        availableAttributes.setMinimumSize(new Dimension());
    }

    public JComponent getComponent() {
        return availableAttributes;
    }

    /**
     * The label shows the attribute's toString, and the handler wraps the attribute itself in the
     * transfer, with MOVE as the drag action.
     */
    private JComponent createDraggableAttribute(RankedListFilterableAttribute rla) {
        final RankedListFilterableAttribute rankedListAttribute = rla;
        JComponent c = new JLabel(rla.toString());
        new DragHelper(c, new PatchedTransferHandler() {
            protected Transferable createTransferable(JComponent c) {
                return new TransferableObject(rankedListAttribute);
            }
        }, TransferHandler.MOVE);
        return c;
    }

    /**
     * Makes one attribute per metadata column, in column order. Columns of unsupported classes
     * yield null and are skipped, so the list can be shorter than the column count. A molecule
     * column on a list with no name column throws out of here.
     */
    public static List<RankedListAttribute> createAttributes(RankedList rl) {
        List<RankedListAttribute> results = new ArrayList<RankedListAttribute>();
        for (int j = 0, ncols = rl.getMetadata().getMetadataCount(); j < ncols; j++) {
            RankedListAttribute attr = createRankedListAttribute(rl.getMetadata().get(j), rl);
            if (attr != null) results.add(attr);
        }
        return results;
    }


    /**
     * Tests the column class in the order number, string, molecule. For example, an Integer column
     * becomes a NumberAttribute bounded by the column's min and max. Any other class is printed to
     * standard output and gives null.
     */
    public static RankedListAttribute createRankedListAttribute(Vector vector, RankedList rl) {
        if (Number.class.isAssignableFrom(vector.getColumnClass())) {
            return new NumberAttribute(vector.getName(), new RankedListIdSupplier(vector, rl), VectorUtil.getMin(vector), VectorUtil.getMax(vector));
        } else if (String.class.isAssignableFrom(vector.getColumnClass())) {
            Set set = VectorUtil.getValues(vector);
            List list = new ArrayList(set);
            Collections.sort(list, new Comparator<String>() {
                public int compare(String o1, String o2) {
                    if (o1 == null) return -1;
                    if (o2 == null) return 1;
                    return String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
                }
            });
        	// The check boxes are built from set, the distinct values of the column.
        	return new CheckBoxListAttribute(vector.getName(), new RankedListIdSupplier(vector, rl), set, false);
        } else if (Molecule.class.isAssignableFrom(vector.getColumnClass())) {
            return new TanimotoAttribute(rl, new RankedListIdSupplier(vector, rl));
		} else {
            System.out.println("Unsupported class: " + vector.getColumnClass());
            return null;
        }
    }

    // Placeholder supplier that only reports a size; its values cannot be read.
    private static class NullIdSupplier extends AbstractVector implements IdSupplier {
        /**
         * Returned by size(); besides the name and class given to AbstractVector, this is the only
         * data the supplier holds.
         */
        private int size;
        public NullIdSupplier(String columnName, Class<?> c, int size) {
            super(columnName, c);
            this.size = size;
        }
        public Object getValue(int index) {
            throw new UnsupportedOperationException();
        }
        public void setValue(int index, Object value) {
            throw new UnsupportedOperationException();
        }
        public int size() {
            return size;
        }
        public Object get(Object o) {
            throw new UnsupportedOperationException();
        }
	}

    /**
     * Adapts a metadata column to IdSupplier; every method except get forwards straight to the
     * column.
     */
    private static class RankedListIdSupplier implements IdSupplier {

        private Vector vector;
        private RankedList rankedList;

        private RankedListIdSupplier(Vector vector, RankedList rankedList) {
            this.vector = vector;
            this.rankedList = rankedList;
        }

        /**
         * Finds the row with rankedList.getIndex and reads the column at that row, so the column
         * must follow the ranked list's order; for example, an item at index 3 yields
         * vector.getValue(3).
         */
        public Object get(Object o) {
            return getValue(rankedList.getIndex(o));
        }

        public Class<?> getColumnClass() {
            return vector.getColumnClass();
        }

        public Comparator<Object> getComparator() {
            return vector.getComparator();
        }

        public String getName() {
            return vector.getName();
        }

        public Object getProperty(Object o) {
            return vector.getProperty(o);
        }

        public void removeProperty(Object o) {
            vector.removeProperty(o);
        }

        public Collection<Object> getPropertyKeys() {
            return vector.getPropertyKeys();
        }

        public Object getValue(int index) {
            return vector.getValue(index);
        }

        public void setColumnClass(Class<?> aClass) {
            vector.setColumnClass(aClass);
        }

        public void setComparator(Comparator<Object> objectComparator) {
            vector.setComparator(objectComparator);
        }

        public void setProperty(Object o, Object o1) {
            vector.setProperty(o, o1);
        }

        public void setValue(int index, Object o) {
            vector.setValue(index, o);
        }

        public int size() {
            return vector.size();
        }
    }

    /**
     * Adds isNumber and a toString contract; toString supplies the text on each draggable label.
     */
    public static interface RankedListAttribute extends RankedListFilterableAttribute {
        public boolean isNumber();
        public String toString();
    }

    /**
     * Shows a fixed label, and its filter UI offers the given ATC code set.
     */
    public static class ATCCodeAttribute implements RankedListAttribute {

        private Set<String>    atcCodes;
        private IdSupplier supplier;

        public ATCCodeAttribute(Set<String> atcCodes, IdSupplier supplier) {
            this.atcCodes = atcCodes;
            this.supplier = supplier;
        }

        public FilterUI createFilterUI() {
            return new ATCRankedListFilterUI(atcCodes);
        }

        public IdSupplier getFilterValuesSupplier() {
            return supplier;
        }

        public boolean isNumber() {
            return false;
        }

        public String toString() {
            return "ATC Code";
        }
    }

    public static class CheckBoxListAttribute implements RankedListAttribute {

        /**
         * Passed in by the caller rather than derived; createRankedListAttribute passes false for
         * string columns.
         */
        private boolean         isNumber;
        private String          name;
        private IdSupplier supplier;
        private Set             values;

        public CheckBoxListAttribute(String name, IdSupplier supplier, Set values, boolean isNumber) {
            this.values = values;
            this.name = name;
            this.supplier = supplier;
            this.isNumber = isNumber;
        }

        /**
         * Returns a new CheckBoxListFilterUI on every call, always over the same value set.
         */
        public FilterUI createFilterUI() {
            CheckBoxListFilterUI checkBoxListFilterUI = new CheckBoxListFilterUI(name, values);
            return checkBoxListFilterUI;
        }

        public IdSupplier getFilterValuesSupplier() {
            return supplier;
        }

        public boolean isNumber() {
            return isNumber;
        }

        public String toString() {
            return name;
        }
    }

    public static class NumberAttribute implements RankedListAttribute {

        private String          name;
        private IdSupplier supplier;

        /**
         * Range bounds handed to the number filter UI; createRankedListAttribute takes them from
         * the column's minimum and maximum.
         */
        private float   min;
        private float   max;

        public NumberAttribute(String name, IdSupplier supplier, float min, float max) {
            this.min = min;
            this.max = max;
            this.name = name;
            this.supplier = supplier;
        }

        public FilterUI createFilterUI() {
               return new NumberFilterUI(name, min, max);
        }

        public IdSupplier getFilterValuesSupplier() {
            return supplier;
        }

        public boolean isNumber() {
            return true;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Molecules come from the supplier, and compound names come from the list's name column.
     */
    public static class TanimotoAttribute implements RankedListAttribute {

        private Vector compoundNameProvider;
        private IdSupplier moleculeProvider;

        /**
         * The constructor is private, so within this file only createRankedListAttribute creates
         * instances.
         */
        private TanimotoAttribute(RankedList rankedList, IdSupplier moleculeProvider) {
            super();
            this.moleculeProvider = moleculeProvider;
            int pertubagenNameMetadataIndex = -1;
            // Checks every column for a name equal to "name" ignoring case; the loop does not stop
            // at a match, so with several matches the last one wins.
            for (int j = 0, cols = rankedList.getMetadata().getMetadataCount(); j < cols; j++) {
                if ("name".equalsIgnoreCase(rankedList.getMetadata().get(j).getName())) {
                    pertubagenNameMetadataIndex = j;
                }
            }
            // Without such a column construction fails, and the exception reaches callers of
            // createRankedListAttribute and createAttributes.
            if (pertubagenNameMetadataIndex == -1) {
                throw new IllegalArgumentException("No name metadata column found.");
            }
            compoundNameProvider = rankedList.getMetadata().get(pertubagenNameMetadataIndex);
        }

        public FilterUI createFilterUI() {
            return new TanimotoFilterComponent(compoundNameProvider, moleculeProvider);
        }

        public IdSupplier getFilterValuesSupplier() {
            return moleculeProvider;
        }

        public boolean isNumber() {
            return true;
        }

        public String toString() {
            return "Compound Structure";
        }
    }

    /**
     * Implements only the base interface, so it has no isNumber, and createAttributes never
     * produces it.
     */
    public static class AdvancedQueryAttribute implements RankedListFilterableAttribute {
        private String name;
        private RankedList rankedList;
        public AdvancedQueryAttribute(String name, RankedList rankedList) {
            this.name = name;
            this.rankedList = rankedList;
        }
        public FilterUI createFilterUI() {
            return new AdvancedFilterUI(name, rankedList);
        }
        /**
         * Builds a new placeholder on each call, sized to the ranked list and typed as String.
         */
        public IdSupplier getFilterValuesSupplier() {
            return new NullIdSupplier(name, String.class, rankedList.size());
        }
        public String toString() {
            return name;
        }

    }
}
