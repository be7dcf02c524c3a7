package beldetia.struc;

import java.io.Serializable;

/**
 * A point or vector in three dimensions with public coordinates.
 */
public class DPoint3 implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public double x;
    public double y;
    public double z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(DPoint3 p) {
        set(p.x, p.y, p.z);
    }

    public double distance(DPoint3 p) {
        return Math.sqrt(distanceSquare(p));
    }

    public double distanceSquare(DPoint3 p) {
        double dx = x - p.x, dy = y - p.y, dz = z - p.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance2D(DPoint3 p) {
        double dx = x - p.x, dy = y - p.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public void add(DPoint3 p) {
        x += p.x;
        y += p.y;
        z += p.z;
    }

    public void subtract(DPoint3 p) {
        x -= p.x;
        y -= p.y;
        z -= p.z;
    }

    public void scale(double f) {
        x *= f;
        y *= f;
        z *= f;
    }

    public void normalize() {
        double l = length();
        if (l > 0) {
            scale(1 / l);
        }
    }

    public double dotProduct(DPoint3 p) {
        return x * p.x + y * p.y + z * p.z;
    }

    public DPoint3 vectorProduct(DPoint3 p) {
        return new DPoint3(y * p.z - z * p.y, z * p.x - x * p.z, x * p.y - y * p.x);
    }

    public static DPoint3 midPoint(DPoint3 a, DPoint3 b) {
        return new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    @Override
    public Object clone() {
        return new DPoint3(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DPoint3)) {
            return false;
        }
        DPoint3 p = (DPoint3) o;
        return p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y) * 17 + Double.doubleToLongBits(z);
        return (int) (h ^ (h >>> 32));
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
