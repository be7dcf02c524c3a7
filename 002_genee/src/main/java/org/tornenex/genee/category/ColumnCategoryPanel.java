/*
 * Paints a strip of colored cells for the column category metadata of a project's sorted and
 * filtered dataset, with one horizontal band per category vector and one cell per column. A
 * project listener reloads the dataset and categories on each change and hides the panel when
 * there are none. Painting and tooltips share the band geometry: band 0 sits at the bottom, later
 * bands stack upward, and getMetadataIndex maps a mouse y back through that order. Mouse movement
 * highlights the matching name in the companion names panel.
 */
package org.tornenex.genee.category;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.gui.TableToolTip;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.DefaultSizesAndPositions;
import org.tornenex.genee.heatmap.HeatMapElementPanel;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectEvent;
import org.tornenex.genee.heatmap.ProjectListener;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

/**
 * Song and dance for displaying an abstracted color panel of column categories.
 */
public class ColumnCategoryPanel extends ColorPanel implements TableToolTip {
    /**
     * Ignores the event's contents, so it also serves for the initial load with a null event;
     * visibility flips only when the category count crosses zero, otherwise the panel is just laid
     * out again and repainted.
     */
    private ProjectListener projectListener = new ProjectListener() {
        public void projectChanged(ProjectEvent e) {
            dataset = project.getSortedFilteredDataset();
            metadata = MetadataUtil.getCategoryColumns(dataset.getColumnMetadata());
            boolean vis = metadata.getMetadataCount() > 0;
            if (isVisible() != vis) {
                setVisible(vis);
            } else {
                revalidate();
                ColumnCategoryPanel.this.repaint();
            }
        }
    };
    private Project project;
    private Dataset dataset;
    private MetadataModel metadata;

    public ColumnCategoryPanel(final ColumnCategoryNamesPanel columnCategoryNamesPanel) {
        addMouseMotionListener(new MouseMotionListener() {
            public void mouseMoved(MouseEvent e) {
                // Before a project is set there is no metadata to index.
                if (dataset == null) {
                    return;
                }
                if (metadata.getMetadataCount() > 0) {
                    columnCategoryNamesPanel.setBoldedMetadataName(metadata.get(getMetadataIndex(e)).getName());
                }
            }

            public void mouseDragged(MouseEvent e) {
            }
        });
        addMouseListener(new MouseAdapter() {
            // Clears the highlight once the pointer leaves the strip.
            public void mouseExited(MouseEvent e) {
                columnCategoryNamesPanel.setBoldedMetadataName(null);
            }
        });
    }

    /**
     * Set the new project to use for data display.
     *
     * @param project
     */
    public void setProject(Project project) {
        if (this.project != null) {
            this.project.removeProjectListener(projectListener);
        }
        this.project = project;
        if (this.project != null) {
            this.project.addProjectListener(projectListener);
            // Calls the listener directly so the new project's data is loaded without waiting for
            // a change.
            projectListener.projectChanged(null);
        }
    }

    public void addNotify() {
        super.addNotify();
        // Tooltips are registered only while the panel is displayable and unregistered when it is
        // removed.
        UIUtil.registerToolTip(this);
    }

    public void removeNotify() {
        super.removeNotify();
        UIUtil.unregisterToolTip(this);
    }

    /**
     * Paints into a given clip instead of the visible rectangle; only the columns overlapping the
     * clip are drawn.
     */
    public void draw(Graphics g, Rectangle clip) {
        if (dataset == null) {
            return;
        }
        int left = HeatMapElementPanel.getLeft(clip, sizesAndPositions);
        int right = HeatMapElementPanel.getRight(dataset.getColumnCount(), clip, sizesAndPositions);
        drawByColumn(g, left, right);
    }

    public Dimension getMinimumSize() {
        Dimension d = getPreferredSize();
        // Keeps the preferred width but lets the height collapse to 10 pixels.
        d.height = 10;
        return d;
    }

    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    public Dimension getPreferredSize() {
        Dimension preferredSize = new Dimension();
        preferredSize.width = sizesAndPositions != null ? HeatMapPanel.getSize(sizesAndPositions) : 0;
        // One band of categorySize per category plus 2 pixels: three categories of size 10 give
        // 32.
        preferredSize.height = metadata != null ? metadata.getMetadataCount() * categorySize + 2 : 0;
        return preferredSize;
    }

    public Dimension getDrawableSize() {
        Dimension d = new Dimension(getPreferredSize());
        // Adds 4 pixels of height, so the example above becomes 36.
        d.height += 4;
        return d;
    }

    @SuppressWarnings("rawtypes")
    public List<Map.Entry> getTableToolTipText(MouseEvent e) {
        int[] columnIndices = DefaultSizesAndPositions.getIndices(sizesAndPositions, e.getPoint().x);
        int metadataIndex = getMetadataIndex(e);
        String columnMetadataName = metadata.get(metadataIndex).getName();
        List<Map.Entry> entries = new ArrayList<Map.Entry>();
        // Gathers tooltip entries for each column index found at the pointer's x, restricted to
        // the category band under the pointer.
        for (int index : columnIndices) {
            entries.addAll(DatasetUtil.getToolTipText(dataset, -1, index, null, columnMetadataName));
        }
        return entries;
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (metadata == null || metadata.getMetadataCount() == 0) {
            return;
        }
        Rectangle v = getVisibleRect();
        int left = HeatMapElementPanel.getLeft(v, sizesAndPositions);
        int right = HeatMapElementPanel.getRight(dataset.getColumnCount(), v, sizesAndPositions);
        drawByColumn(g, left, right);
    }

    private void drawByColumn(Graphics g, int left, int right) {
        boolean alignToBottom = false;
        Rectangle2D.Float rect = new Rectangle2D.Float();
        // Starts one pixel above the bottom of the preferred height: with height 32 and size 10
        // the bands start at y 21, 11 and 1, so category 0 is the lowest band.
        int y = (alignToBottom ? getHeight() : getPreferredSize().height) - 1 - categorySize;
        Graphics2D g2 = (Graphics2D) g;
        int count = metadata.getMetadataCount();
        for (int i = 0; i < count; i++) {
            Vector v = metadata.get(i);
            for (int j = left; j < right; j++) {
                Object value = v.getValue(j);
                float xpix = sizesAndPositions.getPosition(j);
                float pixWidth = sizesAndPositions.getSize();
                Color c = categoryColorModel.getMappedValue(v, value);
                // Cells whose value maps to no color are left unpainted.
                if (c != null) {
                    g.setColor(c);
                    rect.setRect(xpix, y, pixWidth, categorySize);
                    g2.fill(rect);
                }
                // Gray outlines are drawn only when the grid is on and cells exceed 3 pixels in
                // both directions, so tiny cells are not swamped by lines.
                if (gridVisible && pixWidth > 3 && categorySize > 3) {
                    g.setColor(Color.GRAY);
                    rect.setRect(xpix, y, pixWidth, categorySize);
                    g2.draw(rect);
                }
            }
            y -= categorySize;
        }
    }

    private int getMetadataIndex(MouseEvent e) {
        // Counts bands from the top and flips to the bottom-up drawing order; with three
        // categories of size 10, y = 20 gives band 2 and index 0. The clamps send a pointer above
        // the strip to the top category and one below it to the bottom category.
        int categoryGroupIndex = (int) Math.ceil(e.getPoint().y / categorySize);
        categoryGroupIndex = metadata.getMetadataCount() - categoryGroupIndex - 1;
        categoryGroupIndex = Math.max(categoryGroupIndex, 0);
        categoryGroupIndex = Math.min(categoryGroupIndex, metadata.getMetadataCount() - 1);
        return categoryGroupIndex;
    }
}
