package beldetia.marvin.space.drawing.geom;

import java.nio.FloatBuffer;

/**
 * A sphere of radius r divided into t/2 latitude bands and t longitude slices.
 */
public class Sphere {

    private final float r;
    private final int t;

    public Sphere(float r, int t) {
        this.r = r;
        this.t = t;
    }

    public Sphere() {
        this(1f, 16);
    }

    public int getT() {
        return t;
    }

    /**
     * Puts the point of band u and slice v and its normal into the buffers.
     */
    public void createVertex(int u, int v, FloatBuffer vertices, FloatBuffer normals) {
        double theta = Math.PI * u / (t / 2.0);
        double phi = 2 * Math.PI * v / t;
        float nx = (float) (Math.sin(theta) * Math.cos(phi));
        float ny = (float) (Math.sin(theta) * Math.sin(phi));
        float nz = (float) Math.cos(theta);
        normals.put(nx).put(ny).put(nz);
        vertices.put(r * nx).put(r * ny).put(r * nz);
    }
}
