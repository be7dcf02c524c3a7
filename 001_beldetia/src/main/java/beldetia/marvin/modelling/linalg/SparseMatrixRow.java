package beldetia.marvin.modelling.linalg;

/**
 * One row of a sparse matrix: the stored column indices and their values.
 */
public interface SparseMatrixRow {

    int[] getIndeces();

    double[] getValues();

    SparseMatrixRow add(SparseMatrixRow b);

    double dot(SparseMatrixRow b);

    SparseMatrixRow scaleAndAdd(double sc, SparseMatrixRow b);
}
