package org.tornenex.genee.category;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import org.tornenex.genee.heatmap.HeatMapElementPanel;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectEvent;
import org.tornenex.genee.heatmap.ProjectListener;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

/**
 * The row annotations shown as colour bands, one band per annotation, left of the heat map.
 */
public class RowCategoryPanel extends ColorPanel {

    private Project project;

    private Dataset dataset;

    private MetadataModel metadata;

    private final ProjectListener projectListener = new ProjectListener() {
        @Override
        public void projectChanged(ProjectEvent e) {
            dataset = project.getSortedFilteredDataset();
            metadata = MetadataUtil.getCategoryColumns(dataset.getRowMetadata());
            revalidate();
            repaint();
        }
    };

    public void setProject(Project project) {
        if (this.project != null) {
            this.project.removeProjectListener(projectListener);
        }
        this.project = project;
        if (project != null) {
            project.addProjectListener(projectListener);
            projectListener.projectChanged(null);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        int width = metadata != null && metadata.getMetadataCount() > 0 ? metadata.getMetadataCount() * categorySize + 2 : 0;
        return new Dimension(width, sizesAndPositions != null ? HeatMapPanel.getSize(sizesAndPositions) : 0);
    }

    @Override
    public Dimension getDrawableSize() {
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Rectangle clip = g.getClipBounds();
        draw(g, clip != null ? clip : new Rectangle(0, 0, getWidth(), getHeight()));
    }

    @Override
    public void draw(Graphics g, Rectangle clip) {
        if (dataset == null || metadata == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        int top = HeatMapElementPanel.getTop(dataset.getRowCount(), clip, sizesAndPositions);
        int bottom = HeatMapElementPanel.getBottom(dataset.getRowCount(), clip, sizesAndPositions);
        Rectangle2D.Float rect = new Rectangle2D.Float();
        float size = sizesAndPositions.getSize();
        int x = 1;
        for (int j = 0, count = metadata.getMetadataCount(); j < count; j++) {
            Vector v = metadata.get(j);
            for (int i = top; i < bottom; i++) {
                float y = sizesAndPositions.getPosition(i);
                Color c = categoryColorModel.getMappedValue(v, v.getValue(i));
                rect.setRect(x, y, categorySize, size);
                if (c != null) {
                    g2.setColor(c);
                    g2.fill(rect);
                }
                if (gridVisible && size > 3 && categorySize > 3) {
                    g2.setColor(Color.GRAY);
                    g2.draw(rect);
                }
            }
            x += categorySize;
        }
    }
}
