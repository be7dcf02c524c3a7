package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;

import com.sun.opengl.util.BufferUtil;

import java.nio.ByteBuffer;

import javax.media.opengl.GL;

/**
 * For drawing a drawable element with independent colors for its vertices.
 */
public class GLColorBuffer extends GLBase implements IDrawable {
    /**
     * Supplies one RGB triple of signed bytes per vertex while the wrapped drawable draws. The
     * buffer must hold at least getVertexCount()*3 bytes.
     */
    private IDrawable _drawable;
    protected ByteBuffer _colorBuffer;

    /**
     * Protected constructor, leaves the color buffer unset
     * @param drawable drawable being colored
     */
    protected GLColorBuffer(IDrawable drawable) {
        // _colorBuffer stays null here, so a subclass must set it before draw.
        _drawable = drawable;
    }

    /**
     * Creates a color buffer from <i>colorBuf</i> buffer for <i>drawable</i>.
     * Each color definition in <i>colorBuf</i> consists of 3 sequent byte values.
     * @param drawable the drawable element
     * @param colorBuf color buffer
     */
    public GLColorBuffer(IDrawable drawable, ByteBuffer colorBuf) {
        _drawable = drawable;
        _colorBuffer = colorBuf;
    }

    /**
     * Creates a color buffer from <i>colorBuf</i> array for <i>drawable</i>.
     * Each color definition in <i>colorBuf</i> consists of 3 sequent byte values.
     * @param drawable the drawable element
     * @param colorBuf color array
     */
    public GLColorBuffer(IDrawable drawable, byte[] colorBuf) {        
        _drawable = drawable;
        _colorBuffer = BufferUtil.newByteBuffer(colorBuf.length);
        _colorBuffer.rewind();
        // put leaves the position at the end. This is harmless because draw rewinds before handing
        // the buffer to GL.
        _colorBuffer.put(colorBuf);
    }
    
    /**
     * {@inheritDoc }
     */
    public void draw() {
        // An empty buffer skips the wrapped drawable entirely, not just its coloring.
        if (_colorBuffer.limit()<=0){
           return;
        }
        
        // The color array is enabled only for the duration of the wrapped draw and is disabled
        // again afterwards.
        gl.glEnableClientState(GL.GL_COLOR_ARRAY);
        gl.glColorPointer(3, GL.GL_BYTE, 0, _colorBuffer.rewind());
        _drawable.draw();
        gl.glDisableClientState(GL.GL_COLOR_ARRAY);        
    }

    /**
     * {@inheritDoc }
     */
    public void init() {
    }
    
    /**
     * {@inheritDoc }
     */
    public void cleanup() {
        _drawable.cleanup();
    }
    
    /**
     * {@inheritDoc }
     */
    public int getVertexCount() {
        return _drawable.getVertexCount();
    }


    /**
     * Delegates the selection to the drawable
     * @param select selection state
     */
    public void select(boolean select) {        
        _drawable.select(select);
    }

    public DrawType getDrawType() {
        // Reported as DYNAMIC whatever the wrapped drawable's own draw type is.
        return DrawType.DYNAMIC;
    }
}
