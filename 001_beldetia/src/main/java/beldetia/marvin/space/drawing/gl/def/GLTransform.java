package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.AbstractTransform;

import javax.media.opengl.GL;

/**
     * This transform contains rotation scale and translation.
     * Translation is from the (0,0,0) the rotation along it
     * then the scale.. It is easier to use for the human being.
     */
public class GLTransform extends AbstractTransform{       
    protected static void translate(float x, float y, float z)  
    {                
        GLBase.getGL().glTranslatef(x,y,z);
    }
    
    /**
     * 
     * @param h the heading rotation in degrees
     * @param p the pitch rotation in degrees
     * @param b the bank rotation in degrees     
     */
    protected static void rotate(float h, float p, float b)
    {
        // Each rotation is multiplied onto the current matrix, so vertices are turned about Z by b
        // first, then about Y by p, then about X by h.
        rotate(1,0,0,h);
        rotate(0,1,0,p);
        rotate(0,0,1,b);
    }

        /**
     * @param i rotation axis X coordinate        
     * @param j rotation axis Y coordinate        
     * @param k rotation axis Z coordinate        
     * @param e the angle in degrees
     */
    protected static void rotate(float i, float j, float k, float e){
        // glRotatef takes the angle first, in degrees, and normalizes the axis itself.
        GLBase.getGL().glRotatef(e,i,j,k);
        
    }

        
    protected static void scale(float d1, float d2, float d3){                
        GLBase.getGL().glScalef(d1,d2,d3);
    }               

    /**
     * Rotates with the saved values of _r, _h, ... parameters.
     * Omits _r if it is set to zero.     
     */
    public void rotate(){
        // A nonzero _r makes this an axis-angle rotation, with (_h, _p, _b) as the axis and _r as
        // the angle in degrees.
        if (_r != 0)
            rotate(_h, _p, _b, _r);
        else
            rotate(_h, _p, _b);
    }
    

     /**
     * Translate with the saved values of _x, _y, _z parameters.     
     */
     public void translate(){
         translate(_x, _y, _z);
     }
    
    /**
     * Scaling with the saved values of _d1, _d2, _d3 parameters.     
     */
     public void scale(){
        scale(_d1, _d2, _d3);
     }
         
    
    /**
     * Performs glPushMatrix method
     */
    public void push() {
        // Must be paired with pop on the same matrix stack.
        GLBase.getGL().glPushMatrix();        
    }

    /**
     * Performs glPopMatrix method
     */
    public void pop() {
        GLBase.getGL().glPopMatrix();
    }

    /**
     * Performs glLoadIdentity method
     */
    public void identity() {
        GLBase.getGL().glLoadIdentity();
    }

    /**
     * Returns the GL_MODELVIEW matrix
     * @return the modelview matrix
     */
    @Override
    public float[] getViewMatrix() {        
        // Returns a fresh 16-float array in GL's column-major order, read from the current
        // context.
        float[] lookAt = new float[16];
        GLBase.getGL().glGetFloatv(GL.GL_MODELVIEW_MATRIX, lookAt, 0);
        return lookAt;
            
    }
}
