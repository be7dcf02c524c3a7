package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;

import javax.media.opengl.GL;
import javax.swing.SwingUtilities;

/**
 * Drawable wrapper for the DisplayList
 * The template drawable will be added to the gpu memory,
 * and can be meshed with references
 */
public class GLList extends GLBase implements IDrawable{
    private int _list = 0;
    protected IDrawable _drawable;    

    /**
     * Creates a list and adds a <i>drawable</i> to it.
     * @param drawable drawable element to be added to the list
     */
    public GLList(final IDrawable drawable) {
        // The name is allocated at once, so a GL context must be current on the constructing
        // thread. A value of 0 means no list was allocated.
        _list = gl.glGenLists(1);        
        _drawable = drawable;
    }

    /**
     * destroys the list
     */    
    public void cleanup() {
        if (_list != 0) {
            gl.glDeleteLists(_list, 1);
            // Resetting to 0 means repeated cleanup deletes the list only once.
            _list = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        //we invoke it later to be the pushed event of AWTThread
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                cleanup();
            }
        });
        super.finalize();
    }

    /**
     * The same as to call OpenGL method glCallList of the draw named list
     */
    public void draw(){
        // Before init the list is empty, and calling it draws nothing.
        gl.glCallList(_list);
    }                                

    /**
     * Delegates the parameter for the drawable
     * @param select Boolean parameter for the drawable
     */
    public void select(final boolean select) {
        _drawable.select(select);
    }

    /**
     * Creates the list and adds the drawable for it
     */    
    public void init() {
        // The wrapped drawable is initialized first because the list records its geometry. Client
        // arrays are read at compile time, so later changes to its buffers, color or selection
        // show only after init runs again.
        _drawable.init();        
        gl.glNewList(_list, GL.GL_COMPILE);
        if (_color != null)
            color();
        _drawable.draw();
        gl.glEndList();        
    }
    
    /**
     * Returns the list's draw type
     * @return STATIC
     */
    public DrawType getDrawType() {
        return DrawType.STATIC;
    }

    /**
     * Returns the drawable's vertex count
     */
    public int getVertexCount() {
        return _drawable.getVertexCount();
    }    
}
