package beldetia.marvin.modules.mprop;

import java.io.Serializable;
import java.util.Locale;

/**
 * Values on a regular 3D grid, as a Gaussian cube file holds them: the grid starts at origo and
 * steps along the three axis vectors; grid[iz][iy][ix] is the value at
 * origo + ix·axes[0] + iy·axes[1] + iz·axes[2]. size holds the point counts {nz, ny, nx}.
 */
public class VolumetricData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String comment1 = "Volumetric data";
    public String comment2 = "";
    public float[] origo = new float[3];
    public float[][] axes = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    public float[] step = {1, 1, 1};
    public int[] size = new int[3];
    public float[][][] grid = new float[0][0][0];

    public VolumetricData() {
    }

    public VolumetricData(float[][] axes, float[] step, float[] origo, float[][][] grid) {
        this.axes = axes;
        this.step = step;
        this.origo = origo;
        this.grid = grid;
        size[0] = grid.length;
        size[1] = grid.length > 0 ? grid[0].length : 0;
        size[2] = grid.length > 0 && grid[0].length > 0 ? grid[0][0].length : 0;
    }

    public float getValue(int ix, int iy, int iz) {
        return grid[iz][iy][ix];
    }

    /**
     * The values in cube file order: x slowest, z fastest, six to a line and a new line after
     * each z row.
     */
    public String convertGridToString() {
        StringBuilder sb = new StringBuilder();
        int nz = size[0], ny = size[1], nx = size[2];
        for (int ix = 0; ix < nx; ix++) {
            for (int iy = 0; iy < ny; iy++) {
                for (int iz = 0; iz < nz; iz++) {
                    sb.append(String.format(Locale.ENGLISH, " %12.5E", grid[iz][iy][ix]));
                    if (iz % 6 == 5 && iz != nz - 1) {
                        sb.append('\n');
                    }
                }
                if (nz > 0) {
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }
}
