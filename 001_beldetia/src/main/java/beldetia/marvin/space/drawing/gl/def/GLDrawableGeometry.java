package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;

import com.sun.opengl.util.BufferUtil;

import java.nio.FloatBuffer;

import javax.media.opengl.GL;

/**
 * Drawable geometry base
 */

public abstract class GLDrawableGeometry extends GLBase implements IDrawable{
    
    /**
     * vertex normals
     */
    protected FloatBuffer _normals;
    /**
     * vertices
     */
    protected FloatBuffer _vertices;              
    
    /**
     * Allocates space for geometry
     */
    protected void allocate() {
        // Each buffer holds three floats per vertex. getVertexCount must already be valid, so
        // subclasses set their fields in the constructor, before init.
        _vertices = BufferUtil.newFloatBuffer(getVertexCount()*3);
        _normals = BufferUtil.newFloatBuffer(getVertexCount()*3);
    }    
    
    
    /**
     * Returns the vertex count of the gemoetry
     * @return the vertex count
     */
    public abstract int getVertexCount();

    
    /**
     * Returns the element type of the geometry
     * @return the GL primitive type
     */
    public abstract int getElementType();

    /**
     * Creates geometry
     */
    protected abstract void createGeometry();
    
    /**
     * Allocates and creates the geometry.     
     */
    public void init() {
        // Allocation must come first because createGeometry writes into the buffers.
        allocate();
        createGeometry();
    }
    
    /**
     * Draws the geometry
     */
    public void draw() {        
        // The push/pop restores the client arrays enabled here; server state is left as it is.
        gl.glPushClientAttrib((int) GL.GL_CLIENT_ALL_ATTRIB_BITS);
        gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL.GL_NORMAL_ARRAY);

        // The arrays are read from the buffer's current position, and filling left it at the end,
        // hence the rewind.
        gl.glNormalPointer(GL.GL_FLOAT, 0, _normals.rewind());
        gl.glVertexPointer(3, GL.GL_FLOAT, 0, _vertices.rewind());
        // Both buffers must hold getVertexCount()*3 floats.
        gl.glDrawArrays(getElementType(), 0, getVertexCount());

        gl.glPopClientAttrib();
    }
    
    /**
     * Returns the DrawType
     * @return DrawType.STATIC
     */
    public DrawType getDrawType() {
        return DrawType.STATIC;
    }

}
