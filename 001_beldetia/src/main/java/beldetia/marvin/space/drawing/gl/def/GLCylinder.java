package beldetia.marvin.space.drawing.gl.def;

import javax.media.opengl.GL;

/**
 * An open cylinder of radius r and height h along +z from the origin, as a triangle strip of
 * slices around and stacks along.
 */
public class GLCylinder extends GLDrawableGeometry {

    private final float r;
    private final float h;
    private final int slices;
    private final int stacks;

    public GLCylinder(float r, float h, int slices, int stacks) {
        this.r = r;
        this.h = h;
        this.slices = slices;
        this.stacks = Math.max(1, stacks);
    }

    public int getElementType() {
        return GL.GL_TRIANGLE_STRIP;
    }

    /**
     * Two vertices per slice edge, one strip per stack.
     */
    public int getVertexCount() {
        return (slices + 1) * 2 * stacks;
    }

    protected void createGeometry() {
        for (int st = 0; st < stacks; st++) {
            float z0 = h * st / stacks, z1 = h * (st + 1) / stacks;
            for (int s = 0; s <= slices; s++) {
                double a = 2 * Math.PI * s / slices;
                float nx = (float) Math.cos(a), ny = (float) Math.sin(a);
                _normals.put(nx).put(ny).put(0f);
                _vertices.put(r * nx).put(r * ny).put(z1);
                _normals.put(nx).put(ny).put(0f);
                _vertices.put(r * nx).put(r * ny).put(z0);
            }
        }
    }

    public void select(boolean select) {
    }

    public void cleanup() {
    }
}
