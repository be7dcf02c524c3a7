package org.tornenex.genee.chart;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Point shapes in the square from (0, 0) to (size, size), so that a shape is centred on a point by
 * translating it by half its size: by index 0 circle, 1 square, 2 diamond, 3 triangle up,
 * 4 triangle down (larger indices wrap).
 */
public class ShapeUtil {
    private static final int SHAPE_COUNT = 5;

    private ShapeUtil() {
    }

    public static Shape createDiamond(float size) {
        float h = size / 2;
        GeneralPath p = new GeneralPath();
        p.moveTo(h, 0);
        p.lineTo(size, h);
        p.lineTo(h, size);
        p.lineTo(0, h);
        p.closePath();
        return p;
    }

    public static Shape getShape(int index, float size) {
        switch (Math.abs(index) % SHAPE_COUNT) {
            case 0:
                return new Ellipse2D.Float(0, 0, size, size);
            case 1:
                return new Rectangle2D.Float(0, 0, size, size);
            case 2:
                return createDiamond(size);
            case 3:
                return triangle(size, true);
            default:
                return triangle(size, false);
        }
    }

    private static Shape triangle(float size, boolean up) {
        GeneralPath p = new GeneralPath();
        p.moveTo(size / 2, up ? 0 : size);
        p.lineTo(size, up ? size : 0);
        p.lineTo(0, up ? size : 0);
        p.closePath();
        return p;
    }
}
