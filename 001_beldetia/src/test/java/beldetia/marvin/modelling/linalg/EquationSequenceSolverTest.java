package beldetia.marvin.modelling.linalg;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class EquationSequenceSolverTest {

    /**
     * A zero right-hand side gives the zero solution, and the cached inverse still solves the
     * next equation.
     */
    @Test
    public void zeroRightHandSideThenNonZero() {
        JLinAlg.Matrix m = new JLinAlg.Matrix(2, 3);
        m.setElement(0, 0, 1);
        m.setElement(0, 2, 1);
        m.setElement(1, 1, 2);
        EquationSequenceSolver s = new EquationSequenceSolver();
        s.setCoeffMat(m);
        assertArrayEquals(new double[3], s.solve(new double[2]), 0);
        double[] x = s.solve(new double[] {2, 4});
        assertArrayEquals(new double[] {1, 2, 1}, x, 1e-6);
    }
}
