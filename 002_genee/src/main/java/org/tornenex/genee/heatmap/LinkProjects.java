package org.tornenex.genee.heatmap;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Map;

import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * Links two projects so that selecting rows or columns in one selects the rows or columns with
 * the same annotation values in the other, both ways.
 */
public class LinkProjects {

    /**
     * @param destRowFields   the row annotations of the first project matched to srcRowFields
     * @param destColumnFields the column annotations of the first project matched to srcColumnFields
     */
    public void link(ProjectGENEEResultTreeNode destNode, String[] destRowFields, String[] destColumnFields,
            ProjectGENEEResultTreeNode srcNode, String[] srcRowFields, String[] srcColumnFields) {
        Project dest = destNode.getProject();
        Project src = srcNode.getProject();
        if (isGiven(destRowFields) && isGiven(srcRowFields)) {
            link(dest, src, destRowFields, srcRowFields, true);
        }
        if (isGiven(destColumnFields) && isGiven(srcColumnFields)) {
            link(dest, src, destColumnFields, srcColumnFields, false);
        }
    }

    private static boolean isGiven(String[] fields) {
        return fields != null && fields.length > 0 && fields[0] != null;
    }

    private static void link(final Project a, final Project b, String[] aFields, String[] bFields, final boolean rows) {
        final Map<?, TIntArrayList> aIndex = index(a, aFields, rows);
        final Map<?, TIntArrayList> bIndex = index(b, bFields, rows);
        final Vector[] aVectors = vectors(a, aFields, rows);
        final Vector[] bVectors = vectors(b, bFields, rows);
        final boolean[] updating = {false};
        selectionModel(a, rows).addSelectionListener(new SelectionListener() {
            @Override
            public void valueChanged(SelectionEvent e) {
                copy(a, aVectors, b, bIndex, rows, updating);
            }
        });
        selectionModel(b, rows).addSelectionListener(new SelectionListener() {
            @Override
            public void valueChanged(SelectionEvent e) {
                copy(b, bVectors, a, aIndex, rows, updating);
            }
        });
    }

    private static SelectionModel selectionModel(Project p, boolean rows) {
        return rows ? p.getRowSelectionModel() : p.getColumnSelectionModel();
    }

    private static Vector[] vectors(Project p, String[] fields, boolean rows) {
        MetadataModel metadata = rows ? p.getOriginalDataset().getRowMetadata() : p.getOriginalDataset().getColumnMetadata();
        return MetadataUtil.getVectors(metadata, fields);
    }

    private static Map<?, TIntArrayList> index(Project p, String[] fields, boolean rows) {
        return VectorUtil.createValuesToIndicesMap(vectors(p, fields, rows));
    }

    private static void copy(Project from, Vector[] fromVectors, Project to, Map<?, TIntArrayList> toIndex,
            boolean rows, boolean[] updating) {
        if (updating[0]) {
            return;
        }
        updating[0] = true;
        try {
            TIntHashSet selected = new TIntHashSet();
            for (int index : selectionModel(from, rows).getSelectedModelIndices()) {
                Object[] values = new Object[fromVectors.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = fromVectors[i].getValue(index);
                }
                TIntArrayList matches = toIndex.get(new org.tornenex.genee.matrix.Identifier<Object>(values));
                if (matches != null) {
                    selected.addAll(matches);
                }
            }
            if (rows) {
                to.setSelectedModelRowIndices(selected.toArray());
            } else {
                to.setSelectedModelColumnIndices(selected.toArray());
            }
        } finally {
            updating[0] = false;
        }
    }
}
