package org.tornenex.genee.heatmap;

/**
 * Maps world (data) coordinates to pixels and back: the world bounds, the gutters around the
 * plotted area and the pixel scale of each axis.
 */
public interface CoordinateMapper {

    float getBottomGutter();

    float getHeight();

    float getLeftGutter();

    float getRightGutter();

    float getTopGutter();

    float getWidth();

    float getXMax();

    float getXMin();

    float getXPixPerUnit();

    float getYMax();

    float getYMin();

    float getYPixPerUnit();

    float pixToX(float pix);

    float pixToY(float pix);

    void setBottomGutter(float bottomGutter);

    void setClipX(boolean clipX);

    void setClipY(boolean clipY);

    void setLeftGutter(float leftGutter);

    void setRightGutter(float rightGutter);

    void setSquareAspect(boolean b);

    void setTopGutter(float topGutter);

    void setXMax(float xmax);

    void setXMin(float xmin);

    void setXPixelScale(float width);

    void setXYPixelScale(float width, float height);

    void setYMax(float ymax);

    void setYMin(float ymin);

    void setYPixelScale(float height);

    float xToPix(float x);

    float yToPix(float y);
}
