package beldetia.marvin.space.drawing.gl.def;

import javax.media.opengl.GL;

/**
 * A torus in the xy plane: tube radius r1 around a circle of radius r2, with s1 segments around
 * the tube and s2 around the ring, as triangles.
 */
public class GLTorus extends GLDrawableGeometry {

    private final float r1;
    private final float r2;
    private final int s1;
    private final int s2;

    public GLTorus(float r1, float r2, int s1, int s2) {
        this.r1 = r1;
        this.r2 = r2;
        this.s1 = s1;
        this.s2 = s2;
    }

    public int getElementType() {
        return GL.GL_TRIANGLES;
    }

    public int getVertexCount() {
        return s1 * s2 * 6;
    }

    private void vertex(int i, int j) {
        double u = 2 * Math.PI * i / s2, v = 2 * Math.PI * j / s1;
        float nx = (float) (Math.cos(v) * Math.cos(u)), ny = (float) (Math.cos(v) * Math.sin(u)), nz = (float) Math.sin(v);
        _normals.put(nx).put(ny).put(nz);
        _vertices.put((float) (r2 * Math.cos(u)) + r1 * nx).put((float) (r2 * Math.sin(u)) + r1 * ny).put(r1 * nz);
    }

    protected void createGeometry() {
        for (int i = 0; i < s2; i++) {
            for (int j = 0; j < s1; j++) {
                vertex(i, j);
                vertex(i + 1, j);
                vertex(i + 1, j + 1);
                vertex(i, j);
                vertex(i + 1, j + 1);
                vertex(i, j + 1);
            }
        }
    }

    public void select(boolean select) {
    }

    public void cleanup() {
    }
}
