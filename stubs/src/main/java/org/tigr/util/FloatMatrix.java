/*
 * Stand-in for org.tigr.util.FloatMatrix of the TIGR MeV clustering library, which no registry
 * serves: a dense row-major float matrix with the members genee calls.
 */
package org.tigr.util;

public class FloatMatrix {
    private final float[][] values;

    public FloatMatrix(int rows, int columns) {
        values = new float[rows][columns];
    }

    public void set(int row, int column, float value) {
        values[row][column] = value;
    }
}
