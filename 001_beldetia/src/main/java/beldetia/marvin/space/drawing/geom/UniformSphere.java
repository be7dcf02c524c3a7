package beldetia.marvin.space.drawing.geom;

import java.nio.FloatBuffer;

/**
 * A sphere of radius r made of equal triangles: an octahedron whose faces are divided into four
 * level − 1 times, the new points pushed out onto the sphere; 8 · 4^(level−1) triangles.
 */
public class UniformSphere {

    private final float r;
    private final int level;

    public UniformSphere(float r, int level) {
        this.r = r;
        this.level = Math.max(1, level);
    }

    public UniformSphere() {
        this(1f, 3);
    }

    public int GetMaxLevel() {
        return level;
    }

    public void createVertices(FloatBuffer vertices, FloatBuffer normals) {
        double[][] o = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        int[][] faces = {{0, 2, 4}, {2, 1, 4}, {1, 3, 4}, {3, 0, 4}, {2, 0, 5}, {1, 2, 5}, {3, 1, 5}, {0, 3, 5}};
        for (int[] f : faces) {
            divide(o[f[0]], o[f[1]], o[f[2]], level - 1, vertices, normals);
        }
    }

    private static double[] mid(double[] a, double[] b) {
        double[] m = {(a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2};
        double l = Math.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]);
        m[0] /= l;
        m[1] /= l;
        m[2] /= l;
        return m;
    }

    private void divide(double[] a, double[] b, double[] c, int depth, FloatBuffer vertices, FloatBuffer normals) {
        if (depth == 0) {
            for (double[] p : new double[][] {a, b, c}) {
                normals.put((float) p[0]).put((float) p[1]).put((float) p[2]);
                vertices.put((float) (r * p[0])).put((float) (r * p[1])).put((float) (r * p[2]));
            }
            return;
        }
        double[] ab = mid(a, b), bc = mid(b, c), ca = mid(c, a);
        divide(a, ab, ca, depth - 1, vertices, normals);
        divide(ab, b, bc, depth - 1, vertices, normals);
        divide(ca, bc, c, depth - 1, vertices, normals);
        divide(ab, bc, ca, depth - 1, vertices, normals);
    }
}
