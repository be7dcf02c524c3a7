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
        int[] steps = byRow ? project.getModelRowIndices(false, false) : project.getModelColumnIndices(false, false);
        int[] others = byRow ? project.getModelColumnIndices(false, false) : project.getModelRowIndices(false, false);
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
}
