package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.gui.ErrorDialog;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 *
 * Base class for GL&GLU executable classes
 */
public class GLBase  {    
    /**
     * Shared by every instance of every subclass. setGL must run before any drawing or GLList
     * construction, and a later call replaces it for all of them.
     */
    protected static GL gl;
    protected static GLU glu;    
    protected byte[] _color;
    
    public static GL getGL() {
        return gl;
    }

    public static GLU getGLU() {
        return glu;
    }
    
    public static void setGL(GL gl) {
        GLBase.gl = gl;
    }
    
    public static void setGLU(GLU glu) {
        GLBase.glu = glu;
    }
       
    public int dumpError(String context){
        try{
            // Any exception, including one thrown by the GL calls, is swallowed and reported as 0,
            // the same value as GL_NO_ERROR.
            return dumpError(context, false);
        } catch(Exception e){}
        return 0;
    }
        
    public void color() {
        // _color needs at least three entries. glColor3bv reads signed bytes, so 127 is full
        // intensity.
        gl.glColor3bv(_color,0);
    }
    
    public void setColor(byte[] color) {
        _color = color;
    }    
    
    /**
     * Reports an error message. If <i>errorMessage</i> is set and is not "no error",
     * prints it with the context to the stdout.
     * @param context prepended to the error message
     * @param errorMessage the error message to report
     * @param fatal if true an error dialog is shown and an exception is thrown
     */
    public void dumpError(String context, String errorMessage, boolean fatal) throws Exception{
               
        // A null message or "no error" counts as success. With fatal set, a "general error" dialog
        // still appears and an exception is still thrown.
        if(errorMessage != null && !errorMessage.equals("no error")) {
            // A null context prints an empty line.
            String msg = (context == null ? "" : context+" error:  >>>  " + errorMessage + "  <<<  ");
            System.out.println(msg);    
            if (fatal){
                //error dialog, then the exception
                ErrorDialog err = new ErrorDialog(null, "Error", context, errorMessage, false);
                err.setVisible(true);
                throw new Exception(msg);
            }
        } else if (fatal){
                ErrorDialog err = new ErrorDialog(null, "Error", context, "general error", false);
                err.setVisible(true);
                throw new Exception();
        }
    }
            
    /**
     * Checks the gl error status. If there is an error (and the GL device reports) prints the error message 
     * and the error number to the stdout
     * @param context prepended to the error message
     * @param fatal if true an error dialog is shown and an exception is thrown
     * @return int value of the last OpenGL error
     */
    public int dumpError(String context, boolean fatal) throws Exception{
        
        int errorCode = gl.glGetError();        
        String errorMessage = glu.gluErrorString(errorCode);
        if (errorCode != GL.GL_NO_ERROR)
            errorMessage = "0x"+Integer.toHexString(errorCode)+": " + errorMessage;
        dumpError(context, errorMessage, fatal);
        return errorCode;
    }    
}
