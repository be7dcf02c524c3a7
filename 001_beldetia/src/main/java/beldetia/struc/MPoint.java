package beldetia.struc;

import java.io.Serializable;

/**
 * A point of a graphical object of a document (a line, bracket or text box corner).
 */
public class MPoint implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private double x;
    private double y;
    private double z;

    public MPoint() {
    }

    public MPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public MPoint(double x, double y, double z) {
        this(x, y);
        this.z = z;
    }

    public MPoint(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setLocation(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public DPoint3 getLocation() {
        return new DPoint3(x, y, z);
    }

    public void translate(double dx, double dy) {
        x += dx;
        y += dy;
    }

    @Override
    public Object clone() {
        return new MPoint(x, y, z);
    }

    @Override
    public String toString() {
        return "MPoint(" + x + ", " + y + ", " + z + ")";
    }
}
