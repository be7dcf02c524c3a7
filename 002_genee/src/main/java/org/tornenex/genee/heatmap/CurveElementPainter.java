package org.tornenex.genee.heatmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;

/**
 * Paints each heat map element as the curves it holds (in the dataset's CurveElementList series):
 * points, error bars, the fitted function, the special x and, when filled, the area under the
 * curve. The axes are scaled to each element (mode 1), its column (0), its row (2), the whole
 * dataset (4) or custom bounds (3).
 */
public class CurveElementPainter implements ElementPainter {

    public static final int SCALE_COLUMN = 0;

    public static final int SCALE_ELEMENT = 1;

    public static final int SCALE_ROW = 2;

    public static final int SCALE_CUSTOM = 3;

    public static final int SCALE_DATASET = 4;

    private static final int STEPS = 20;

    private Project project;

    private Color backgroundColor = Color.WHITE;

    private boolean drawPoints = true;

    private boolean drawErrorBars = true;

    private boolean drawFit = true;

    private boolean drawIC50 = true;

    private boolean filled;

    private int xScalingMode = SCALE_ELEMENT;

    private int yScalingMode = SCALE_ELEMENT;

    private float customXMin = 0;

    private float customXMax = 100;

    private float customYMin = 0;

    private float customYMax = 100;

    @Override
    public ElementPainter copy() {
        CurveElementPainter p = new CurveElementPainter();
        p.project = project;
        p.backgroundColor = backgroundColor;
        p.drawPoints = drawPoints;
        p.drawErrorBars = drawErrorBars;
        p.drawFit = drawFit;
        p.drawIC50 = drawIC50;
        p.filled = filled;
        p.xScalingMode = xScalingMode;
        p.yScalingMode = yScalingMode;
        p.customXMin = customXMin;
        p.customXMax = customXMax;
        p.customYMin = customYMin;
        p.customYMax = customYMax;
        return p;
    }

    @Override
    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Curves are not coloured by value, so the colour legend does not apply.
     */
    @Override
    public boolean setColorScheme(HeatMapColorScheme colorScheme) {
        return false;
    }

    private static CurveElementList getCurves(Dataset dataset, int series, int row, int column) {
        Object value = series == -1 ? null : dataset.getObjectValue(row, column, series);
        return value instanceof CurveElementList ? (CurveElementList) value : null;
    }

    /**
     * The x (or y) range of the curves of the elements in the rows and columns given.
     */
    private static float[] getRange(Dataset dataset, int series, int rowStart, int rowEnd, int columnStart,
            int columnEnd, boolean x) {
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (int i = rowStart; i < rowEnd; i++) {
            for (int j = columnStart; j < columnEnd; j++) {
                CurveElementList list = getCurves(dataset, series, i, j);
                if (list == null) {
                    continue;
                }
                for (int s = 0; s < list.getSeriesCount(); s++) {
                    CurveElement c = list.get(s);
                    for (int k = 0; k < c.size(); k++) {
                        float v = x ? c.getX(k) : c.getY(k);
                        if (!Float.isNaN(v)) {
                            min = Math.min(min, v);
                            max = Math.max(max, v);
                        }
                    }
                }
            }
        }
        return new float[]{min, max};
    }

    private float[] getRange(Dataset dataset, int series, int row, int column, boolean x) {
        int mode = x ? xScalingMode : yScalingMode;
        switch (mode) {
            case SCALE_CUSTOM:
                return x ? new float[]{customXMin, customXMax} : new float[]{customYMin, customYMax};
            case SCALE_COLUMN:
                return getRange(dataset, series, 0, dataset.getRowCount(), column, column + 1, x);
            case SCALE_ROW:
                return getRange(dataset, series, row, row + 1, 0, dataset.getColumnCount(), x);
            case SCALE_DATASET:
                return getRange(dataset, series, 0, dataset.getRowCount(), 0, dataset.getColumnCount(), x);
            default:
                return getRange(dataset, series, row, row + 1, column, column + 1, x);
        }
    }

    @Override
    public void draw(Graphics2D g, Dataset dataset, int row, int column, float xpix, float ypix, float colWidth,
            float rowHeight) {
        g.setColor(backgroundColor);
        g.fill(new Rectangle2D.Float(xpix, ypix, colWidth, rowHeight));
        int series = DatasetUtil.getSeriesIndex(dataset, CurveElementList.class);
        CurveElementList list = getCurves(dataset, series, row, column);
        if (list == null) {
            return;
        }
        float[] xRange = getRange(dataset, series, row, column, true);
        float[] yRange = getRange(dataset, series, row, column, false);
        if (!(xRange[0] <= xRange[1]) || !(yRange[0] <= yRange[1])) {
            return;
        }
        float pad = 2;
        float left = xpix + pad;
        float width = colWidth - 2 * pad;
        float top = ypix + pad;
        float height = rowHeight - 2 * pad;
        float xSpan = xRange[1] == xRange[0] ? 1 : xRange[1] - xRange[0];
        float ySpan = yRange[1] == yRange[0] ? 1 : yRange[1] - yRange[0];
        Shape oldClip = g.getClip();
        g.clip(new Rectangle2D.Float(xpix, ypix, colWidth, rowHeight));
        g.setStroke(new BasicStroke(1f));
        for (int s = 0; s < list.getSeriesCount(); s++) {
            CurveElement c = list.get(s);
            Color color = s == 0 ? Color.BLACK : Color.RED;
            if (drawFit && c.containsFit()) {
                Path2D.Float path = new Path2D.Float();
                for (int k = 0; k <= STEPS; k++) {
                    float xv = xRange[0] + xSpan * k / STEPS;
                    float px = left + (xv - xRange[0]) / xSpan * width;
                    float py = top + height - (c.evaluate(xv) - yRange[0]) / ySpan * height;
                    if (k == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
                if (filled) {
                    Path2D.Float area = new Path2D.Float(path);
                    area.lineTo(left + width, top + height);
                    area.lineTo(left, top + height);
                    area.closePath();
                    g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 64));
                    g.fill(area);
                }
                g.setColor(color);
                g.draw(path);
            }
            for (int k = 0; k < c.size(); k++) {
                float px = left + (c.getX(k) - xRange[0]) / xSpan * width;
                float py = top + height - (c.getY(k) - yRange[0]) / ySpan * height;
                g.setColor(color);
                if (drawErrorBars && !Float.isNaN(c.getYError(k))) {
                    float e = c.getYError(k) / ySpan * height;
                    g.draw(new Line2D.Float(px, py - e, px, py + e));
                }
                if (drawPoints) {
                    g.fill(new Ellipse2D.Float(px - 1.5f, py - 1.5f, 3, 3));
                }
            }
            if (drawIC50 && !Float.isNaN(c.getSpecialX())) {
                float px = left + (c.getSpecialX() - xRange[0]) / xSpan * width;
                g.setColor(Color.BLUE);
                g.draw(new Line2D.Float(px, top, px, top + height));
            }
        }
        g.setClip(oldClip);
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isDrawPoints() {
        return drawPoints;
    }

    public void setDrawPoints(boolean drawPoints) {
        this.drawPoints = drawPoints;
    }

    public boolean isDrawErrorBars() {
        return drawErrorBars;
    }

    public void setDrawErrorBars(boolean drawErrorBars) {
        this.drawErrorBars = drawErrorBars;
    }

    public boolean isDrawFit() {
        return drawFit;
    }

    public void setDrawFit(boolean drawFit) {
        this.drawFit = drawFit;
    }

    public boolean isDrawIC50() {
        return drawIC50;
    }

    public void setDrawIC50(boolean drawIC50) {
        this.drawIC50 = drawIC50;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public int getXScalingMode() {
        return xScalingMode;
    }

    public void setXScalingMode(int mode) {
        this.xScalingMode = mode;
    }

    public int getYScalingMode() {
        return yScalingMode;
    }

    public void setYScalingMode(int mode) {
        this.yScalingMode = mode;
    }

    public void setCustomXMin(float min) {
        this.customXMin = min;
    }

    public void setCustomXMax(float max) {
        this.customXMax = max;
    }

    public void setCustomYMin(float min) {
        this.customYMin = min;
    }

    public void setCustomYMax(float max) {
        this.customYMax = max;
    }
}
