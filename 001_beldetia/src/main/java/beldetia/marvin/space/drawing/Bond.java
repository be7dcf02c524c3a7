/*
 * Draws one bond as a shape whose axis is +z. The shape is rotated onto the start-to-end
 * direction, translated to the start point and stretched along z by the bond length, and then
 * wrapped as a static drawable. The other IDrawable methods forward to it, except getDrawType.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;

public class Bond implements IDrawable{

    protected IDrawable _drawable;
    
    public Bond(int drawType, int bondType, float[] startPos, float[] endPos, byte[] color1, byte[] color2) throws DrawableException {
        
       IDrawable drawable = DrawableFactory.Get().CreateBond(drawType, bondType, color1, color2);

       // direction from start to end, normalized below
       double[] e = new double[3];
       e[0] = endPos[0] - startPos[0];
       e[1] = endPos[1] - startPos[1];
       e[2] = endPos[2] - startPos[2];
       // d is the bond length and is also the z scale. Equal start and end points give d=0 and a
       // NaN direction.
       double d = Math.sqrt(e[0] * e[0] + e[1] * e[1] + e[2] * e[2]);
       e[0] /= d;
       e[1] /= d;
       e[2] /= d;
       double[] eCyl = new double[]{0, 0, 1}; 

       // The angle between e and +z is converted to degrees, and n=e×z is the rotation axis. When
       // e is parallel to z, n is the zero vector.
       double angle = VectorUtil.RadToDeg(VectorUtil.DotRad(e, eCyl));
       double[] n = VectorUtil.Cross(e, eCyl);
       
       Transform transform = new Transform(drawable);
       transform.getTransform().setRot((float) n[0], (float) n[1], (float) n[2], (float) -angle);

       transform.getTransform().setPos(startPos[0], startPos[1], startPos[2]);

       // Only z is scaled, so atoms 1.5 apart give a z scale of 1.5 while the width stays
       // unchanged.
       transform.getTransform().setScale(1, 1, (float)d);

       _drawable = DrawableFactory.Get().CreateStaticDrawable(transform);
       init();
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
    public void select(boolean select) {
        _drawable.select(select);
    }

    @Override
    public void setColor(byte[] color) {
        _drawable.setColor(color);
    }

    @Override
    public DrawType getDrawType() {
        // Returns STATIC directly instead of asking the wrapped drawable.
        return DrawType.STATIC;
    }

    @Override
    public int getVertexCount() {
        return _drawable.getVertexCount();
    }

    
    
}
