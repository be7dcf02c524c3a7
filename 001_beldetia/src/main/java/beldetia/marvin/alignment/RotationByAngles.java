package beldetia.marvin.alignment;

/**
 * A rotation given by three angles about the x, y and z axes.
 */
interface RotationByAngles {

    void setEulerXYZ(double ax, double ay, double az);

    /**
     * Rotates the vector in place and returns it.
     */
    double[] rotate(double[] x);
}
