package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.geom.Sphere;

import javax.media.opengl.GL;

/**
 * Center cut sphere where each t has a t count of vertices     
     *     
     * The sphere has vertexcount 6*t^2
 */
public class GLSphere extends GLDrawableGeometry{
    private Sphere _sphere;
    
    /**
     * Creates the sphere with <i>r</i> radius and <i>t</i> precision (see also Sphere)
     * @param r sphere radius
     * @param t slice count precision of the outer circle.
     * the t>>1 is the count of the perrings.
     */
    public GLSphere(float r, int t) {
        _sphere = new Sphere(r, t);    
    }

    /**
     * Creates the sphere with the default radius and precision
     */
    public GLSphere() {                
        _sphere = new Sphere();
    }
    
    
    public int getElementType() {
        return GL.GL_TRIANGLES;
    }

    public int getVertexCount(){
        // Reports 6*t*t vertices: t = 10 gives 600, so allocate sizes each buffer to 1800 floats.
        return _sphere.getT()*_sphere.getT()*3*2;        
    }
    
    
    protected void createGeometry() {                
        // Only t>>1 bands of u are generated. Each v cell emits two triangles, six vertices,
        // sharing the diagonal from (u, v) to (u+1, v+1), and v+1 reaches t on the last cell.
        for(int u=0; u<_sphere.getT()>>1; u++)
            for(int v=0; v<_sphere.getT(); v++){                
                _sphere.createVertex(u, v, _vertices, _normals);                
                _sphere.createVertex(u+1, v, _vertices, _normals);                
                _sphere.createVertex(u+1, v+1, _vertices, _normals);                
                _sphere.createVertex(u, v, _vertices, _normals);                    
                _sphere.createVertex(u+1, v+1, _vertices, _normals);                
                _sphere.createVertex(u, v+1, _vertices, _normals);                
            }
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
