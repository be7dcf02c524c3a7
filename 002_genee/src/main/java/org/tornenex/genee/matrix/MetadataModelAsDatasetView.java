package org.tornenex.genee.matrix;

/**
 * Shows metadata as a dataset with one row per metadata vector and one column per item. Numbers
 * read as their float value, anything else as NaN. The rows are named, under the first field name
 * of the given row metadata (or "id"), by the names of the vectors.
 */
public class MetadataModelAsDatasetView extends FixedSizeAbstractDataset {
    private MetadataModel model;

    public MetadataModelAsDatasetView(MetadataModel model, MetadataModel rowMetadata) {
        super("", model.getMetadataCount(), model.getItemCount());
        this.model = model;
        this.columnMetadata = model;
        String idName = rowMetadata.getMetadataCount() > 0 ? rowMetadata.getColumnName(0) : DatasetConstants.ID;
        Vector names = getRowMetadata().add(idName, String.class);
        for (int i = 0, n = model.getMetadataCount(); i < n; i++) {
            names.setValue(i, model.getColumnName(i));
        }
    }

    public float getValue(int rowIndex, int columnIndex) {
        Object value = model.getValue(columnIndex, rowIndex);
        return value instanceof Number ? ((Number) value).floatValue() : Float.NaN;
    }

    public void setValue(int rowIndex, int columnIndex, float value) {
        model.setValue(columnIndex, rowIndex, value);
    }
}
