package beldetia.struc.graphics;

import java.awt.Color;

import beldetia.struc.MPoint;

/**
 * A rectangle given by two opposite corners, with line and fill colours.
 */
public class MRectangle extends MPolyline {
    private static final long serialVersionUID = 1L;

    private Color background;

    public MRectangle() {
        super(new MPoint(), new MPoint());
    }

    public MRectangle(MPoint p1, MPoint p2) {
        super(p1, p2);
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color c) {
        background = c;
    }

    /**
     * Sets the two corners.
     */
    public void setCorners(MPoint p1, MPoint p2) {
        setPoints(new MPoint[] {p1, p2});
    }

    public double getWidth() {
        return Math.abs(getPoint(1).getX() - getPoint(0).getX());
    }

    public double getHeight() {
        return Math.abs(getPoint(1).getY() - getPoint(0).getY());
    }
}
