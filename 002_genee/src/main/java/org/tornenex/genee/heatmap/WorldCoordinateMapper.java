/*
 * Converts between world coordinates and pixel coordinates on two independent axes, with pixel
 * gutters kept around the plot area. Callers set the world ranges and gutters first. They then
 * call setXPixelScale, setYPixelScale or setXYPixelScale, which derive pixels per unit and rebuild
 * pixelMatrix through setScale. xToPix and yToPix apply that matrix, while pixToX and pixToY
 * invert it from the stored scales and gutters. The y axis is flipped, so ymax lands at the top
 * gutter.
 */
package org.tornenex.genee.heatmap;

/**
 * Maps from a world coordinate frame to a pixel coordinate frame.  Haven't
 * yet provided for rotation in this object.
 */
public class WorldCoordinateMapper implements CoordinateMapper {

    private float bottomGutter;

    private boolean clipX;

    // Clip X, Y, or both?
    private boolean clipY;

    private float height;

    private float leftGutter;

    // Maximum zoom
    private float maxXPixPerUnit = Float.NaN;

    private float maxYPixPerUnit = Float.NaN;

    // Minimum zoom
    private float minXPixPerUnit = Float.NaN;

    /**
     * NaN means no bound; a number is a floor on the derived y scale, applied before the maximum.
     */
    private float minYPixPerUnit = Float.NaN;

    /**
     * Affine coefficients; only entries 0 and 4 (x scale and offset) and 3 and 5 (negated y scale
     * and offset) are read. They are all zero until a scale setter runs, so xToPix and yToPix
     * return 0 before then.
     */
    private float[] pixelMatrix = new float[6];

    private float rightGutter;

    /**
     * When true, setScale gives both axes the smaller scale, so a world unit spans the same pixels
     * on each.
     */
    private boolean squareAspect = false;


    private float topGutter;

    private float width;

    // max x value
    private float xmax;

    // min x value
    private float xmin;

    /**
     * Pixels per world unit along x; negative when xmax < xmin.
     */
    private float xPixPerUnit;

    // max y value
    private float ymax;

    // min y value
    private float ymin;

    private float yPixPerUnit;

    public WorldCoordinateMapper() {
    }

    /**
     * Copies only gutters and world ranges; sizes, scales, clip flags and aspect mode keep their
     * defaults, so a scale setter must run before mapping.
     */
    public  WorldCoordinateMapper(CoordinateMapper copy) {
        this.bottomGutter = copy.getBottomGutter();
        this.leftGutter = copy.getLeftGutter();
        this.rightGutter = copy.getRightGutter();
        this.topGutter = copy.getTopGutter();
        this.xmax = copy.getXMax();
        this.xmin = copy.getXMin();
        this.ymax = copy.getYMax();
        this.ymin = copy.getYMin();
    }

    public float getBottomGutter() {
        return bottomGutter;
    }

    /**
     *  height of the  scaled coordinate plane
     */
    public float getHeight() {
        return height;
    }

    public float getLeftGutter() {
        return leftGutter;
    }

    public float getRightGutter() {
        return rightGutter;
    }

    public float getTopGutter() {
        return topGutter;
    }

    /**
     *  width of the scaled coordinate plane
     */
    public float getWidth() {
        return width;
    }

    public float getXMax() {
        return xmax;
    }

    public float getXMin() {
        return xmin;
    }

    public float getXPixPerUnit() {
        return xPixPerUnit;
    }

    public float getYMax() {
        return ymax;
    }

    public float getYMin() {
        return ymin;
    }

    public float getYPixPerUnit() {
        return yPixPerUnit;
    }

    /**
     * Inverts xToPix from the current scale: with xmin 0, leftGutter 10 and 10 px per unit, pixel
     * 60 gives (60 - 10) / 10 = 5. Clipping comes after conversion, and the else branch handles
     * ranges where xmin > xmax.
     */
    public float pixToX(float pix) {
        float x = xmin + ((pix - leftGutter) / xPixPerUnit);
        if (clipX) {
            if (xmin < xmax) {
                if (x < xmin)
                    x = xmin;
                else if (x > xmax) x = xmax;
            } else {
                if (x > xmin)
                    x = xmin;
                else if (x < xmax) x = xmax;
            }

        }
        return x;
    }

    public float pixToY(float pix) {
        // Measures down from the top gutter because ymax sits there: with ymax 10, topGutter 10
        // and 10 px per unit, pixel 110 gives 10 - 100 / 10 = 0.
        float y = ymax - ((pix - topGutter) / yPixPerUnit);

        if (clipY) {
            if (ymin < ymax) {
                if (y < ymin)
                    y = ymin;
                else if (y > ymax) y = ymax;
            } else {
                if (y > ymin)
                    y = ymin;
                else if (y < ymax) y = ymax;
            }

        }
        return y;
    }

    public void setBottomGutter(float bottomGutter) {
        this.bottomGutter = bottomGutter;
    }

    public void setClipX(boolean clipX) {
        this.clipX = clipX;
    }

    public void setClipY(boolean clipY) {
        this.clipY = clipY;
    }

    public void setLeftGutter(float leftGutter) {
        this.leftGutter = leftGutter;
    }

    public void setRightGutter(float rightGutter) {
        this.rightGutter = rightGutter;
    }

    public void setSquareAspect(boolean b) {
        squareAspect = b;
    }

    public void setTopGutter(float topGutter) {
        this.topGutter = topGutter;
    }

    public void setXMax(float xmax) {
        this.xmax = xmax;
    }

    public void setXMin(float xmin) {
        this.xmin = xmin;
    }

    /**
     * Width 120 with gutters 10 and 10 over range 0 to 10 gives 100 / 10 = 10 px per unit. Zoom
     * bounds apply next. Equal xmin and xmax give an infinite or NaN scale, because float division
     * does not throw.
     */
    public void setXPixelScale(float width) {
        this.width = width;
        float range = xmax - xmin;
        this.xPixPerUnit = (width - leftGutter - rightGutter) / range;
        if (!Float.isNaN(minXPixPerUnit))
            xPixPerUnit = Math.max(xPixPerUnit, minXPixPerUnit);
        if (!Float.isNaN(maxXPixPerUnit))
            xPixPerUnit = Math.min(xPixPerUnit, maxXPixPerUnit);
        setScale();
    }

    /**
     * Square aspect is off for the x pass, so setScale equalises only once, in the y pass, when
     * both new scales exist; otherwise x would be compared with a stale y scale.
     */
    public void setXYPixelScale(float width, float height) {
        boolean square = squareAspect;
        squareAspect = false;
        setXPixelScale(width);
        squareAspect = square;
        setYPixelScale(height);
    }

    public void setYMax(float ymax) {
        this.ymax = ymax;
    }

    public void setYMin(float ymin) {
        this.ymin = ymin;
    }

    public void setYPixelScale(float height) {
        this.height = height;
        yPixPerUnit = (height - bottomGutter - topGutter) / (ymax - ymin);
        if (!Float.isNaN(minYPixPerUnit))
            yPixPerUnit = Math.max(yPixPerUnit, minYPixPerUnit);
        if (!Float.isNaN(maxYPixPerUnit))
            yPixPerUnit = Math.min(yPixPerUnit, maxYPixPerUnit);
        setScale();
    }

    @Override
    public String toString() {

        StringBuilder buf = new StringBuilder();

        buf.append("left gutter:");
        buf.append(leftGutter);
        buf.append("\nright gutter:");
        buf.append(rightGutter);
        buf.append("\ntop gutter:");
        buf.append(topGutter);
        buf.append("\nbottom gutter:");
        buf.append(bottomGutter);
        buf.append("\nxPixPerUnit:");
        buf.append(xPixPerUnit);
        buf.append("\nyPixPerUnit:");
        buf.append(yPixPerUnit);

        return buf.toString();
    }

    public float xToPix(float x) {

        // Clips in world units before the transform, so out-of-range input maps to the edge pixel.
        if (clipX) {
            if (xmin < xmax) {
                if (x < xmin)
                    x = xmin;
                else if (x > xmax) x = xmax;
            } else {
                if (x > xmin)
                    x = xmin;
                else if (x < xmax) x = xmax;
            }

        }

        // With xmin 0, leftGutter 10 and 10 px per unit, x = 5 gives 10 * 5 + 10 = 60.
        return pixelMatrix[0] * x + pixelMatrix[4];

    }

    public float yToPix(float y) {

        // NaN returns at once, skipping clipping.
        if (Float.isNaN(y)) return Float.NaN;

        if (clipY) {
            if (ymin < ymax) {
                if (y < ymin)
                    y = ymin;
                else if (y > ymax) y = ymax;
            } else {
                if (y > ymin)
                    y = ymin;
                else if (y < ymax) y = ymax;
            }

        }
        // The negative scale flips the axis: with ymax 10, topGutter 10 and 10 px per unit, y = 10
        // maps to -100 + 110 = 10 and y = 0 maps to 110.
        return pixelMatrix[3] * y + pixelMatrix[5];

    }

    private void setScale() {

        // pixToX and pixToY read these equalised fields too, so the inverse stays consistent.
        if (squareAspect) {
            float pixPerUnit = Math.min(xPixPerUnit, yPixPerUnit);
            xPixPerUnit = pixPerUnit;
            yPixPerUnit = pixPerUnit;
        }

        pixelMatrix[0] = xPixPerUnit;
        pixelMatrix[1] = 0;
        pixelMatrix[2] = 0;
        pixelMatrix[3] = -yPixPerUnit;
        pixelMatrix[4] = -xmin * xPixPerUnit + leftGutter;
        pixelMatrix[5] = ymax * yPixPerUnit + topGutter;

    }

    /**
     * The absolute value makes argument order irrelevant: size 100 with max 0 and min 10 gives 10.
     */
    public static float getPixPerUnit(float size, float max, float min) {
        return Math.abs(size / (max - min));
    }

    /*
     * Scale value to fit the input range (x0, x1) into the output range (y0, y1)
     * */
    public static float linearScale(float value, float x0, float x1, float y0, float y1) {

        // Value 5 in (0, 10) mapped to (100, 200) gives 0.5 * 100 + 100 = 150; equal x0 and x1
        // give an infinite or NaN result.
        return (((value - x0) / (x1 - x0)) * (y1 - y0)) + y0;
    }


}
