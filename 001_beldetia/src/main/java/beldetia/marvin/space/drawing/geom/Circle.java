package beldetia.marvin.space.drawing.geom;

import java.nio.FloatBuffer;

/**
 * A circle of radius r in the xy plane as s points.
 */
public class Circle {

    private final float r;
    private final int s;

    public Circle(float r, int s) {
        this.r = r;
        this.s = s;
    }

    public Circle() {
        this(1f, 20);
    }

    public int getS() {
        return s;
    }

    /**
     * Puts the u-th point into the buffer.
     */
    public void createVertex(int u, FloatBuffer vertices) {
        double a = 2 * Math.PI * u / s;
        vertices.put((float) (r * Math.cos(a)));
        vertices.put((float) (r * Math.sin(a)));
        vertices.put(0f);
    }
}
