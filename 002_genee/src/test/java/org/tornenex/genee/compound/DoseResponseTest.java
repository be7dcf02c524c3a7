package org.tornenex.genee.compound;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.MutableTreeNode;

import org.junit.Test;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

public class DoseResponseTest {

    /**
     * The inhibition by one drug at eight doses around it, in two replicates, follows a logistic curve
     * with an IC50 of 5; the fit of each curve finds it.
     */
    @Test
    public void curveFitFindsTheIc50() throws Exception {
        float[] doses = {1, 2, 3, 4, 6, 7, 8, 9};
        Dataset dataset = new RowMajorArray2DDataset("responses", 2 * doses.length, 1);
        Vector drug = dataset.getRowMetadata().add("drug", String.class);
        Vector dose = dataset.getRowMetadata().add("dose", Float.class);
        for (int i = 0; i < dataset.getRowCount(); i++) {
            float d = doses[i % doses.length];
            drug.setValue(i, "A");
            dose.setValue(i, d);
            // bottom 0, top 100, hill slope 1, IC50 5
            dataset.setValue(i, 0, (float) (100 - 100 / (1 + Math.pow(d / 5, 1))));
        }
        dataset.getColumnMetadata().add("id", String.class).setValue(0, "cell line");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("dataset", dataset);
        map.put("Curve x variable", "dose");
        map.put("Each curve has the same", new Object[]{"drug"});
        map.put("Compute AUC using trapezoid rule", false);
        map.put("Operation", "IC50");
        MutableTreeNode result = new CurveFittingAction().execute(map, null);
        Dataset fitted = ((ProjectGENEEResultTreeNode) (result instanceof ProjectGENEEResultTreeNode ? result
                : result.getChildAt(0))).getProject().getOriginalDataset();
        assertEquals(1, fitted.getRowCount());
        assertEquals(5f, fitted.getValue(0, 0), 0.1f);
    }

    /**
     * The combination index of a mixture (Chou-Talalay): the doses of the drugs in the mixture
     * that give the effect, each over the dose of that drug alone giving it, summed.
     */
    @Test
    public void combinationIndexFromMedianEffects() {
        CombinationIndex.DefaultDrug mixture = new CombinationIndex.DefaultDrug("mix");
        mixture.setRatio(new float[]{1, 12.5f});
        CombinationIndex.MedianEffect a = new CombinationIndex.MedianEffect(new CombinationIndex.DefaultDrug("a"), 8f, 1.2f, 0, 0);
        CombinationIndex.MedianEffect b = new CombinationIndex.MedianEffect(new CombinationIndex.DefaultDrug("b"), 34f, 1.2f, 0, 0);
        CombinationIndex.MedianEffect mix = new CombinationIndex.MedianEffect(mixture, 20f, 1.4f, 0, 0);
        float fa = 0.75f;
        double dMix = 20 * Math.pow(3, 1 / 1.4);
        double expected = (dMix / 13.5) / (8 * Math.pow(3, 1 / 1.2)) + (dMix * 12.5 / 13.5) / (34 * Math.pow(3, 1 / 1.2));
        assertEquals(expected, CombinationIndex.getCI(fa, Arrays.asList(a, b), mix, true), 1e-4);
        // at the median dose the mixture of equal potency is additive: CI 1
        CombinationIndex.MedianEffect same = new CombinationIndex.MedianEffect(mixture, 8f * 34f * 13.5f / (34f + 12.5f * 8f), 1.2f, 0, 0);
        assertEquals(1f, CombinationIndex.getCI(0.5f, Arrays.asList(a, b), same, true), 1e-4);
    }
}
