package beldetia.marvin.space.drawing.iface;

/**
 * Placement of a drawable: translation, rotation (about an axis by an angle in degrees, or by
 * three angles when the axis angle is 0) and scaling, applied in that order.
 */
public interface ITransform {

    void setPos(double x, double y, double z);

    /**
     * Rotation by angle e (degrees) about the axis (i, j, k).
     */
    void setRot(float i, float j, float k, float e);

    void setScale(float x, float y, float z);

    void push();

    void pop();

    void identity();

    void translate();

    void rotate();

    void scale();

    /**
     * The current 4 × 4 model-view matrix, column major.
     */
    float[] getViewMatrix();
}
