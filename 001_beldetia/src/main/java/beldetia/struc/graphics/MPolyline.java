package beldetia.struc.graphics;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import beldetia.struc.MPoint;

/**
 * A line of a document through a series of points, with optional arrow heads at its head
 * (last point) and tail (first point).
 */
public class MPolyline implements Serializable {
    private static final long serialVersionUID = 1L;

    /** End index: the first point. */
    public static final int TAIL = 0;
    /** End index: the last point. */
    public static final int HEAD = 1;

    /** Arrow flag: a full arrow head. */
    public static final int ARROW_FLAG = 1;
    /** Arrow flag: the head points backwards. */
    public static final int ARROW_BACK_FLAG = 2;
    /** Arrow flag: half head on the left side. */
    public static final int ARROW_HALF_LEFT = 4;
    /** Arrow flag: half head on the right side. */
    public static final int ARROW_HALF_RIGHT = 8;
    /** Mask of the half-head flags. */
    public static final int ARROW_HALF_MASK = ARROW_HALF_LEFT | ARROW_HALF_RIGHT;

    private final List<MPoint> points = new ArrayList<MPoint>();
    private final int[] arrowFlags = new int[2];
    private final double[] arrowWidth = new double[2];
    private final double[] arrowLength = new double[2];
    private Color lineColor = Color.black;
    private double thickness = 0.1;
    private double arcAngle;

    public MPolyline() {
    }

    public MPolyline(MPoint p1, MPoint p2) {
        points.add(p1);
        points.add(p2);
    }

    public MPolyline(MPoint[] ps) {
        points.addAll(Arrays.asList(ps));
    }

    public int getPointCount() {
        return points.size();
    }

    public MPoint getPoint(int i) {
        return points.get(i);
    }

    public MPoint[] getPoints() {
        return points.toArray(new MPoint[points.size()]);
    }

    public void setPoints(MPoint[] ps) {
        points.clear();
        points.addAll(Arrays.asList(ps));
    }

    public void addPoint(MPoint p) {
        points.add(p);
    }

    public int getArrowFlags(int end) {
        return arrowFlags[end];
    }

    /**
     * Sets the arrow flags of an end (TAIL or HEAD).
     */
    public void setArrowFlags(int end, int flags) {
        arrowFlags[end] = flags;
    }

    public double getArrowWidth(int end) {
        return arrowWidth[end];
    }

    public void setArrowWidth(int end, double w) {
        arrowWidth[end] = w;
    }

    public double getArrowLength(int end) {
        return arrowLength[end];
    }

    public void setArrowLength(int end, double l) {
        arrowLength[end] = l;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color c) {
        lineColor = c;
    }

    public Color getColor() {
        return lineColor;
    }

    public void setColor(Color c) {
        lineColor = c;
    }

    public double getThickness() {
        return thickness;
    }

    public void setThickness(double t) {
        thickness = t;
    }

    /**
     * Returns the angle (radians) of the arc the line is bent to, 0 for a straight line.
     */
    public double getArcAngle() {
        return arcAngle;
    }

    public void setArcAngle(double a) {
        arcAngle = a;
    }

    /**
     * Moves every point.
     */
    public void translate(double dx, double dy) {
        for (MPoint p : points) {
            p.translate(dx, dy);
        }
    }
}
