package org.tornenex.genee.compound.painter;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.tornenex.genee.heatmap.DefaultElementPainter;
import org.tornenex.genee.heatmap.ElementPainter;
import org.tornenex.genee.heatmap.HeatMapColorScheme;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;

/**
 * Draws each cell's image (the dataset's ImageElement series) scaled into the cell; a cell without
 * an image is colored as usual.
 */
public class ImageElementPainter implements ElementPainter {

    private DefaultElementPainter colorPainter = new DefaultElementPainter();

    public ElementPainter copy() {
        ImageElementPainter painter = new ImageElementPainter();
        painter.colorPainter = (DefaultElementPainter) colorPainter.copy();
        return painter;
    }

    public void draw(Graphics2D g, Dataset dataset, int row, int column, float xpix, float ypix, float colWidth,
            float rowHeight) {
        int series = DatasetUtil.getSeriesIndex(dataset, ImageElement.class);
        Object value = series >= 0 ? dataset.getObjectValue(row, column, series) : null;
        BufferedImage image = value instanceof ImageElement ? ((ImageElement) value).getImage() : null;
        if (image == null) {
            colorPainter.draw(g, dataset, row, column, xpix, ypix, colWidth, rowHeight);
            return;
        }
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, Math.round(xpix), Math.round(ypix), Math.max(1, Math.round(colWidth)),
                Math.max(1, Math.round(rowHeight)), null);
    }

    public boolean setColorScheme(HeatMapColorScheme colorScheme) {
        return colorPainter.setColorScheme(colorScheme);
    }

    public void setProject(Project project) {
        colorPainter.setProject(project);
    }
}
