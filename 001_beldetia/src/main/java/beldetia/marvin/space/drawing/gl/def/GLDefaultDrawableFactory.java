package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.Bond;
import beldetia.marvin.space.drawing.DrawableCollection;
import beldetia.marvin.space.drawing.DrawableException;
import beldetia.marvin.space.drawing.DrawableFactory;
import beldetia.marvin.space.drawing.OrthoBond;
import beldetia.marvin.space.drawing.Transform;
import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ITransform;

import com.sun.opengl.util.BufferUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Default GL drawble factory. It will create the default GL graphical elements. It can hold alternative reference objects, and can make different derivatives. 
 * 
 */
public class GLDefaultDrawableFactory extends DrawableFactory {
    /**
     * Each reference is built lazily by its Get method and then shared, so every bond or atom made
     * from it wraps this same object.
     */
    private IDrawable _referenceCylinderStick = null;
    private IDrawable _referenceCylinderBond = null;
    private IDrawable _referenceCylinderDoubleAndTripleBond = null;
    private IDrawable _referenceBall = null;
    private IDrawable _referenceJoint = null;
    

    /**
     * Creates the reference cylinder for the 'stick' bond,
     * and stores it for later use in its reference field.     
     */
    @Override
    public IDrawable CreateReferenceCylinderStick(){
        // Always builds a fresh cylinder and overwrites the cached one. Wrappers made earlier keep
        // the previous instance, and that instance is not cleaned up here.
        return _referenceCylinderStick = new GLCylinder(
                GetSettingsProvider().GetStickRadius(), 1.0F,
                GetSettingsProvider().GetStickSlicePrecision(), 1
                );
    }
    
    public IDrawable GetReferenceCylinderStick(){
        return _referenceCylinderStick == null ? CreateReferenceCylinderStick() : _referenceCylinderStick;
    }
    
    /**
     * Creates the reference cylinder for the 'bond' bond,
     * and stores it for later use in its reference field.     
     */
    @Override
    public IDrawable CreateReferenceCylinderBond(){
        return _referenceCylinderBond = new GLCylinder(
            GetSettingsProvider().GetBondRadius(), 1.0F,
            GetSettingsProvider().GetBondSlicePrecision(), 1
        );
    }

    public IDrawable GetReferenceCylinderBond(){
        return _referenceCylinderBond == null ? CreateReferenceCylinderBond() : _referenceCylinderBond;
    }

    /**
     * Creates the reference cylinder for the double and triple bonds,
     * and stores it for later use in its reference field.     
     */
    @Override
    public IDrawable CreateReferenceCylinderDoubleAndTripleBond(){
        return _referenceCylinderDoubleAndTripleBond = new GLCylinder(
            GetSettingsProvider().GetDoubleBondRadius(), 1.0F,
            GetSettingsProvider().GetBondSlicePrecision(), 1
        );
    
    }

    /**
     * Returns the reference cylinder for the double and triple bonds.
     * If it is not created, it will be created.
     * @return double and triple bond reference.
     */
    public IDrawable GetReferenceCylinderDoubleAndTripleBond(){
        return _referenceCylinderDoubleAndTripleBond == null ? CreateReferenceCylinderDoubleAndTripleBond() : _referenceCylinderDoubleAndTripleBond;
    }
    
    /**
     * Creates a bond, using the settings made by setSettingsProvider().
     * @param drawType drawing type of the bond
     * @param bondType displayed bond type
     */
    @Override
    public IDrawable CreateBond(final int drawType, final int bondType, float[] startPos, float[] endPos, byte[] color1, byte[] color2) 
                                                                            throws DrawableException {
        // A bond becomes an OrthoBond only when the settings ask for orthogonal bonds and bondType
        // is neither 1 nor 4.
        return GetSettingsProvider().OrthogonalBonds() && bondType != 1 && bondType != 4
                 ? new OrthoBond(drawType, bondType, startPos, endPos, color1, color2)
                 : new Bond(drawType, bondType, startPos, endPos, color1, color2);
    }
    
    /**
     * Instantiates reference GLUniformSphere for balls.
     * Radius and precision come from the settings provider.
     */
    @Override
    public IDrawable CreateReferenceBall(){
        return _referenceBall = new GLUniformSphere(
                GetSettingsProvider().GetBallRadius(), GetSettingsProvider().GetBallPrecision()
        );
    }

    @Override
    public IDrawable GetReferenceBall(){
        return _referenceBall == null ? CreateReferenceBall() : _referenceBall;
    }
    
    
    /**
     * Instantiates reference GLUniformSphere for joints.
     * Radius and precision come from the settings provider.
     */
    @Override
    public IDrawable CreateReferenceJoint(){
        return _referenceJoint = new GLUniformSphere(
                GetSettingsProvider().GetJointRadius(), GetSettingsProvider().GetJointPrecision());
    }

    /**
     * Returns the joint reference.
     * If it is not created, it will be created.
     * @return joint reference.
     */
    @Override
    public IDrawable GetReferenceJoint(){
        return _referenceJoint == null ? CreateReferenceJoint() : _referenceJoint;
    }
    
    /**
     * Creates an atom from the joint reference if <i>drawType</i> is 4,
     * otherwise from the ball reference.
     * @param drawType drawing type of the atom
     * @return reference Atom appropriate to drawType
     */
    @Override
    public IDrawable CreateAtom(final int drawType) {
        // Each call allocates a new display list name at once, so a GL context must be current.
        // The shared reference is compiled separately into every list.
        return ( drawType == 4
                 ? new GLList(GetReferenceJoint())
                 : new GLList(GetReferenceBall())
         );
    }

    public GLDefaultDrawableFactory(final GL gl, final GLU glu) {
        // Sets the GL and GLU shared by all GLBase objects. Constructing another factory replaces
        // them for everything already created.
        GLBase.setGL(gl);
        GLBase.setGLU(glu);
    }

    /**
     * Makes a circle graphics with <i>r</i> radius, <i>s</i> slice count.
     * Instantiate a GLCircle.
     * @param r radius of the circle
     * @param s slice count to make the circle. The bigger s is the bigger the circle precision is 
     */
    @Override
    public IDrawable CreateCircle(final float r, final int s){        
        return new GLCircle(r, s);
    }    
    
    /**
     * Makes a circle graphics with r radius, 20 slice count.
     * Instantiate a GLCircle.
     * @param r radius of the circle
     */
    @Override
    public IDrawable CreateCircle(final float r){        
        // 20 slices give a closed strip of 21 vertices.
        return new GLCircle(r, 20);        
    }    
    
    /**
     * Creates lines graphics from <i>vertices</i>.
     * Instantiates a GLLine object. 
     * @param vertices the vertices for line drawing 
     */
    @Override
    public IDrawable CreateLines(final FloatBuffer vertices){
        return new GLLine(vertices);
    }    

    /**
     * Creates lines graphics from the vertices
     * Instantiates a GLLine object. 
     * @param vertices vertices for line drawing 
     */
    @Override
    public IDrawable CreateLines(final float[] vertices){
        return new GLLine(vertices);
    }
        
    /**
     * Makes a torus graphics with <i>r1</i>, <i>r2</i> radii, and <i>s1</i>, <i>s2</i> slice counts.
     * Instantiate a GLTorus instance.
     * @param r1 small radius of the torus
     * @param r2 big radius of the torus
     * @param s1 first slice count
     * @param s2 second slice count
     */
    @Override
    public IDrawable CreateTorus(final float r1, final float r2, final int s1, final int s2){
        return new GLTorus(r1, r2, s1, s2);
    }
    
    /**
     * Makes an aromatical ring graphics with <i>r2</i> big radius.     
     * The small radius is GetSettingsProvider().GetARingR1(), the slice counts are 10 and 20.
     */
    @Override
    public IDrawable CreateTorus(final float r2){
        // The small radius comes from the settings, and the slice counts are fixed at 10 and 20.
        return new GLTorus(GetSettingsProvider().GetARingR1(),
                           r2,
                           10,
                           20); 
    }
    
    
    // <editor-fold defaultstate="collapsed" desc="color buffer elements">
    
    /**
    * Creates a color buffer for cylinders with two different <i>color1, color2</i> colors,
    * alternating color2 and color1 per vertex.
    * @param vertexCount count of vertices
    * @param color1 color of every second vertex
    * @param color2 color of the other vertices
    * @return the color buffer
    */
    private ByteBuffer CreateCylinderColorBuffer(int vertexCount, final byte[] color1, final byte[] color2){
                
        // Three bytes per vertex, written in pairs with color2 first: a vertex count of 6 gives 18
        // bytes. With an odd count, the last vertex's three bytes are never written.
        ByteBuffer colorBuffer = BufferUtil.newByteBuffer(vertexCount*3);

        for (int i = 0; i < vertexCount >> 1; i++) {
            colorBuffer.put(color2[0]);
            colorBuffer.put(color2[1]);
            colorBuffer.put(color2[2]);
            colorBuffer.put(color1[0]);
            colorBuffer.put(color1[1]);
            colorBuffer.put(color1[2]);
        }
        colorBuffer.rewind();
        return colorBuffer;
    }
    
    /**
     * General colorbuffer constructor which makes a two colored colorbuffer for any drawable element
     */
    public IDrawable ColorBufferBond(IDrawable drawable, final byte[] color1, final byte[] color2) 
        throws DrawableException {                
        // The buffer is sized from the drawable's vertex count at this moment, so that count must
        // already be valid before init.
        ByteBuffer colorBuffer = CreateCylinderColorBuffer(drawable.getVertexCount(), color1, color2);
        drawable = CreateColorBuffer(drawable, colorBuffer);
        return drawable;
    }    
    // </editor-fold>
    
    
    /**
     * Creates two colored cylinders for sticks or bonds.
     *@param drawType drawing type of the stick
     *@param color1 starting color
     *@param color2 ending color 
     */
    @Override
    public IDrawable CreateBond(final int drawType, final int bondType, final byte[] color1, final byte[] color2) throws DrawableException{
        // drawType 4 gives one stick cylinder and 6 gives one to three bond cylinders. Any other
        // value returns null.
        if (drawType == 4)           
            //simple cylinder reference
            return ColorBufferBond(GetReferenceCylinderStick(), color1, color2);
        
        if (drawType == 6){
            // The copy count is 3 for bondType 3, 2 for bondType 2, and 1 for anything else.
            int n = bondType == 3
                ? 3
                    : bondType == 2
                    ? 2
                    : 1;
            ArrayList<IDrawable> bonds = new ArrayList<IDrawable>(n);
            // Types 1 and 4 skip the transforms and use a single bond cylinder.
            if (bondType == 1 ||
                    bondType == 4){
                return ColorBufferBond(GetReferenceCylinderBond(), color1, color2);
            }
            //instantiate a Transform and ColorBuffer for the double and triple bonds
            for(int i=0; i<n; i++){
                // Every copy shares the double/triple reference cylinder but gets its own color
                // buffer and its own offset.
                Transform transform = new Transform(
                        ColorBufferBond(GetReferenceCylinderDoubleAndTripleBond(), color1, color2));                
                // The index is passed 1-based, so for n = 2 the calls use 1 and 2.
                float[] pos = GetSettingsProvider().GetBondShifting(i+1, n, drawType);
                transform.getTransform().setPos(pos[0], pos[1], pos[2]);
                // Wrapping goes through DrawableFactory.Get(), not this instance.
                bonds.add(DrawableFactory.Get().CreateStaticDrawable(transform));                
            }
            return new DrawableCollection(bonds);
        }
        return null;
    }
    
           
    /**
     * Creates a new GL transform.
     */     
    public ITransform CreateTransform(){
        return new GLTransform();        
    }
        
    /**
     * Creates static drawable
     * @param drawable the drawable
     * @return the drawable itself
     */
    public IDrawable CreateStaticDrawable(final IDrawable drawable){
       // No display list is made here; the drawable is returned unchanged.
       return drawable;
    }
    
    public IDrawable CreateColorBuffer(final IDrawable drawable, final ByteBuffer colorBuf) {
        return new GLColorBuffer(drawable, colorBuf);
    }
    
    public IDrawable CreateColorBuffer(final IDrawable drawable, final byte[] colorBuf) {
        return new GLColorBuffer(drawable, colorBuf);
    }                                                                                                         
}
