package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.geom.UniformSphere;

import javax.media.opengl.GL;

/**
 * Uniform sphere where the points has the same distance from each other.
 */
public class GLUniformSphere extends GLDrawableGeometry{
    private UniformSphere _sphere;
    
        /**
     * Creates the sphere with <i>r</i> radius and <i>t</i> precision (see also UniformSphere)
     * @param r sphere radius
     * @param t to make the sphere. The bigger t is the bigger the sphere precission is
     */
    public GLUniformSphere(float r, int t) {
        _sphere = new UniformSphere(r, t);    
    }

    /**
     * Creates the sphere with the default radius and precision
     */
    public GLUniformSphere() {                
        _sphere = new UniformSphere();
    }
    
    
    public int getElementType() {
        return GL.GL_TRIANGLES;
    }

    public int getVertexCount(){                
        // Each extra level gives four times the triangles, at three vertices each: level 1 gives
        // 24 vertices and level 3 gives 384.
        return (int)(8.0*Math.pow(4,_sphere.GetMaxLevel() - 1)*3.0);        
    }
    
    
    protected void createGeometry() {                
        // Fills buffers sized from getVertexCount, so the level must not change between allocate
        // and this call.
        _sphere.createVertices(_vertices, _normals);                        
    }

    /**
     * Not applicable
     * @param select ignored
     */
    public void select(boolean select) {        
    }
        
    /**
     * Not applicable
     */
    public void cleanup() {        
    }
}
