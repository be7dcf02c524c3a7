package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;

/**
 * A point of an skc drawing in file units. The file measures from the top left of its page,
 * with y growing downwards; molecules measure in Angstroms with y growing upwards. The page
 * origin and the number of file units per Angstrom are this project's own choice (no outside
 * layout is known): the origin sits in the middle of the unsigned 16-bit range, so that
 * negative molecule coordinates fit the word-sized graphics coordinates too.
 */
public class Coordinate {
    /**
     * File units per Angstrom; the same divisor turns rounded rectangle arc sizes into
     * Angstroms.
     */
    public static final double SCALE = PropConstant.SKC_ROUND_RECTANGLE_PROPORTION;
    /**
     * File coordinate of the molecule origin, on both axes.
     */
    public static final double ORIGIN = 32768;

    private double x;
    private double y;
    private double z;

    public Coordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Coordinate(Coordinate c) {
        this(c.x, c.y);
        z = c.z;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Returns the point in molecule coordinates.
     */
    public DPoint3 getMrvDPoint3() {
        return new DPoint3(getXOfMrv(x), getYOfMrv(y), z);
    }

    /**
     * Converts a file x coordinate to a molecule x coordinate.
     */
    public static double getXOfMrv(double x) {
        return (x - ORIGIN) / SCALE;
    }

    /**
     * Converts a file y coordinate to a molecule y coordinate (the axis is flipped).
     */
    public static double getYOfMrv(double y) {
        return (ORIGIN - y) / SCALE;
    }

    /**
     * Converts a molecule x coordinate to a file x coordinate.
     */
    public static double getXOfSkc(double x) {
        return ORIGIN + x * SCALE;
    }

    /**
     * Converts a molecule y coordinate to a file y coordinate.
     */
    public static double getYOfSkc(double y) {
        return ORIGIN - y * SCALE;
    }

    /**
     * Returns the angle (radians, 0 to pi) at this point between the directions to two other
     * points; 0 if either point is this one.
     */
    public double getArcOrCircleAngle(Coordinate p1, Coordinate p2) {
        double ax = p1.x - x;
        double ay = p1.y - y;
        double bx = p2.x - x;
        double by = p2.y - y;
        double la = Math.hypot(ax, ay);
        double lb = Math.hypot(bx, by);
        if (la == 0 || lb == 0) {
            return 0;
        }
        double c = (ax * bx + ay * by) / (la * lb);
        return Math.acos(Math.max(-1, Math.min(1, c)));
    }
}
