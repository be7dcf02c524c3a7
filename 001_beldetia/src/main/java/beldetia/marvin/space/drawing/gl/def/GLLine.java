package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.DrawableFactory;
import beldetia.marvin.space.drawing.iface.IDrawable;

import com.sun.opengl.util.BufferUtil;

import java.nio.FloatBuffer;

import javax.media.opengl.GL;

/**
 * GL lines object. It can be loops, weights, etc. It is basically a set of points
 *
 */
public class GLLine extends GLBase implements IDrawable{
    protected FloatBuffer _vertices;        
    /**
     * Field initializers run before any constructor body, so the settings provider must be set
     * before any line or circle is created.
     */
    protected float _lineWidth = DrawableFactory.GetSettingsProvider().GetLineWidth();
    
    /**
     * Creates lines graphics from a float buffer <i>vertices</i>
     * @param vertices vertices for line
     */
    public GLLine(FloatBuffer vertices) {
        _vertices = vertices;        
    }

    
    /**
     * Creates new Line. Derived classes use it.
     */
    protected GLLine(){
        
    }
    
    
    /**
     * Creates lines graphics from a float array <i>vertices</i>
     * @param vertices vertices for line
     */
    public GLLine(final float[] vertices) {        
        _vertices = BufferUtil.newFloatBuffer(vertices.length);
        _vertices.rewind();
        // The position ends after the data, and draw rewinds.
        _vertices.put(vertices);
    }    

            /**
     * GL type for drawing
     * @return GL_LINES
     */
    public int getElementType() {
        return GL.GL_LINES;
    }       

    /**
     * Gives back the vertex count of the gemoetry
     * @return size of vertex array / 3
     */
    public int getVertexCount() {
        // Floats that don't make a full vertex are ignored, so 7 floats give 2 vertices. With
        // GL_LINES, an odd vertex count leaves the last vertex unused.
        return _vertices.limit()/3;
    }
    
                            
    /**
     * General method for all drawing
     * 
     */
    public void draw(){
        gl.glPushClientAttrib((int) GL.GL_CLIENT_ALL_ATTRIB_BITS);

        gl.glEnableClientState(GL.GL_VERTEX_ARRAY);            
        gl.glDisableClientState(GL.GL_NORMAL_ARRAY);
        // Lighting, blending and line width are server state outside the client push. After draw,
        // lighting is always on and blending always off whatever they were before, and the width
        // stays set.
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);            
        gl.glLineWidth(_lineWidth);            
        gl.glVertexPointer(3, GL.GL_FLOAT, 0, _vertices.rewind());
        gl.glDrawArrays(getElementType(), 0, getVertexCount());
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);

        gl.glPopClientAttrib();
    }

    /**
     * Sets the line width to the selected or the normal line width
     * @param select selection state
     */
    public void select(boolean select) {
        if (select){
            // Takes effect at the next draw. Inside a compiled display list, the old width stays
            // until the list is rebuilt.
            _lineWidth = DrawableFactory.GetSettingsProvider().GetSelectedLineWidth();
        } else{
            _lineWidth = DrawableFactory.GetSettingsProvider().GetLineWidth();
        }
    }

    /**
     * Empty. It is only for compability. There is nothing to be set on it since it is basically a set of points
     * Keep in mind if you wont to deliver anything for init give it before the object creation.
     */
    public void init() {        
    }

    
    /**
     * For preparing for finalization method.
     */        
    public void cleanup() {
    }
    
    /**
     * Returnsthe draw type
     * @return DrawType.DYNAMIC
     */
    public DrawType getDrawType() {
        return DrawType.DYNAMIC;
    }
}
