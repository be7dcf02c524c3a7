/*
 * Represents one sparse row as parallel arrays of column indices and values, and combines rows by
 * merging their index lists. mergeIndeces pairs up positions in two index arrays, which must be
 * ascending for equal indices to meet; add, dot and scaleAndAdd walk those pairs to build a new
 * row or a sum. spMVMul multiplies an array of such rows by a dense vector.
 */
package beldetia.marvin.modelling.linalg;

import java.util.Vector;

public class SparseArray implements SparseMatrixRow {

    /**
     * values[k] belongs to column indeces[k]; the constructor and setters keep the caller's arrays
     * themselves, so later changes to them show up here.
     */
    private int[] indeces = null;
    private double[] values = null;

    public void setIndeces(int[] inds){
        indeces = inds;
    }

    public void setValues(double[] vals) {
        values = vals;
    }



    public int[] getIndeces(){
        return indeces;
    }

    public double[] getValues(){
        return values;
    }

    public SparseArray(int[] inds, double[] vals) {
        indeces = inds;
        values = vals;
    }

    public SparseMatrixRow add(SparseMatrixRow b){
        SparseArray c = null;
        // The result has one entry per merged pair, in merge order, and entries present in only
        // one row keep their value; two empty rows give null rather than an empty row.
        int[][] tmpind = mergeIndeces(getIndeces(),b.getIndeces());
        if (tmpind == null) {
            return null;
        }
        int[] indc = new int[tmpind.length];
        double[] valc = new double[tmpind.length];
        if (c == null) {
            c = new SparseArray(indc, valc);
        }
        for (int i=0;i<tmpind.length;i++){
            int[] ind=tmpind[i];
            if (ind[0]==-1){
                indc[i] = b.getIndeces()[ind[1]];
                valc[i] += b.getValues()[ind[1]];
            } else if (ind[1]==-1){
                indc[i] = indeces[ind[0]];
                valc[i] = values[ind[0]];
            } else { // Both non-zero
                indc[i] = indeces[ind[0]];
                valc[i] = values[ind[0]] + b.getValues()[ind[1]];
            }
        }
        return c;
    }

    /**
     * Each pair holds a position in indeces1 and one in indeces2, with −1 where an index occurs in
     * only one array; the counter j walks indeces1 and i walks indeces2. For {1, 4} and {2, 4} the
     * pairs are [0, −1], [−1, 0], [1, 1]. Two empty arrays give null, and every step prints a
     * trace line to standard error.
     */
    public static int[][] mergeIndeces(int[] indeces1, int[] indeces2) {
        Vector<int[]> merger = new Vector<int[]>();
        int i=0,j=0;
        int[] ind;
        while ((j<indeces1.length)||(i<indeces2.length)) {
        //	Indices present in only one array are paired with -1 on the other side.
        System.err.println("Merge: I:, J: "+i+", "+j);
        if ((i<indeces2.length) && ((j>=indeces1.length) || (indeces2[i]<indeces1[j]))) {
                ind = new int[2];
                ind[0]=-1;ind[1]=i;
                merger.addElement(ind);
                i++;
        } else if ((i>=indeces2.length) || (indeces1[j]<indeces2[i])) {
                ind = new int[2];
                ind[0]=j;ind[1]=-1;
                merger.addElement(ind);
                j++;
        } else {
                System.err.println("Merge: Ind(I):, Ind(J): "+indeces2[i]+", "+indeces1[j]);
                ind = new int[2];
                ind[0]=j;ind[1]=i;
                merger.addElement(ind);
                j++;
                i++;
        }
        }
        if (merger.size()==0) {
            return (int[][]) null;
        }
        int[][] retind = new int[merger.size()][];
        retind = merger.toArray(retind);
        return retind;
    }

    public double dot(SparseMatrixRow b){
        double dot = 0.;
        // Only columns present in both rows contribute; an empty merge gives 0.
        int[][] tmpind = mergeIndeces(getIndeces(),b.getIndeces());
        if (tmpind == null) {
            return 0.;
        }
        for (int i=0;i<tmpind.length;i++){
            int[] ind=tmpind[i];
            if ((ind[0]>-1)&&(ind[1]>-1)){
                dot += (values[ind[0]]*b.getValues()[ind[1]]);
            }
        }
        return dot;
    }

    public SparseMatrixRow scaleAndAdd(double sc, SparseMatrixRow b) {
        SparseArray c = null;
        // Computes this + sc·b over the merged columns: entries only in this row are unscaled,
        // entries only in b become sc times their value, and two empty rows give null.
        int[][] tmpind = mergeIndeces(getIndeces(),b.getIndeces());
        if (tmpind == null) {
            return null;
        }
        int[] indc = new int[tmpind.length];
        double[] valc = new double[tmpind.length];
        if (c == null) {
            c = new SparseArray(indc, valc);
        }
        for (int i=0;i<tmpind.length;i++){
            int[] ind=tmpind[i];
            if (ind[0]==-1){
                indc[i] = b.getIndeces()[ind[1]];
                valc[i] += sc*b.getValues()[ind[1]];
            } else if (ind[1]==-1){
                indc[i] = indeces[ind[0]];
                valc[i] = values[ind[0]];
            } else { // Both non-zero
                indc[i] = indeces[ind[0]];
                valc[i] = values[ind[0]] + sc*b.getValues()[ind[1]];
            }
        }
        return c;
    }

    /**
     * res[i] gets the sum over row i of value × v[column], so v must cover every column index
     * used. A supplied res is added to, not cleared, so pass null or zeros for a plain product.
     */
    public static double[] spMVMul(SparseMatrixRow[] spM, double[] v, double[] res) {
        if (res==null) {
            res = new double[spM.length];
        }
        for (int i=0;i<spM.length;i++) {
            SparseMatrixRow row = spM[i];
            int[] ind=row.getIndeces();
            double[] val=row.getValues();
            for (int j=0;j<ind.length;j++) {
                int k = ind[j];
                res[i]+=(val[j]*v[k]);
            }
        }
        return res;
    }
}
