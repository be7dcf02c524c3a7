/*
 * Paints one heat-map cell for each draw call. Without conditions it fills the cell with the color
 * scheme's color for the cell's value. With conditions it merges the matching ones into a shape, a
 * fill, an optional mark and an optional border. setColorScheme must run before draw, because it
 * sets both colorScheme and predicateEnabled. The project reaches the scheme only inside
 * setColorScheme and copy, so setProject should come first. The nested Condition holds one rule's
 * predicate and drawing attributes, and its apply needs setDataset first.
 */
package org.tornenex.genee.heatmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

import org.tornenex.genee.chart.ShapeUtil;
import org.tornenex.genee.filter.BetweenFloatFilter;
import org.tornenex.genee.filter.FloatFilter;
import org.tornenex.genee.matrix.Dataset;

public final class DefaultElementPainter implements ElementPainter {
    // Color scheme
    private HeatMapColorScheme colorScheme;
    // Flag for whether there are any coloring predicates to be tested
    private boolean predicateEnabled;
    // Project
    private Project project;
    // Reusable Rectangle2D
    private Rectangle2D.Float rect = new Rectangle2D.Float();

    public DefaultElementPainter() {
    }

    /**
     * The copy shares the project reference but gets its own scheme copy, rebound to the project.
     * predicateEnabled is copied instead of recomputed. It throws NullPointerException if no
     * scheme has been set yet.
     */
    public ElementPainter copy() {
        DefaultElementPainter painter = new DefaultElementPainter();
        painter.project = project;
        painter.colorScheme = colorScheme.copy();
        painter.colorScheme.setProject(project);
        painter.predicateEnabled = predicateEnabled;
        return painter;
    }

    // ==================================================================
    // ElementPainter methods

    public void draw(
        Graphics2D g,
        Dataset dataset,
        int row,
        int column,
        float xpix,
        float ypix,
        float colWidth,
        float rowHeight
    ) {
        // Set before the branch so the plain-rectangle paths below fill with the scheme color.
        g.setColor(colorScheme.getColor(row, column, dataset.getValue(row, column)));
        if (!predicateEnabled) {
            rect.setRect(xpix, ypix, colWidth, rowHeight);
            g.fill(rect);
        } else {
            boolean found = false;
            Collection<Condition> predicates = colorScheme.getConditions(row, column);
            // With an empty collection found stays false, and the cell falls back to the plain
            // rectangle fill at the end.
            if (predicates.size() > 0) {
                found = true;
                Shape shape = null;
                Color fillColor = null;
                Color borderColor = null;
                Stroke borderStroke = null;
                int mark = -1;
                Color markColor = null;

                // Later conditions override the attributes set by earlier ones
                for (Condition p : predicates) {
                    // Mark and markColor are taken as a pair, so a later condition with a mark
                    // replaces an earlier markColor even when its own is null.
                    if (p.mark != -1) {
                        mark = p.mark;
                        markColor = p.markColor;
                    }
                    if (p.shape != null) {
                        shape = p.shape;
                    }
                    if (p.fillColor != null) {
                        fillColor = p.fillColor;
                    }
                    if (p.borderColor != null) {
                        borderColor = p.borderColor;
                    }
                    if (p.borderStroke != null) {
                        borderStroke = p.borderStroke;
                    }
                }
                if (fillColor == null) {
                    fillColor = colorScheme.getColor(row, column, dataset.getValue(row, column));
                }
                if (shape == null) {
                    // With no condition shape, ShapeUtil's shape at index 1 and size 12 is used,
                    // and it is still stretched to the cell.
                    shape = ShapeUtil.getShape(1, 12f);
                }

                // Translate, then scale, so the shape's bounds size maps onto the cell. For
                // example, 12x12 bounds in a 24x6 cell scale by 2 horizontally and 0.5 vertically.
                AffineTransform transform = AffineTransform.getTranslateInstance(xpix, ypix);
                Rectangle2D bounds = shape.getBounds2D();
                transform.concatenate(
                    AffineTransform.getScaleInstance(colWidth / bounds.getWidth(), rowHeight / bounds.getHeight())
                );

                Shape fillShape = transform.createTransformedShape(shape);
                g.setColor(fillColor);
                g.fill(fillShape);
                // The mark is painted over the fill and under the border. A mark value other than
                // the two constants draws nothing.
                if (mark != -1) {
                    if (mark == Condition.MARK_LINE) {
                        g.setColor(markColor != null ? markColor : Color.GRAY);
                        // A diagonal from top-left to bottom-right, inset one pixel at top and
                        // bottom.
                        Shape line = new Line2D.Float(xpix, ypix + 1, xpix + colWidth, ypix + rowHeight - 1);
                        g.draw(line);
                    } else if (mark == Condition.MARK_CIRCLE) {
                        g.setColor(markColor != null ? markColor : Color.WHITE);
                        // The diameter is 6, clamped to the smaller cell side. For example, a 4x10
                        // cell gives a 4-pixel circle centered in the cell.
                        float width = 6.0f;
                        if (colWidth < width) {
                            width = colWidth;
                        }
                        if (rowHeight < width) {
                            width = rowHeight;
                        }
                        Shape line = new Ellipse2D.Float(
                            xpix + colWidth / 2.0f - width / 2.0f,
                            ypix + rowHeight / 2.0f - width / 2.0f,
                            width,
                            width);
                        g.fill(line);
                    }
                }

                // A border needs a color. Without a stroke it uses whatever stroke the graphics
                // context already has.
                if (borderColor != null) {
                    Stroke stroke = g.getStroke();
                    // Only a BasicStroke reports its width, so any other stroke type gets no
                    // inset.
                    float lineWidth = 0;
                    if (borderStroke != null) {
                        if (borderStroke instanceof BasicStroke) {
                            lineWidth = ((BasicStroke) borderStroke).getLineWidth();
                        }
                        g.setStroke(borderStroke);
                    }

                    g.setColor(borderColor);
                    // The shape shrinks by the line width and shifts by half of it, so a stroke
                    // centered on the outline stays inside the cell. For example, a width of 2 in
                    // a 20x20 cell draws an 18x18 outline offset by 1. These changes affect only
                    // the local parameter copies.
                    colWidth -= lineWidth;
                    rowHeight -= lineWidth;
                    transform = AffineTransform.getTranslateInstance(xpix + (lineWidth / 2f), ypix + (lineWidth / 2f));
                    transform.concatenate(
                        AffineTransform.getScaleInstance(colWidth / bounds.getWidth(), rowHeight / bounds.getHeight())
                    );
                    Shape drawShape = transform.createTransformedShape(shape);
                    g.draw(drawShape);

                    // Restores the caller's stroke so later painting is not affected by the border
                    // stroke.
                    g.setStroke(stroke);
                }
            }
            if (!found) {
                rect.setRect(xpix, ypix, colWidth, rowHeight);
                g.fill(rect);
            }
        }
    }

    /**
     * predicateEnabled is cached here from containsConditions. Conditions added to the scheme
     * afterwards are not seen until this is called again. It always returns true.
     */
    public boolean setColorScheme(HeatMapColorScheme colorScheme) {
        this.colorScheme = colorScheme;
        this.colorScheme.setProject(this.project);
        predicateEnabled = this.colorScheme.containsConditions();
        return true;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * One coloring rule. Its predicate tests the value at a cell of its own dataset, and any
     * non-null attribute overrides earlier rules in draw.
     */
    public static class Condition {
        public static int MARK_CIRCLE = 0;
        public static int MARK_LINE = 1;

        private Color borderColor;
        private Stroke borderStroke;
        private Dataset dataset;
        private String datasetName;
        private boolean enabled = false;
        private Color fillColor;
        /**
         * -1 means no mark. Otherwise the value is MARK_CIRCLE or MARK_LINE.
         */
        private int mark = -1;
        private Color markColor;
        private FloatFilter predicate;
        private Shape shape;
        private int shapeIndex = -1;

        /**
         * The predicate is required. The dataset is not set here, so setDataset must be called
         * before apply.
         */
        public Condition(FloatFilter predicate, Shape shape, int shapeIndex, String datasetName) {
            if (predicate == null) {
                throw new NullPointerException();
            }
            this.predicate = predicate;
            this.shape = shape;
            this.shapeIndex = shapeIndex;
            this.datasetName = datasetName;
        }

        /**
         * Tests this condition's own dataset, not the one passed to draw.
         */
        public boolean apply(int row, int column) {
            return predicate.apply(dataset.getValue(row, column));
        }

        /**
         * A predicate that is not a BetweenFloatFilter is replaced by a new default
         * BetweenFloatFilter. The shape is rebuilt from shapeIndex at size 12, so an index of -1
         * yields a null shape even when a shape was set. The dataset is not copied, so the copy
         * needs setDataset before apply.
         */
        public Condition copy() {
            Condition copy = new Condition(
                predicate instanceof BetweenFloatFilter ? ((BetweenFloatFilter) predicate).copy() : new BetweenFloatFilter(),
                shapeIndex == -1 ? null : ShapeUtil.getShape(shapeIndex, 12f),
                shapeIndex,
                datasetName);

            copy.shapeIndex = shapeIndex;
            copy.datasetName = datasetName;
            copy.borderColor = borderColor;
            copy.borderStroke = borderStroke;
            copy.enabled = enabled;
            copy.fillColor = fillColor;
            copy.mark = mark;
            copy.markColor = markColor;

            return copy;
        }

        public Color getBorderColor() {
            return borderColor;
        }

        public Stroke getBorderStroke() {
            return borderStroke;
        }

        public String getDatasetName() {
            return datasetName;
        }

        public Color getFillColor() {
            return fillColor;
        }

        public int getMark() {
            return mark;
        }

        public Color getMarkColor() {
            return markColor;
        }

        public FloatFilter getPredicate() {
            return predicate;
        }

        public int getShapeIndex() {
            return shapeIndex;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setBorderColor(Color borderColor) {
            this.borderColor = borderColor;
        }

        public void setBorderStroke(Stroke borderStroke) {
            this.borderStroke = borderStroke;
        }

        public void setDataset(Dataset dataset) {
            // A null dataset is rejected so that apply can always read values.
            if (dataset == null) {
                throw new NullPointerException();
            }
            this.dataset = dataset;
        }

        public void setDatasetName(String datasetName) {
            this.datasetName = datasetName;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setFillColor(Color fillColor) {
            this.fillColor = fillColor;
        }

        public void setMark(int mark) {
            this.mark = mark;
        }

        public void setMarkColor(Color color) {
            this.markColor = color;
        }

        public void setPredicate(FloatFilter predicate) {
            this.predicate = predicate;
        }

        /**
         * Shape and index are kept together because copy rebuilds the shape from the index alone.
         */
        public void setShape(Shape shape, int shapeIndex) {
            this.shape = shape;
            this.shapeIndex = shapeIndex;
        }
    }

}
