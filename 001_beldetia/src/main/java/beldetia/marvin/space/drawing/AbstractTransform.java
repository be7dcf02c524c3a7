package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.ITransform;

/**
 * The values of a transform; the graphics system applies them.
 */
public abstract class AbstractTransform implements ITransform {

    protected float _x, _y, _z;
    /**
     * Rotation axis (or three angles when _r is 0) and the angle about the axis, in degrees.
     */
    protected float _h, _p, _b, _r;
    protected float _d1 = 1, _d2 = 1, _d3 = 1;

    public void setPos(double x, double y, double z) {
        _x = (float) x;
        _y = (float) y;
        _z = (float) z;
    }

    public void setRot(float i, float j, float k, float e) {
        _h = i;
        _p = j;
        _b = k;
        _r = e;
    }

    public void setScale(float x, float y, float z) {
        _d1 = x;
        _d2 = y;
        _d3 = z;
    }
}
