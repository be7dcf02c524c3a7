/*
 * Builds one drawable ring marker for an aromatic ring. The given radius is shrunk by insets from
 * the settings provider, and the draw type picks a torus or a flat circle. The shape is then
 * placed, rotated and scaled by a Transform and wrapped in a static drawable with the constant
 * color. Every IDrawable method forwards to that wrapped drawable.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;

public class AromaticRing implements IDrawable{

    protected IDrawable _drawable;
    
    public AromaticRing(int drawType, float r, float[] pos, float[] rot, float[] scale) throws DrawableException{
        // The radius shrinks by bond radius plus ball radius plus ring inset so the ring stays
        // inside the atoms and bonds: r=1.4 with 0.1, 0.3 and 0.2 gives 0.8. No check keeps the
        // result above zero.
        r -= DrawableFactory.GetSettingsProvider().GetBondRadius() + DrawableFactory.GetSettingsProvider().GetBallRadius() +  DrawableFactory.GetSettingsProvider().GetARingInset();
        // Only draw types 4 and 6 get a torus; every other value gets a circle.
        IDrawable drawable = drawType == 4 || drawType == 6 ? DrawableFactory.Get().CreateTorus(r) : DrawableFactory.Get().CreateCircle(r);
        
        Transform transformable = new Transform(drawable);
        transformable.getTransform().setPos(pos[0], pos[1], pos[2]);
        // rot is read as four floats in the order AromaticRings.GetRot builds them: axis x, y, z,
        // then the angle in degrees.
        transformable.getTransform().setRot(rot[0], rot[1], rot[2], rot[3]);
        transformable.getTransform().setScale(scale[0], scale[1], scale[2]);
        _drawable =  DrawableFactory.Get().CreateStaticDrawable(transformable);
        _drawable.setColor(DrawableFactory.GetSettingsProvider().getConstantColor());
        
    }  
    
    @Override
    public void cleanup() {
        _drawable.cleanup();
    }

    @Override
    public void draw() {
        _drawable.draw();
    }

    @Override
    public void init() {
        _drawable.init();
    }

    @Override
    public void setColor(byte[] color) {
        _drawable.setColor(color);
    }

    @Override
    public void select(boolean select) {
        _drawable.select(select);
    }

    @Override
    public DrawType getDrawType() {
        return _drawable.getDrawType();
    }

    @Override
    public int getVertexCount() {
        return _drawable.getVertexCount();
    }

}
