package org.tornenex.genee.chart;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Point shapes centered on the origin: by index 0 circle, 1 square, 2 diamond, 3 triangle up,
 * 4 triangle down (larger indices wrap).
 */
public class ShapeUtil {
    private static final int SHAPE_COUNT = 5;

    private ShapeUtil() {
    }

    public static Shape createDiamond(float size) {
        float h = size / 2;
        GeneralPath p = new GeneralPath();
        p.moveTo(0, -h);
        p.lineTo(h, 0);
        p.lineTo(0, h);
        p.lineTo(-h, 0);
        p.closePath();
        return p;
    }

    public static Shape getShape(int index, float size) {
        float h = size / 2;
        switch (Math.abs(index) % SHAPE_COUNT) {
            case 0:
                return new Ellipse2D.Float(-h, -h, size, size);
            case 1:
                return new Rectangle2D.Float(-h, -h, size, size);
            case 2:
                return createDiamond(size);
            case 3:
                return triangle(h, -1);
            default:
                return triangle(h, 1);
        }
    }

    private static Shape triangle(float h, int direction) {
        GeneralPath p = new GeneralPath();
        p.moveTo(0, direction * h);
        p.lineTo(h, -direction * h);
        p.lineTo(-h, -direction * h);
        p.closePath();
        return p;
    }
}
