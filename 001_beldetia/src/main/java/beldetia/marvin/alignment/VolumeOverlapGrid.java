/*
 * Samples the overlap function on a regular 3D grid for every type pair with a positive color
 * weight and stores each grid on a molecule as a volumetric property. TypePairIterator walks the
 * t1 x t2 pairs and skips those without a positive weight. fillVolData resets the iterator and,
 * for each pair, calls volData, which sizes a box around that pair's node centers plus a margin
 * and fills it through value(). The single iterator instance is shared with getIterator, so
 * callers and fillVolData move the same position.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.Molecule;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;

public class VolumeOverlapGrid extends VolumeOverlap {

    /**
     * This multiplies every sampled value written to the grid.
     */
    float scaleVis = 100;
    private float margin = 1;
    private float bin = 0.5f;
    private TypePairIterator it = new TypePairIterator();

    public VolumeOverlapGrid(AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException {
        super(am1, am2);
    }

    /**
     *
     * @param bin Resolution of the grid.
     */
    public void setBin(float bin) {
        this.bin = bin;
    }

    /**
     * Sets the extra grid points on the edge.
     * @param margin extra margin. In order to calculate reasonable value on
     * the edge of the grid.
     */
    public void setMargin(float margin) {
        this.margin = margin;
    }

    /**
     * @param i  0,1,2 for x,y,z
     * @param max returns the max
     * @return the minimum or maximum of molecular gaussians's center.
     */
    double getMinMax(int i, boolean max, int ty1, int ty2) {
        // The bound is taken over the nodes of type ty1 in the first molecule and type ty2 in the
        // second.
        double v1 = sum1.getMinMax(i, max, ty1);
        double v2 = sum2.getMinMax(i, max, ty2);
        if (max) {
            return Math.max(v1, v2);
        } else {
            return Math.min(v1, v2);
        }
    }

    /**
     * VolumeOverlapGrid.TypePairIterator it = (VolumeOverlapGrid.TypePairIterator)
     volG.getIterator();<br>
     while( it.hasNext() ){ <br>
     int[] types = it.next(); <br>
     ...<br>
     }<br>
     }<br>
     */
    public class TypePairIterator implements Iterator<int[]> {

        /**
         * nextIndexes works like an odometer whose position 0 (indexing t1) turns fastest; null
         * means the pairs are exhausted. ret is reused, so next() returns the same array each time
         * and callers must copy it to keep a pair.
         */
        private int[] nextIndexes = new int[2];
        private int[] ret = new int[2];

        private int getMaxPos(int i) {
            if (i == 0) {
                return t1.length - 1;
            }
            if (i == 1) {
                return t2.length - 1;
            }
            throw new IllegalStateException("Index exceeded");
        }

        /**
         * Example: with two types on each side, the pairs come out as index pairs (0,0), (1,0),
         * (0,1), (1,1).
         */
        private void calcNext() {
            if (nextIndexes == null) {
                ret = null;
                return;
            }
            ret[0] = t1[nextIndexes[0]];
            ret[1] = t2[nextIndexes[1]];
            int i;
            for (i = 0; i < nextIndexes.length; i++) {
                if(nextIndexes[i] != getMaxPos(i) ){
                    break;
                }
                nextIndexes[i] = 0;
            }
            // When every position was at its maximum, the pair just stored is the last one.
            if (i == nextIndexes.length) {
                nextIndexes = null;
            } else {
                nextIndexes[i]++;
            }
            try {
                double w = col.getWeight(ret[0], ret[1]);
                if (w > 0) {
                    return;
                }
            } catch (AlignmentException ali) {
                throw new IllegalStateException(ali);
            }
            // The recursion skips pairs with weight 0 or less, going at most as deep as the number
            // of remaining pairs.
            calcNext();
        }

        @Override
        public boolean hasNext() {
            // hasNext advances the iterator and next only reads it, so calling hasNext twice skips
            // a pair.
            calcNext();
            return ret != null;
        }

        @Override
        public int[] next() {
            return ret;
        }

        /**
         * reset iterator
         */
        public void reset() {
            // Exhaustion sets both arrays to null, so they are recreated here before the position
            // goes back to zero.
            if (nextIndexes == null) {
                nextIndexes = new int[2];
            }
            if (ret == null) {
                ret = new int[2];
            }
            Arrays.fill(nextIndexes, 0);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    public Molecule fillVolData(Molecule m) throws AlignmentException {
        it.reset();
        while (it.hasNext()) {
            int[] p = it.next();
            VolumetricData vol = volData(p[0], p[1]);
            // Example key: types 3 and 5 give "VOLUMETRIC_DATA:3_5".
            m.properties().set("VOLUMETRIC_DATA:" + p[0] + "_" + p[1], vol);
        }
        return m;
    }

    double value(double[] crd, int i1, int i2) throws AlignmentException {
        double f = 0;
        // The disabled flag is ignored here, and multicenter pairs are left out. Every atomic and
        // product constraint gets its type scale and weight overwritten for this pair, and those
        // values stay on it afterwards.
        double w = col.getWeight(i1, i2);
        if (w > 0) {
            for (VolumeOverlapConstraint vc : atomicOverlaps) {
                vc.calcTypeScale(i1, i2, am1.getColors());
                vc.setCurrentColorWeight(w);
                f += vc.getValue(crd);
            }
            for (VolumeOverlapConstraint vc : productOverlaps) {
                vc.calcTypeScale(i1, i2, am1.getColors());
                vc.setCurrentColorWeight(w);
                f += vc.getValue(crd);
            }
            f *= scaleVis;
        }
        return f;
    }

    public void setScaleVis(float scaleVis) {
        this.scaleVis = scaleVis;
    }

    public VolumetricData volData(int type1, int type2) throws AlignmentException {
        double[] crdPos = new double[3];
        float[] step = { bin, bin, bin };
        // The axes are orthogonal, with spacing bin along each one.
        float[][] axes = { { bin, 0f, 0f }, { 0f, bin, 0f }, { 0f, 0f, bin } };
        float[] origo = new float[3];
        // Example: with margin 1 and centers from -2 to 3 on x, the origin is -3 and maxX is 4.
        origo[0] = (float) (getMinMax(0, false, type1, type2) - margin);
        double maxX = getMinMax(0, true, type1, type2) + margin;
        origo[1] = (float) (getMinMax(1, false, type1, type2) - margin);
        double maxY = getMinMax(1, true, type1, type2) + margin;
        origo[2] = (float) (getMinMax(2, false, type1, type2) - margin);
        double maxZ = getMinMax(2, true, type1, type2) + margin;
        //highest coordinates  = {maxX,maxY, maxZ}
        int sizeX  = (int) ((maxX - origo[ 0 ] ) / bin);
        int sizeY  = (int) ((maxY - origo[ 1 ] ) / bin);
        int sizeZ  = (int) ((maxZ - origo[ 2 ] ) / bin);
        int tot = sizeZ * sizeY * sizeX;
        System.err.println( "total gridpoint : " + tot );
        int c = 0;
        // The grid is indexed [z][y][x], the reverse of the loop order.
        float [][][] grid = new float [ sizeZ ][ sizeY ][ sizeX ];
        double last = Double.MAX_VALUE;
        DecimalFormat d = new DecimalFormat( "0.") ;
        for ( int ix = 0; ix < sizeX; ix++) {
            crdPos[0] = origo[0] + ix * bin;
            for ( int iy = 0; iy < sizeY; iy++ ) {
                crdPos[1] = origo[1] + iy * bin;
                for ( int iz = 0; iz < sizeZ; iz++ ) {
                    crdPos[2] = origo[2] + iz * bin;
                    grid[iz][iy][ix] = (float) value( crdPos,type1,type2 );
                    ++c;
                    double per = (((double)c)/(double)tot) * 100.0;
                    // last starts at MAX_VALUE, so the first point always prints. After that, a
                    // line prints whenever the percentage modulo 10 wraps around, which is roughly
                    // at each multiple of ten.
                    if(per % 10 < last ){
                        System.err.println( d.format( per ) +"%" );
                    }                  
                    last = per % 10;             
                }
            }
        }
        return new VolumetricData( axes , step , origo , grid );
    }

    public TypePairIterator getIterator(){
        return it;
    }
}
