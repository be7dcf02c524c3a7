/*
 * Filters that test one row metadata column of a dataset, one row at a time. The shared base looks
 * up the column's vector by name in init and sends each row index to an accept on that row's
 * value, so init must run before accept. Subclasses differ in how they judge the value: a numeric
 * range, one float comparison, set membership, molecular similarity, or a top or bottom N cutoff
 * worked out in init. Each reports itself empty while unconfigured, which lets CombinedFilter skip
 * it.
 */
package org.tornenex.genee.filter;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.tornenex.genee.compound.MoleculeUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.stats.Sorting;

public class Filters {

    public static abstract class AbstractDatasetMetadataFilter extends AbstractDatasetFilter {

        protected String metadataColumnName;
        protected Vector vector;

        public void init(Object object) {
            super.init(object);
            this.vector = dataset.getRowMetadata().get(metadataColumnName);
            // A filter whose column is absent from the row metadata fails here at init, not later
            // in accept.
            if (vector == null) throw new NullPointerException(metadataColumnName + " not found.");
        }

        @Override
        public boolean accept(int index){
            // The index is a row index into the column vector.
            return accept(vector.getValue(index));
        }

        public abstract boolean accept(Object value);

        public String getMetadataColumnName() {
            return metadataColumnName;
        }

        public void setMetadataColumnName(String metadataColumnName) {
            this.metadataColumnName = metadataColumnName;
        }
    }


    /**
     * Filters  numerical values in the range f1 to f2.
     */

    public static class RangeFilter extends AbstractDatasetMetadataFilter {

        /**
         * Public bounds, starting as GTE for f1 and LTE for f2.
         */
        public AbstractFloatFilter f1;
        public AbstractFloatFilter f2;

        public RangeFilter(String name) {
            this.setMetadataColumnName(name);
            f1 = new GTE();
            f2 = new LTE();
        }

        @Override
        public boolean accept(Object obj) {
            if (obj instanceof Number) {
                float value = ((Number)obj).floatValue();
                // A NaN bound leaves that side open: with f1's value at 2 and f2's at NaN, only
                // f1.apply decides. Values that are not Numbers are always rejected.
                return (Float.isNaN(f1.value) || f1.apply(value)) && (Float.isNaN(f2.value) || f2.apply(value));
            }
            return false;
        }

        public boolean isEmpty() {
            // Empty only while both bounds are NaN.
            return Float.isNaN(f1.getValue()) && Float.isNaN(f2.getValue());
        }
    }

    public static class RowMetadataNumberFilter extends AbstractDatasetMetadataFilter {

        private AbstractFloatFilter floatFilter;

        @Override
        public boolean accept(Object value) {
            if (value instanceof Number) {
                return floatFilter.apply(((Number) value).floatValue());
            } else {
                return false;
            }
        }

        public boolean isEmpty() {
            // A missing floatFilter or a NaN threshold counts as empty.
            return floatFilter == null || Float.isNaN(floatFilter.value);
        }
    }

    public static class SetFilter extends AbstractDatasetMetadataFilter {

        private Set set;

        public SetFilter(String name) {
            setMetadataColumnName(name);
        }

        @Override
        public boolean accept(Object value) {

            // Membership uses the set's own contains; the filter stays empty until setSet supplies
            // a non-null set.
            return set.contains(value);
        }

        public Set getSet() {
            return set;
        }

        public boolean isEmpty() {
            return set == null;
        }

        public void setSet(Set set) {
            this.set = set;
        }
    }

    public static class StructuralFilter extends AbstractDatasetMetadataFilter {

        private AbstractFloatFilter floatFilter;
        private Molecule mol;

        public StructuralFilter() {
            // The NaN threshold keeps the filter empty until setValue is called.
            floatFilter = new LT();
            floatFilter.setValue(Float.NaN);
        }

        @Override
        public boolean accept(Object value) {
            if (value instanceof Molecule) {
                Molecule m = ((Molecule) value);
                // The Tanimoto value between the query molecule and the row's molecule is passed
                // to the current float filter.
                float dist = MoleculeUtil.getTanimoto(mol, m);
                return floatFilter.apply(dist);

            } else {
                return false;
            }
        }

        public boolean isEmpty() {
            return mol == null || Float.isNaN(floatFilter.value);
        }

        public void setFloatFilter(AbstractFloatFilter floatFilter) {
            // The threshold carries over to the new comparison object, so changing the operator
            // keeps a value such as 0.7.
            float oldValue = this.floatFilter.value;
            this.floatFilter = floatFilter;
            this.floatFilter.setValue(oldValue);
            fireFilterChanged();
        }

        public void setSmileString(String text) {
            // A new query molecule changes results, hence the change event.
            mol = MoleculeUtil.read(text);
            fireFilterChanged();
        }

        public void setValue(float d) {
            this.floatFilter.setValue(d);
            fireFilterChanged();

        }

        @Override
        public String toString() {
            return "Tanimoto";
        }
    }

    public static class TopFilter extends AbstractDatasetMetadataFilter {

        /**
         * Replaced in init whenever n is positive.
         */
        private AbstractFloatFilter greaterOrLessThanFilter = new GT();
        /**
         * -1 means no N is set, so the filter counts as empty.
         */
        private int n = -1;
        private boolean top = true;

        @Override
        public boolean accept(Object value) {
            if (value instanceof Number) {
                float val = ((Number) value).floatValue();
                // NaN row values are always rejected.
                return Float.isNaN(val) ? false : greaterOrLessThanFilter.apply(val);
            }
            return false;
        }

        public int getN() {
            return n;
        }

        @Override
        public void init(Object object) {
            super.init(object);
            // With n at least 1, every finite value is paired with its row, the pairs are ordered
            // by Sorting.index with !top as its flag, and the value at position n-1 becomes the
            // cutoff.
            if (n > 0) {
                Dataset dataset = ((Dataset) object);
                Vector vector = dataset.getRowMetadata().get(metadataColumnName);
                List<Sorting.FloatIntPair> pairs = new ArrayList<Sorting.FloatIntPair>();
                int rows = dataset.getRowCount();
                for (int i = 0; i < rows; i++) {
                    // Null entries are skipped; a non-numeric value would throw
                    // ClassCastException.
                    Number n = (Number) vector.getValue(i);
                    if (n != null) {
                        float val = n.floatValue();
                        if (!Float.isNaN(val)  && !Float.isInfinite(val))  {
                            pairs.add(new Sorting.FloatIntPair(val, i));
                        }
                    }
                }
                int[] sortedIndices = Sorting.index(pairs.toArray(new Sorting.FloatIntPair[0]), !top);
                int n2 = n-1;
                // Clamped to the values available: n of 10 with only 4 finite values uses position
                // 3.
                if (n2 >= sortedIndices.length) {
                    n2 = sortedIndices.length-1;
                } else if (n2 < 0) {
                    n2 = 0;
                }
                // The cutoff is read back from the vector by row index; with no finite values it
                // is NaN.
                float value = sortedIndices.length == 0 ? Float.NaN : ((Number) vector.getValue(sortedIndices[n2])).floatValue();
                if (top) {
                    // top puts the cutoff into a GTE instance; otherwise it goes into an LTE
                    // instance.
                    greaterOrLessThanFilter = new GTE();
                    greaterOrLessThanFilter.setValue(value);
                } else {
                    greaterOrLessThanFilter = new LTE();
                    greaterOrLessThanFilter.setValue(value);
                }
            } else {
                // With no N set the threshold is NaN, and isEmpty is true, so CombinedFilter skips
                // this filter.
                greaterOrLessThanFilter.setValue(Float.NaN);
            }
        }

        public boolean isEmpty() {
            return n <= 0;
        }

        public boolean isTop() {
            return top;
        }


        public void setN(int val) {
            n = val;
            fireFilterChanged();
        }

        public void setTop(boolean top) {
            this.top = top;
            fireFilterChanged();
        }

        @Override
        public String toString() {
            return "Top";
        }
    }

}
