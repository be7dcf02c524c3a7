package org.tornenex.genee.movie;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Steps through the rows, or the columns, of a project in groups: one frame per value of a row (or
 * column) metadata field, in the order the heat map shows them. A frame takes the rows (columns)
 * of its value and all columns (rows).
 */
public class MovieGenerator {

    private final String field;

    private final boolean byRow;

    public MovieGenerator(String field, boolean byRow) {
        this.field = field;
        this.byRow = byRow;
    }

    public boolean isByRow() {
        return byRow;
    }

    public String getField() {
        return field;
    }

    public MovieFrame[] generate(Project project) {
        Dataset dataset = project.getOriginalDataset();
        Vector vector = byRow ? dataset.getRowMetadata().get(field) : dataset.getColumnMetadata().get(field);
        if (vector == null) {
            throw new IllegalArgumentException(field + " not found.");
        }
        int[] rows = viewOrder(project.getModelRowIndices(false, false), dataset.getRowCount());
        int[] columns = viewOrder(project.getModelColumnIndices(false, false), dataset.getColumnCount());
        int[] steps = byRow ? rows : columns;
        int[] others = byRow ? columns : rows;
        Map<Object, TIntArrayList> valueToIndices = new LinkedHashMap<Object, TIntArrayList>();
        for (int index : steps) {
            Object value = vector.getValue(index);
            TIntArrayList indices = valueToIndices.get(value);
            if (indices == null) {
                indices = new TIntArrayList();
                valueToIndices.put(value, indices);
            }
            indices.add(index);
        }
        List<MovieFrame> frames = new ArrayList<MovieFrame>();
        for (Map.Entry<Object, TIntArrayList> entry : valueToIndices.entrySet()) {
            int[] indices = entry.getValue().toArray();
            frames.add(new MovieFrame(String.valueOf(entry.getKey()), byRow ? indices : others, byRow ? others : indices));
        }
        return frames.toArray(new MovieFrame[0]);
    }

    /**
     * The model indices in view order; the project answers null when that is the model order.
     */
    private static int[] viewOrder(int[] indices, int count) {
        if (indices != null) {
            return indices;
        }
        indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = i;
        }
        return indices;
    }
}
