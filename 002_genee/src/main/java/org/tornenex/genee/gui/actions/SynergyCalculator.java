package org.tornenex.genee.gui.actions;

import gnu.trove.list.array.TFloatArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.math.stat.function.FloatListFunction;
import org.tornenex.genee.math.stat.function.UnivariateFloatFunction;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Identifier;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.TroveFloatList;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * Computes drug-combination synergy. Each row of the dataset is one treatment: compound one at
 * concentration one plus compound two at concentration two, within the treatment given by the
 * additional fields; each column is one cell. A row with only one non-zero concentration measures
 * that compound alone (replicates are averaged). For every row with both concentrations non-zero
 * the synergy in each column is combo - (a + b), or combo - (a + b - a * b) under Bliss
 * independence, where a and b are the single-agent effects at the same concentrations. All values
 * are first turned into inhibition (0-1) by the transformation. A missing single agent gives NaN.
 */
public class SynergyCalculator {

    private Dataset dataset;
    private String concentration1Field;
    private String concentration2Field;
    private String compound1Field;
    private String compound2Field;
    private boolean bliss;
    private String[] additionalFields;
    private UnivariateFloatFunction transformation;

    private Dataset synergy;
    private Dataset viability;

    public SynergyCalculator(Dataset dataset, String concentration1Field, String concentration2Field,
            String compound1Field, String compound2Field, boolean bliss, String[] additionalFields,
            UnivariateFloatFunction transformation) {
        this.dataset = dataset;
        this.concentration1Field = concentration1Field;
        this.concentration2Field = concentration2Field;
        this.compound1Field = compound1Field;
        this.compound2Field = compound2Field;
        this.bliss = bliss;
        this.additionalFields = additionalFields;
        this.transformation = transformation;
    }

    private static boolean isZero(Object concentration) {
        if (!(concentration instanceof Number)) {
            return true;
        }
        float value = ((Number) concentration).floatValue();
        return value == 0 || Float.isNaN(value);
    }

    /**
     * The key of a single agent: the compound, its concentration and the additional field values of
     * the row.
     */
    private Identifier singleAgentKey(Object compound, Object concentration, Vector[] additional, int row) {
        Object[] key = new Object[2 + additional.length];
        key[0] = compound;
        key[1] = ((Number) concentration).floatValue();
        for (int k = 0; k < additional.length; k++) {
            key[k + 2] = additional[k].getValue(row);
        }
        return new Identifier(key);
    }

    public void execute() {
        MetadataModel rowMetadata = dataset.getRowMetadata();
        Vector compound1 = rowMetadata.get(compound1Field);
        Vector compound2 = rowMetadata.get(compound2Field);
        Vector concentration1 = rowMetadata.get(concentration1Field);
        Vector concentration2 = rowMetadata.get(concentration2Field);
        Vector[] additional = MetadataUtil.getVectors(rowMetadata, additionalFields);
        int ncols = dataset.getColumnCount();

        // single agent rows, grouped by compound, concentration and treatment
        Map<Identifier, TIntArrayList> singleAgentRows = new HashMap<Identifier, TIntArrayList>();
        TIntArrayList comboRows = new TIntArrayList();
        for (int i = 0, nrows = dataset.getRowCount(); i < nrows; i++) {
            boolean zero1 = isZero(concentration1.getValue(i));
            boolean zero2 = isZero(concentration2.getValue(i));
            if (!zero1 && !zero2) {
                comboRows.add(i);
            } else if (zero1 != zero2) {
                Identifier key = zero2 ? singleAgentKey(compound1.getValue(i), concentration1.getValue(i), additional, i)
                        : singleAgentKey(compound2.getValue(i), concentration2.getValue(i), additional, i);
                TIntArrayList rows = singleAgentRows.get(key);
                if (rows == null) {
                    rows = new TIntArrayList();
                    singleAgentRows.put(key, rows);
                }
                rows.add(i);
            }
        }

        Map<Identifier, float[]> singleAgentEffects = new HashMap<Identifier, float[]>();
        for (Map.Entry<Identifier, TIntArrayList> entry : singleAgentRows.entrySet()) {
            float[] effects = new float[ncols];
            for (int j = 0; j < ncols; j++) {
                float sum = 0;
                int count = 0;
                for (int k = 0; k < entry.getValue().size(); k++) {
                    float value = transformation.evaluate(dataset.getValue(entry.getValue().get(k), j));
                    if (!Float.isNaN(value)) {
                        sum += value;
                        count++;
                    }
                }
                effects[j] = count == 0 ? Float.NaN : sum / count;
            }
            singleAgentEffects.put(entry.getKey(), effects);
        }

        int[] rows = comboRows.toArray();
        viability = DatasetUtil.sliceView(dataset, rows, null);
        RowMajorArray2DDataset synergyDataset = new RowMajorArray2DDataset("synergy", rows.length, ncols);
        synergyDataset.setRowMetadata(viability.getRowMetadata());
        synergyDataset.setColumnMetadata(viability.getColumnMetadata());
        for (int r = 0; r < rows.length; r++) {
            int i = rows[r];
            float[] a = singleAgentEffects.get(singleAgentKey(compound1.getValue(i), concentration1.getValue(i), additional, i));
            float[] b = singleAgentEffects.get(singleAgentKey(compound2.getValue(i), concentration2.getValue(i), additional, i));
            for (int j = 0; j < ncols; j++) {
                float value = Float.NaN;
                if (a != null && b != null) {
                    float combo = transformation.evaluate(dataset.getValue(i, j));
                    value = bliss ? combo - (a[j] + b[j] - a[j] * b[j]) : combo - (a[j] + b[j]);
                }
                synergyDataset.setValue(r, j, value);
            }
        }
        synergy = synergyDataset;
    }

    /**
     * One row per compound pair and treatment, one column per cell; each value summarizes the
     * synergy values of that pair's combinations in the cell.
     */
    public Dataset createSummarySynergyScoreMatrix(FloatListFunction summary) {
        String[] keyFields = new String[2 + additionalFields.length];
        keyFields[0] = compound1Field;
        keyFields[1] = compound2Field;
        System.arraycopy(additionalFields, 0, keyFields, 2, additionalFields.length);
        Map<Identifier, TIntArrayList> pairToRows = VectorUtil.createValuesToIndicesMap(
                MetadataUtil.getVectors(synergy.getRowMetadata(), keyFields));
        List<Identifier> pairs = new ArrayList<Identifier>(pairToRows.keySet());
        int ncols = synergy.getColumnCount();
        RowMajorArray2DDataset scores = new RowMajorArray2DDataset("synergy score", pairs.size(), ncols);
        scores.setColumnMetadata(synergy.getColumnMetadata());
        MetadataUtil.addVectors(synergy.getRowMetadata(), scores.getRowMetadata(), keyFields);
        for (int p = 0; p < pairs.size(); p++) {
            Identifier pair = pairs.get(p);
            for (int k = 0; k < keyFields.length; k++) {
                scores.getRowMetadata().get(keyFields[k]).setValue(p, pair.get(k));
            }
            int[] rows = pairToRows.get(pair).toArray();
            for (int j = 0; j < ncols; j++) {
                TFloatArrayList values = new TFloatArrayList();
                for (int row : rows) {
                    float value = synergy.getValue(row, j);
                    if (!Float.isNaN(value)) {
                        values.add(value);
                    }
                }
                scores.setValue(p, j, values.isEmpty() ? Float.NaN : summary.evaluate(new TroveFloatList(values)));
            }
        }
        return scores;
    }

    public Dataset getSynergy() {
        return synergy;
    }

    public Dataset getViability() {
        return viability;
    }
}
