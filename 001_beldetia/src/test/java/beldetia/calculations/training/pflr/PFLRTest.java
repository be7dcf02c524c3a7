package beldetia.calculations.training.pflr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.training.DescriptorMatrix;

import java.util.BitSet;

import org.junit.Test;

public class PFLRTest {

    /**
     * The values follow the first descriptor; the other two are noise, so backward selection
     * keeps the first, and the model interpolates a new point.
     */
    @Test
    public void selectsInformativeDescriptor() {
        DescriptorMatrix m = new DescriptorMatrix();
        double[] y = new double[30];
        for (int i = 0; i < y.length; i++) {
            double x = i;
            m.addRow(new double[] {x, Math.sin(i), Math.cos(1.3 * i)});
            y[i] = 2 * x + 1;
        }
        PFLR pflr = new PFLR(m, y);
        assertTrue(pflr.setDescriptorNum(1));
        PFLRResult result = pflr.getResult();
        BitSet selected = result.getSelection();
        assertTrue(selected.get(0));
        assertEquals(1, selected.cardinality());
        assertEquals(2 * 5.5 + 1, result.predict(new double[] {5.5, 0, 0}), 1.0);
        assertTrue(result.calcQ2() > 0.9);
        assertEquals(result.predict(new double[] {5.5, 0, 0}),
                PFLRResult.fromString(result.toString()).predict(new double[] {5.5, 0, 0}), 0);
    }

    /**
     * A small training set holding one row twice is scored leave-one-out like any other, and
     * backward selection still keeps the first descriptor.
     */
    @Test
    public void selectsWithDuplicateRow() {
        DescriptorMatrix m = new DescriptorMatrix();
        double[] y = new double[10];
        for (int i = 0; i < y.length; i++) {
            double x = i == 9 ? 4 : i;
            m.addRow(new double[] {x, Math.sin(x), Math.cos(1.3 * x)});
            y[i] = 2 * x + 1;
        }
        PFLR pflr = new PFLR(m, y);
        assertTrue(pflr.setDescriptorNum(1));
        PFLRResult result = pflr.getResult();
        assertTrue(result.getSelection().get(0));
        assertTrue(result.calcQ2() > 0.9);
    }

    /**
     * The selector scales its training columns; a test row scaled by them is predicted on the
     * same scale.
     */
    @Test
    public void selectorPredictsScaledTestRow() {
        DescriptorMatrix m = new DescriptorMatrix();
        double[] y = new double[30];
        for (int i = 0; i < y.length; i++) {
            m.addRow(new double[] {i, 3 * i + 2});
            y[i] = 2 * i + 1;
        }
        PFLRResult result = new PFLRDescriptorSelector(m, y).getResult(2)[0];
        DescriptorMatrix test = new DescriptorMatrix();
        test.addRow(new double[] {20.5, 63.5});
        PFLRUtil.scaleTestMatrixWithTrainMatrix(m, test);
        assertEquals(42, result.predict(test.getRow(0)), 1.0);
    }

    /**
     * A descriptor that is the same in every training row is scaled to 0 in the training data, and
     * so in a test row too, which then gets a prediction.
     */
    @Test
    public void selectorPredictsTestRowWithConstantDescriptor() {
        DescriptorMatrix m = new DescriptorMatrix();
        double[] y = new double[30];
        for (int i = 0; i < y.length; i++) {
            m.addRow(new double[] {i, 3 * i + 2, 7});
            y[i] = 2 * i + 1;
        }
        PFLRResult result = new PFLRDescriptorSelector(m, y).getResult(3)[0];
        DescriptorMatrix test = new DescriptorMatrix();
        test.addRow(new double[] {20.5, 63.5, 7});
        PFLRUtil.scaleTestMatrixWithTrainMatrix(m, test);
        assertEquals(result.getTraningXData()[0][2], test.getValueAt(0, 2), 0);
        assertFalse(Double.isNaN(result.predict(test.getRow(0))));
    }
}
