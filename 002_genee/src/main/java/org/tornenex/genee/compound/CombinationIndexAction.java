/*
 * Computes combination-index results for two drugs from the project's current sorted, filtered
 * dataset and shows them in a new window. execute parses the requested dose ratios and copies the
 * dataset. It can then rescale every cell to a fraction affected, relative to the row where both
 * concentrations are zero. Next it groups rows by their row metadata into drug-one-alone,
 * drug-two-alone and fixed-ratio sets. For each data column it passes these doses and effects to
 * CombinationIndex.computeMedianEffect and prints one line per ratio, and succeeded then packs and
 * shows the window that execute returned.
 */
package org.tornenex.genee.compound;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.gui.AbstractGenericInputAction;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.CheckBoxParameter;
import org.tornenex.genee.gui.parameters.HiddenInputLabel;
import org.tornenex.genee.gui.parameters.TextFieldInputParameter;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

public class CombinationIndexAction extends AbstractGenericInputAction<GENEEWindow> {

    private static final String SCALE_TO_UNTREATED = "Scale to untreated";
    private static final String RATIOS_TO_INCLUDE = "Ratios to include (comma separated)";

    public CombinationIndexAction() {
        super("Combination Index");
        // The ratios field defaults to a single ratio of 10, meaning a drug-two concentration ten
        // times the drug-one concentration (see getIndicesForRatio).
        addParameter(RATIOS_TO_INCLUDE, new TextFieldInputParameter("10"), true);
        addParameter(new HiddenInputLabel(SCALE_TO_UNTREATED), new CheckBoxParameter(SCALE_TO_UNTREATED, true), true);
    }

    protected void succeeded(Map map, MutableTreeNode parentNode, GENEEWindow result) {
        result.pack();
        result.setVisible(true);
    }

    protected GENEEWindow execute(Map inputMap, ProgressNotifier status) throws Exception {
        String s = (String) inputMap.get(RATIOS_TO_INCLUDE);
        s = s.trim();
        boolean scaleToUntreated = (Boolean) inputMap.get(SCALE_TO_UNTREATED);

        // Each comma-separated token becomes one ratio, so "5,10" gives {5, 10}. Tokens are not
        // trimmed individually, so in "5, 10" the token " 10" reaches ParserHelper.parseFloat with
        // its leading space.
        String[] tokens = s.split(",");
        float[] ratios = new float[tokens.length];
        for (int i = 0; i < tokens.length; i++)
            ratios[i] = ParserHelper.parseFloat(tokens[i]);

        final Project p = Application.getProject();
        final Dataset inputDataset = p.getSortedFilteredDataset();

        // The rescaling below writes into this copy rather than into inputDataset.
        RowMajorArray2DDataset dataset = DatasetUtil.deepCopy(inputDataset);

        // Row metadata must carry numeric fields with exactly these names, because every helper
        // casts the looked-up value to Number.
        String drugOneMetadataName = "ABT concentration";
        String drugTwoMetadataName = "Triptolide concentration";

        if (scaleToUntreated) {
            // Only the first row with both concentrations at zero serves as the baseline.
            int untreatedRowIndex = getUntreatedIndex(dataset, drugOneMetadataName, drugTwoMetadataName);
            if (untreatedRowIndex == -1) {
                throw new RuntimeException("No untreated row found. Please ensure your dataset has a row where both concentrations are 0.");
            }

            // Each cell's ratio to the untreated value in the same column is clamped to [0,1], and
            // 1 minus that ratio is stored. Untreated 200 and treated 50 give 0.25, stored as
            // 0.75, while a value above the baseline stores 0. The untreated row is skipped here
            // and zeroed only afterwards, because every other row divides by its original values.
            for (int i = 0; i < dataset.getRowCount(); i++) {
                if (i == untreatedRowIndex) continue;
                for (int j = 0; j < dataset.getColumnCount(); j++) {
                    float d = dataset.getValue(i, j);
                    float fa = d / dataset.getValue(untreatedRowIndex, j);
                    fa = Math.min(1.0F, fa);
                    fa = Math.max(0.0F, fa);
                    dataset.setValue(i, j, 1 - fa);
                }
            }
            // The untreated row has no effect
            for (int j = 0; j < dataset.getColumnCount(); j++) {
                dataset.setValue(untreatedRowIndex, j, 0.0F);
            }
        }

        String drugOneName = "ABT";
        String drugTwoName = "Triptolide";

        // Drug one alone means rows where drug two is zero, and the reverse for drug two. The
        // untreated row has both at zero, so it lands in both sets.
        int[] drugOneAloneIndices = getZeroIndices(dataset, drugTwoMetadataName);
        int[] drugTwoAloneIndices = getZeroIndices(dataset, drugOneMetadataName);

        // These doses line up index by index with the fraction-affected arrays that getFA later
        // builds from the same index arrays.
        float[] dose1 = getDose(dataset, drugOneAloneIndices, drugOneMetadataName);
        float[] dose2 = getDose(dataset, drugTwoAloneIndices, drugTwoMetadataName);

        // There is one row set per requested ratio, in the same order as ratios, so r below
        // indexes both lists.
        List<int[]> indicesForRatios = new ArrayList<int[]>();
        for (float r : ratios) {
            indicesForRatios.add(getIndicesForRatio(dataset, drugOneMetadataName, drugTwoMetadataName, r));
        }

        final GENEEWindow window = Application.createViewWindow("CI");
        // The single-column form grows by two rows per data column: a separator spanning the
        // columns, then a text area for that column's results.
        FormLayout fl = new FormLayout("p", "");
        JPanel panel = new JPanel(fl);
        CellConstraints cc = new CellConstraints();

        int cols = dataset.getColumnCount();
        for (int j = 0; j < cols; j++) {
            fl.appendRow(UIUtil.decodeRowSpec("p"));
            panel.add(new JSeparator(), cc.xyw(1, fl.getRowCount(), fl.getColumnCount()));

            fl.appendRow(UIUtil.decodeRowSpec("p"));
            JTextArea results = new JTextArea();
            panel.add(results, cc.xy(1, fl.getRowCount()));
            // The single-drug inputs depend on column j only through their effects, since the
            // doses are shared across all columns.
            final CombinationIndex.DefaultDrug drugOneAlone = new CombinationIndex.DefaultDrug(drugOneName);
            drugOneAlone.setDose(dose1);
            drugOneAlone.setFractionEffected(getFA(dataset, drugOneAloneIndices, j));

            final CombinationIndex.DefaultDrug drugTwoAlone = new CombinationIndex.DefaultDrug(drugTwoName);
            drugTwoAlone.setDose(dose2);
            drugTwoAlone.setFractionEffected(getFA(dataset, drugTwoAloneIndices, j));

            for (int r = 0; r < indicesForRatios.size(); r++) {

                CombinationIndex.DefaultDrug combinedDrug = new CombinationIndex.DefaultDrug(drugTwoName + "/" + drugOneName);
                // The combined dose is taken from drug two's concentration, with the ratio passed
                // as {1, r}.
                combinedDrug.setDose(getDose(dataset, indicesForRatios.get(r), drugTwoMetadataName));
                combinedDrug.setFractionEffected(getFA(dataset, indicesForRatios.get(r), j));
                combinedDrug.setRatio(new float[]{1.0F, ratios[r]});

                // Each ratio adds one line to this column's text area.
                results.append(CombinationIndex.computeMedianEffect(Arrays.asList(drugOneAlone, drugTwoAlone), combinedDrug) + "\n");
            }
        }

        window.getContentPane().add(new JScrollPane(panel));
        return window;
    }

    /**
     * Reads the named concentration for each listed row, keeping the order of rowIndices. A
     * non-numeric metadata value throws ClassCastException.
     */
    private static float[] getDose(Dataset dataset, int[] rowIndices, String metadataName) {
        float[] dose = new float[rowIndices.length];
        for (int i = 0, rowIndicesLength = rowIndices.length; i < rowIndicesLength; i++) {
            dose[i] = ((Number) dataset.getRowMetadata().getValue(rowIndices[i], metadataName)).floatValue();
        }
        return dose;
    }

    /**
     * Collects one column's cell values for the listed rows, in the same order, so they pair with
     * getDose output built from the same indices.
     */
    private static float[] getFA(Dataset dataset, int[] rowIndices, int columnIndex) {
        float[] dose = new float[rowIndices.length];
        for (int i = 0, rowIndicesLength = rowIndices.length; i < rowIndicesLength; i++) {
            dose[i] = dataset.getValue(rowIndices[i], columnIndex);
        }
        return dose;
    }

    /**
     * Selects rows whose drug-two/drug-one concentration quotient lies within 0.001 of ratio;
     * concentrations 0.5 and 5 give 10 and so match ratio 10. A row with drug one at zero gives
     * infinity or NaN, which never passes the test, so single-drug and untreated rows are
     * excluded.
     */
    private static int[] getIndicesForRatio(Dataset dataset, String metadataNameOne, String metadataNameTwo, float ratio) {
        TIntArrayList indices = new TIntArrayList();
        for (int i = 0, n = dataset.getRowCount(); i < n; i++) {
            float d1 = ((Number) dataset.getRowMetadata().getValue(i, metadataNameOne)).floatValue();
            float d2 = ((Number) dataset.getRowMetadata().getValue(i, metadataNameTwo)).floatValue();
            float test = d2 / d1;
            float diff = 0.001f;     // tolerance for matching the ratio
            if (Math.abs(test - ratio) < diff) {
                indices.add(i);
            }
        }
        return indices.toArray();
    }

    /**
     * Returns the first row with both concentrations exactly zero, or -1 if there is none, which
     * execute turns into an exception.
     */
    private static int getUntreatedIndex(Dataset dataset, String metadataNameOne, String metadataNameTwo) {
        for (int i = 0, n = dataset.getRowCount(); i < n; i++) {
            float d1 = ((Number) dataset.getRowMetadata().getValue(i, metadataNameOne)).floatValue();
            float d2 = ((Number) dataset.getRowMetadata().getValue(i, metadataNameTwo)).floatValue();
            if (d1 == 0.0F && d2 == 0.0F) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rows, in ascending order, whose named concentration is exactly zero.
     */
    private static int[] getZeroIndices(Dataset dataset, String metadataName) {
        TIntArrayList drugTwoAloneIndices = new TIntArrayList();
        for (int i = 0, n = dataset.getRowCount(); i < n; i++) {
            float d = ((Number) dataset.getRowMetadata().getValue(i, metadataName)).floatValue();
            // The comparison is exact, so a concentration such as 0.0001 counts as present.
            if (d == 0.0F) {
                drugTwoAloneIndices.add(i);
            }
        }
        return drugTwoAloneIndices.toArray();
    }

}
