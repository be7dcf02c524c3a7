/*
 * Presents two datasets as one by stacking rows: the add-on dataset's rows come first, then the
 * primary dataset's rows. Columns, series, name and properties all come from the primary dataset.
 * Every value access compares the row index with the add-on's current row count and forwards it,
 * shifted when it falls in the primary part. Row metadata is served through an inner model that
 * widens each primary vector with leading empty slots for the add-on rows, except the ID vector,
 * which is joined with the add-on's first row metadata vector.
 */
package org.tornenex.genee.matrix;

import java.util.Collection;
import java.util.Comparator;

public class CombinedRowsDatasetView implements Dataset {
    private Dataset addOnDataset;
    private Dataset primaryDataset;
    /**
     * Name of the primary row vector that holds identifiers. The metadata wrapper compares vector
     * names against it to decide which vector gets joined.
     */
    private String idVectorName;

    public CombinedRowsDatasetView(Dataset primaryDataset,Dataset addOnDataset) {
        // Looks for an existing ID vector through getByIName. When none is found, a String vector
        // is added to the primary dataset's row metadata, so constructing the view changes the
        // primary dataset.
        Vector v = MetadataUtil.getByIName(primaryDataset.getRowMetadata(),DatasetConstants.ID);
        if (v == null) {
            this.idVectorName = DatasetConstants.ID;
            MetadataUtil.addRowVector(primaryDataset.getRowMetadata(),DatasetConstants.ID,String.class);
        }
        else {
            this.idVectorName = v.getName();
        }

        this.primaryDataset = primaryDataset;
        this.addOnDataset   = addOnDataset;
    }

    public Dataset getAddOnDataset() {
        return this.addOnDataset;
    }

    public int getColumnCount() {
        return this.primaryDataset.getColumnCount();
    }

    public MetadataModel getColumnMetadata() {
        return this.primaryDataset.getColumnMetadata();
    }

    public String getName() {
        return this.primaryDataset.getName();
    }

    @Override
    public Object getObjectValue(int rowIndex,int columnIndex,int seriesIndex) {
        if (rowIndex < this.addOnDataset.getRowCount()) {
            return this.addOnDataset.getObjectValue(rowIndex,columnIndex,seriesIndex);
        }
        else {
            return this.primaryDataset.getObjectValue(rowIndex-this.addOnDataset.getRowCount(),columnIndex,seriesIndex);
        }
    }

    public Dataset getPrimaryDataset() {
        return this.primaryDataset;
    }

    public Object getProperty(Object propertyKey) {
        return this.primaryDataset.getProperty(propertyKey);
    }

    public Collection<Object> getPropertyKeys() {
        return this.primaryDataset.getPropertyKeys();
    }

    public int getRowCount() {
        // The counts are read on every call, so setAddOnDataset changes the row count and the
        // routing at once.
        return this.primaryDataset.getRowCount()+this.addOnDataset.getRowCount();
    }

    public MetadataModel getRowMetadata() {
        // A new wrapper is made on each call. It keeps no state beyond the primary model, so it
        // tracks the current add-on dataset.
        return new MetadataModelAddOn(this.primaryDataset.getRowMetadata());
    }

    public Class<?> getSeriesClass(int seriesIndex) {
        return this.primaryDataset.getSeriesClass(seriesIndex);
    }

    public int getSeriesCount() {
        return this.primaryDataset.getSeriesCount();
    }

    public String getSeriesName(int seriesIndex) {
        return this.primaryDataset.getSeriesName(seriesIndex);
    }

    public float getValue(int rowIndex, int columnIndex) {
        if (rowIndex < this.addOnDataset.getRowCount()) {
            return this.addOnDataset.getValue(rowIndex,columnIndex);
        }
        else {
            return this.primaryDataset.getValue(rowIndex-this.addOnDataset.getRowCount(),columnIndex);
        }
    }

    public float getValue(int rowIndex,int columnIndex,int seriesIndex) {
        if (rowIndex < this.addOnDataset.getRowCount()) {
            return this.addOnDataset.getValue(rowIndex,columnIndex,seriesIndex);
        }
        else {
            return this.primaryDataset.getValue(rowIndex-this.addOnDataset.getRowCount(),columnIndex,seriesIndex);
        }
    }

    public void setAddOnDataset(Dataset addOnDataset) {
        this.addOnDataset = addOnDataset;
    }

    public void setName(String name) {
        this.primaryDataset.setName(name);
    }

    public void setPrimaryDataset(Dataset primaryDataset) {
        this.primaryDataset = primaryDataset;
    }

    public void setProperty(Object propertyKey, Object propertyValue) {
        this.primaryDataset.setProperty(propertyKey,propertyValue);
    }

    public void setValue(int rowIndex, int columnIndex, float series0Value) {
        if (rowIndex < this.addOnDataset.getRowCount()) {
            this.addOnDataset.setValue(rowIndex,columnIndex,series0Value);
        }
        else {
            this.primaryDataset.setValue(rowIndex-this.addOnDataset.getRowCount(),columnIndex,series0Value);
        }
    }

    /**
     * Row metadata of the primary dataset, lengthened by the add-on rows. Structural calls such as
     * add, remove, name and index lookups, and the metadata count go straight to the primary
     * model, so new vectors are created there.
     */
    private class MetadataModelAddOn implements MetadataModel {
        private MetadataModel model;

        public MetadataModelAddOn(MetadataModel model) {
            this.model = model;
        }

        @Override
        public Vector add(String df,Class<?> cls) {
            return this.model.add(df,cls);
        }

        @Override
        public Vector get(int metadataIndex) {
            // Each call builds a fresh wrapper. The ID vector becomes a CombinedVector whose first
            // part is the add-on's row metadata vector 0, so add-on rows show their own
            // identifiers. Every other vector is wrapped so that add-on rows read as null.
            Vector v = this.model.get(metadataIndex);
            if (CombinedRowsDatasetView.this.idVectorName.equals(v.getName())) {
                return new CombinedVector(CombinedRowsDatasetView.this.addOnDataset.getRowMetadata().get(0),v);
            }
            else {
                return new VectorAddOn(v);
            }
        }

        @Override
        public Vector get(String name) {
            int index = this.model.getColumnIndex(name);
            // Going through get(int) keeps the ID joining and the row shifting for lookups by
            // name. An unknown name yields null.
            return index != -1 ? this.get(index) : null;
        }

        @Override
        public int getColumnIndex(String columnName) {
            return this.model.getColumnIndex(columnName);
        }

        @Override
        public String getColumnName(int metadataIndex) {
            return this.model.getColumnName(metadataIndex);
        }

        @Override
        public int getItemCount() {
            // Example: 10 primary items and 3 add-on rows give 13 items.
            return this.model.getItemCount()+CombinedRowsDatasetView.this.addOnDataset.getRowCount();
        }

        @Override
        public int getMetadataCount() {
            return this.model.getMetadataCount();
        }

        @Override
        public Object getValue(int itemIndex,int metadataIndex) {
            // This goes through get, so item indices count the add-on rows first. For a non-ID
            // vector, items below the add-on row count read as null.
            return this.get(metadataIndex).getValue(itemIndex);
        }

        @Override
        public Object getValue(int itemIndex,String columnName) {
            Vector v = this.get(columnName);
            return v != null ? v.getValue(itemIndex) : null;
        }

        @Override
        public void remove(int metadataIndex) {
            this.model.remove(metadataIndex);
        }

        @Override
        public void setValue(int itemIndex,int metadataIndex,Object aValue) {
            // Because of get, a write to an add-on item of a non-ID vector is dropped, while an ID
            // write lands in the add-on's metadata.
            this.get(metadataIndex).setValue(itemIndex,aValue);
        }

        @Override
        public void setValue(int itemIndex,String columnName,Object aValue) {
            Vector v = this.get(columnName);
            if (v != null) {
                v.setValue(itemIndex,aValue);
            }
        }
    }


    /**
     * Shifts a primary row metadata vector down by the add-on row count. Class, comparator and
     * properties forward unchanged.
     */
    private class VectorAddOn implements Vector {
        private Vector vector;

        public VectorAddOn(Vector vector) {
            this.vector = vector;
        }

        @Override
        public Class<?> getColumnClass() {
            return this.vector.getColumnClass();
        }

        @Override
        public Comparator<Object> getComparator() {
            return this.vector.getComparator();
        }

        public String getName() {
            return this.vector.getName();
        }

        @Override
        public Object getProperty(Object key) {
            return this.vector.getProperty(key);
        }

        @Override
        public Collection<Object> getPropertyKeys() {
            return this.vector.getPropertyKeys();
        }

        @Override
        public Object getValue(int index) {
            // Example: with 3 add-on rows, index 1 reads null and index 5 reads index 2 of the
            // wrapped vector.
            return index < CombinedRowsDatasetView.this.addOnDataset.getRowCount() ? null : this.vector.getValue(index-CombinedRowsDatasetView.this.addOnDataset.getRowCount());
        }

        @Override
        public void removeProperty(Object key) {
            this.vector.removeProperty(key);
        }

        @Override
        public void setColumnClass(Class<?> columnClass) {
            this.vector.setColumnClass(columnClass);
        }

        @Override
        public void setComparator(Comparator<Object> comparator) {
            this.vector.setComparator(comparator);
        }

        @Override
        public void setProperty(Object key,Object value) {
            this.vector.setProperty(key,value);
        }

        @Override
        public void setValue(int index,Object value) {
            // Writes aimed at add-on rows are ignored, since the wrapped vector has no slot for
            // them.
            if (index >= CombinedRowsDatasetView.this.addOnDataset.getRowCount()) {
                this.vector.setValue(index-CombinedRowsDatasetView.this.addOnDataset.getRowCount(),value);
            }
        }

        @Override
        public int size() {
            return this.vector.size()+CombinedRowsDatasetView.this.addOnDataset.getRowCount();
        }
    }
}
