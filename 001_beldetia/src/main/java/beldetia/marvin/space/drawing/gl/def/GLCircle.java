package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.geom.Circle;

import com.sun.opengl.util.BufferUtil;

import javax.media.opengl.GL;

/**
 * A rotationally symmetrical coil element
 */
public class GLCircle extends GLLine {
    private Circle _circle;
    
    
    /**
     * Creates a circle with <i>r</i> radius and <i>s</i> slice count (see also Circle)
     * @param r Circle radius
     * @param s Circle slice count
     */
    public GLCircle(float r, int s) {
        _circle = new Circle(r, s);    
        // Geometry is built here because GLLine.init does nothing.
        createGeometry();
    }

    /**
     * Creates a circle with the default radius and slice count
     * 
     */
    public GLCircle() {                
        _circle = new Circle();
        createGeometry();
    }



    public int getElementType() {
        return GL.GL_LINE_STRIP;
    }

    public int getVertexCount(){
        // One extra vertex repeats vertex 0 so the line strip closes. For example, 20 slices give
        // 21 vertices, or 63 floats.
        return _circle.getS()+1;        
    }
    
    
    private void createGeometry() {        
        _vertices = BufferUtil.newFloatBuffer(getVertexCount()*3);        
        for(int u=0; u<_circle.getS(); u++)
            _circle.createVertex(u, _vertices);
        // Closing vertex, the same as the first.
        _circle.createVertex(0, _vertices);
    }    
}
