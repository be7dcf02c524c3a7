package org.tornenex.genee.heatmap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;

import org.tornenex.genee.category.ColorPanel;
import org.tornenex.genee.category.ColumnCategoryNamesPanel;
import org.tornenex.genee.category.ColumnCategoryPanel;
import org.tornenex.genee.category.RowCategoryPanel;
import org.tornenex.genee.clustering.hierarchical.AbstractDendrogramPanel;
import org.tornenex.genee.gui.Drawable;
import org.tornenex.genee.gui.Zoomable;
import org.tornenex.genee.gui.scroll.HorizontalScrollBarUIHelper;
import org.tornenex.genee.gui.scroll.VerticalScrollBarUIHelper;
import org.tornenex.genee.table.HeatMapColumnTable;
import org.tornenex.genee.table.HeatMapRowTable;

/**
 * Shows a project as a heat map: the matrix of coloured elements with the row names and
 * annotations on its right, the column names, annotation colours and dendrogram above it and the
 * row dendrogram and annotation colours on its left, under the heat map's tool bar. Sizes of rows
 * and columns can be zoomed; the heat map can also be drawn whole into an image.
 */
public class HeatMapPanel extends JPanel implements Zoomable, Drawable {

    /**
     * What dragging the mouse over the matrix does.
     */
    public enum MouseMode {
        SELECT, DRAG_FISHEYE, DRAG_PAN, MAGNIFYING_GLASS
    }

    private static final float ZOOM_FACTOR = 1.5f;

    private final Project project;

    private final HeatMapElementRenderer renderer = new HeatMapElementRenderer();

    private final DefaultSizesAndPositions rowSizesAndPositions = new DefaultSizesAndPositions();

    private final DefaultSizesAndPositions columnSizesAndPositions = new DefaultSizesAndPositions();

    private final HeatMapElementPanel elementPanel;

    private final HeatMapRowTable rowTable;

    private final HeatMapColumnTable columnTable;

    private final ColumnCategoryPanel columnCategoryPanel;

    private final ColumnCategoryNamesPanel columnCategoryNamesPanel;

    private final RowCategoryPanel rowCategoryPanel;

    private final HeatMapChart rowChart;

    private final HeatMapChart columnChart;

    private AbstractDendrogramPanel rowDendrogramPanel;

    private AbstractDendrogramPanel columnDendrogramPanel;

    private final JPanel rowHeader = new JPanel(new BorderLayout());

    private final JPanel columnHeader = new JPanel();

    private final JPanel columnHeaderStack = new JPanel();

    private final JPanel view = new JPanel(new BorderLayout());

    private final JScrollPane scrollPane;

    private final QuickRowSearch quickRowSearch;

    private final QuickColumnSearch quickColumnSearch;

    private final HeatMapEditorKit heatMapEditorKit;

    private HeatMapToolBar toolBar;

    private final JPopupMenu rowPopupMenu = new JPopupMenu();

    private final JPopupMenu columnPopupMenu = new JPopupMenu();

    private DatasetElementToolTipProvider toolTipProvider = new DefaultToolTipProvider();

    private MouseMode mouseMode = MouseMode.SELECT;

    private boolean squareAspect;

    private boolean profileSparkLinesVisible;

    private boolean profileSparkLinesFilled;

    private int columnColorCategoryLegendBoxSize = 12;

    public HeatMapPanel(Project project) {
        super(new BorderLayout());
        this.project = project;
        setBackground(Color.WHITE);

        rowSizesAndPositions.setLength(project.getViewRowCount());
        columnSizesAndPositions.setLength(project.getViewColumnCount());
        renderer.setProject(project);

        elementPanel = new HeatMapElementPanel(this);

        // the project tells its listeners last added first: added before the tables, the panel
        // sizes them after their models follow a change (an annotation deleted)
        project.addProjectListener(new ProjectListener() {
            @Override
            public void projectChanged(ProjectEvent e) {
                update(e);
            }
        });
        rowTable = new HeatMapRowTable(this);
        columnTable = new HeatMapColumnTable(this);
        columnTable.setProject(project, columnSizesAndPositions);

        columnCategoryNamesPanel = new ColumnCategoryNamesPanel(this);
        columnCategoryPanel = new ColumnCategoryPanel(columnCategoryNamesPanel);
        columnCategoryPanel.setSizesAndPositions(columnSizesAndPositions);
        columnCategoryPanel.setColorModel(project.getColumnColorModel());
        columnCategoryPanel.setProject(project);
        columnCategoryNamesPanel.setProject(project);
        rowCategoryPanel = new RowCategoryPanel();
        rowCategoryPanel.setSizesAndPositions(rowSizesAndPositions);
        rowCategoryPanel.setColorModel(project.getRowColorModel());
        rowCategoryPanel.setProject(project);

        quickRowSearch = new QuickRowSearch(project);
        quickColumnSearch = new QuickColumnSearch(project);

        createDendrogramPanels();

        // charts of the numeric annotations that have a chart style, beside the rows and above
        // the columns
        rowChart = new HeatMapChart(project, rowSizesAndPositions, metadataNames(true), true);
        columnChart = new HeatMapChart(project, columnSizesAndPositions, metadataNames(false), false);

        view.setBackground(Color.WHITE);
        view.add(elementPanel, BorderLayout.CENTER);
        JPanel east = new JPanel(new BorderLayout());
        east.setBackground(Color.WHITE);
        east.add(rowTable, BorderLayout.WEST);
        east.add(rowChart, BorderLayout.CENTER);
        view.add(east, BorderLayout.EAST);

        columnHeaderStack.setLayout(new BoxLayout(columnHeaderStack, BoxLayout.Y_AXIS));
        columnHeaderStack.setBackground(Color.WHITE);
        columnHeader.setLayout(new BorderLayout());
        columnHeader.setBackground(Color.WHITE);
        columnHeader.add(columnHeaderStack, BorderLayout.CENTER);
        columnHeader.add(rowTable.getTableHeader(), BorderLayout.EAST);
        rowHeader.setBackground(Color.WHITE);
        layoutHeaders();

        scrollPane = new JScrollPane(topLeft(view));
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setRowHeaderView(rowHeader);
        scrollPane.setColumnHeaderView(topLeft(columnHeader));
        JPanel corner = new JPanel(new BorderLayout());
        corner.setBackground(Color.WHITE);
        corner.add(getColorSchemeLegend(), BorderLayout.NORTH);
        corner.add(columnCategoryNamesPanel, BorderLayout.SOUTH);
        scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, corner);
        scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        // search matches and the selection are marked on the scroll bars
        scrollPane.getVerticalScrollBar().setUI(VerticalScrollBarUIHelper.createScrollBarUI(quickRowSearch, rowSizesAndPositions));
        scrollPane.getHorizontalScrollBar().setUI(HorizontalScrollBarUIHelper.createScrollBarUI(quickColumnSearch, columnSizesAndPositions));

        heatMapEditorKit = new HeatMapEditorKit(this);
        // The tool bar's search keys need a screen; a heat map drawn to an image file has none.
        if (!java.awt.GraphicsEnvironment.isHeadless()) {
            toolBar = new HeatMapToolBar(this);
            add(toolBar, BorderLayout.NORTH);
        }
        ZoomActions.install(this);

        add(scrollPane, BorderLayout.CENTER);

        SelectionListener repaint = new SelectionListener() {
            @Override
            public void valueChanged(SelectionEvent e) {
                rowTable.repaint();
                columnTable.repaint();
                elementPanel.repaint();
            }
        };
        project.getRowSelectionModel().addSelectionListener(repaint);
        project.getColumnSelectionModel().addSelectionListener(repaint);
    }

    /**
     * The names of the row or column annotations, read when asked so that annotations added later
     * can be charted too.
     */
    private java.util.List<String> metadataNames(final boolean rows) {
        return new java.util.AbstractList<String>() {
            @Override
            public String get(int index) {
                return metadata().getColumnName(index);
            }

            @Override
            public int size() {
                return metadata().getMetadataCount();
            }

            private org.tornenex.genee.matrix.MetadataModel metadata() {
                return rows ? project.getSortedFilteredDataset().getRowMetadata()
                        : project.getSortedFilteredDataset().getColumnMetadata();
            }
        };
    }

    public HeatMapChart getRowChart() {
        return rowChart;
    }

    public HeatMapChart getColumnChart() {
        return columnChart;
    }

    /**
     * Keeps the component at its preferred size in the top left corner of the space it is given,
     * so that the cells, names and tracks stay aligned whatever the size of the window.
     */
    private static JPanel topLeft(JComponent c) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.WHITE);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1;
        gbc.weighty = 1;
        panel.add(c, gbc);
        return panel;
    }

    private void createDendrogramPanels() {
        rowDendrogramPanel = project.getRowDendrogram() != null ? new AbstractDendrogramPanel.RowDendrogramPanel(this) : null;
        columnDendrogramPanel = project.getColumnDendrogram() != null
                ? new AbstractDendrogramPanel.ColumnDendrogramPanel(this) : null;
    }

    private void layoutHeaders() {
        columnHeaderStack.removeAll();
        if (columnDendrogramPanel != null) {
            columnHeaderStack.add(columnDendrogramPanel);
        }
        columnHeaderStack.add(columnCategoryPanel);
        columnHeaderStack.add(columnTable);
        columnHeaderStack.add(columnChart);
        for (Component c : columnHeaderStack.getComponents()) {
            ((JComponent) c).setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        rowHeader.removeAll();
        if (rowDendrogramPanel != null) {
            rowHeader.add(rowDendrogramPanel, BorderLayout.WEST);
        }
        rowHeader.add(rowCategoryPanel, BorderLayout.EAST);
    }

    /**
     * Follows a change of the project: new lengths, data, masks or dendrograms.
     */
    private void update(ProjectEvent e) {
        if (e == null || e.isRowChanged()) {
            rowSizesAndPositions.setLength(project.getViewRowCount());
            rowSizesAndPositions.notifyListeners(SizesAndPositionsEvent.LENGTH);
        }
        if (e == null || e.isColumnChanged()) {
            columnSizesAndPositions.setLength(project.getViewColumnCount());
            columnSizesAndPositions.notifyListeners(SizesAndPositionsEvent.LENGTH);
        }
        // a gap after each group of rows or columns that the project is grouped by
        if (e != null && e.getType() == ProjectEvent.ROW_SORT_ORDER_CHANGED && project.getRowGroupBy().length > 0) {
            rowSizesAndPositions.setSpaceSizes(new RowGrouper().group(project, rowSizesAndPositions.getSpaceSize()));
            rowSizesAndPositions.notifyListeners(SizesAndPositionsEvent.SPACE);
        }
        if (e != null && e.getType() == ProjectEvent.COLUMN_SORT_ORDER_CHANGED && project.getColumnGroupBy().length > 0) {
            columnSizesAndPositions.setSpaceSizes(new ColumnGrouper().group(project, columnSizesAndPositions.getSpaceSize()));
            columnSizesAndPositions.notifyListeners(SizesAndPositionsEvent.SPACE);
        }
        if (e != null && (e.getType() == ProjectEvent.ROW_DENDROGRAM || e.getType() == ProjectEvent.COLUMN_DENDROGRAM)) {
            createDendrogramPanels();
            layoutHeaders();
        }
        renderer.updateDataset();
        renderer.setMaskedRowIndices(project.getViewRowMask());
        renderer.setMaskedColumnIndices(project.getViewColumnMask());
        revalidateAll();
    }

    private void revalidateAll() {
        rowTable.updateSizes();
        columnTable.revalidate();
        elementPanel.revalidate();
        view.revalidate();
        columnHeader.revalidate();
        rowHeader.revalidate();
        repaint();
    }

    /**
     * The extent in pixels of a row or column layout, with one pixel for the closing grid line.
     */
    public static int getSize(SizesAndPositions sizesAndPositions) {
        return getSizeNoBorder(sizesAndPositions) + 1;
    }

    /**
     * The extent in pixels of a row or column layout: up to the end of the last item.
     */
    public static int getSizeNoBorder(SizesAndPositions sizesAndPositions) {
        int length = sizesAndPositions.getLength();
        if (length == 0) {
            return 0;
        }
        return (int) Math.ceil(sizesAndPositions.getPosition(length - 1) + sizesAndPositions.getSize());
    }

    void drawElements(Graphics2D g2, Rectangle clip) {
        int top = renderer.getTop(clip, rowSizesAndPositions);
        int bottom = renderer.getBottom(clip, rowSizesAndPositions);
        int left = renderer.getLeft(clip, columnSizesAndPositions);
        int right = renderer.getRight(clip, columnSizesAndPositions);
        renderer.draw(g2, left, right, top, bottom, columnSizesAndPositions, rowSizesAndPositions);
    }

    public Project getProject() {
        return project;
    }

    public HeatMapEditorKit getHeatMapEditorKit() {
        return heatMapEditorKit;
    }

    public HeatMapToolBar getToolBar() {
        return toolBar;
    }

    public HeatMapElementPanel getElementPanel() {
        return elementPanel;
    }

    public HeatMapColorScheme getColorScheme() {
        return renderer.getColorScheme();
    }

    public void setColorScheme(HeatMapColorScheme colorScheme) {
        JComponent oldLegend = getColorSchemeLegend();
        renderer.setColorScheme(colorScheme);
        JComponent corner = (JComponent) scrollPane.getCorner(ScrollPaneConstants.UPPER_LEFT_CORNER);
        corner.remove(oldLegend);
        getColorSchemeLegend().setVisible(oldLegend.isVisible());
        corner.add(getColorSchemeLegend(), BorderLayout.NORTH);
        corner.revalidate();
        invalidateImage();
    }

    public JComponent getColorSchemeLegend() {
        return renderer.getColorScheme().getLegend();
    }

    public ElementPainter getElementPainter() {
        return renderer.getElementPainter();
    }

    public void setElementPainter(ElementPainter elementPainter) {
        elementPainter.setProject(project);
        renderer.setElementPainter(elementPainter);
        getColorSchemeLegend().setVisible(elementPainter.setColorScheme(getColorScheme()));
        invalidateImage();
    }

    public DatasetElementToolTipProvider getToolTipProvider() {
        return toolTipProvider;
    }

    public void setToolTipProvider(DatasetElementToolTipProvider toolTipProvider) {
        this.toolTipProvider = toolTipProvider;
    }

    /**
     * Repaints the matrix and what is drawn beside it.
     */
    public void invalidateImage() {
        rowChart.redraw();
        columnChart.redraw();
        elementPanel.repaint();
        columnCategoryPanel.repaint();
        rowCategoryPanel.repaint();
        getColorSchemeLegend().repaint();
    }

    public SizesAndPositions getRowSizesAndPositions() {
        return rowSizesAndPositions;
    }

    public SizesAndPositions getColumnSizesAndPositions() {
        return columnSizesAndPositions;
    }

    public float getRowSize() {
        return rowSizesAndPositions.getSize();
    }

    public float getColumnSize() {
        return columnSizesAndPositions.getSize();
    }

    public void setRowSize(float size) {
        rowSizesAndPositions.setSize(Math.max(1, size));
        if (squareAspect) {
            columnSizesAndPositions.setSize(Math.max(1, size));
            columnSizesAndPositions.notifyListeners(SizesAndPositionsEvent.SIZE);
        }
        rowSizesAndPositions.notifyListeners(SizesAndPositionsEvent.SIZE);
        revalidateAll();
    }

    public void setColumnSize(float size) {
        columnSizesAndPositions.setSize(Math.max(1, size));
        if (squareAspect) {
            rowSizesAndPositions.setSize(Math.max(1, size));
            rowSizesAndPositions.notifyListeners(SizesAndPositionsEvent.SIZE);
        }
        columnSizesAndPositions.notifyListeners(SizesAndPositionsEvent.SIZE);
        revalidateAll();
    }

    public boolean isSquareAspect() {
        return squareAspect;
    }

    /**
     * Keeps rows as high as columns are wide.
     */
    public void setSquareAspect(boolean squareAspect) {
        this.squareAspect = squareAspect;
        if (squareAspect) {
            setColumnSize(getRowSize());
        }
    }

    /**
     * The size of the gaps between groups of rows and of columns.
     */
    public void setSpaceSize(float spaceSize) {
        rowSizesAndPositions.setSpaceSize(spaceSize);
        columnSizesAndPositions.setSpaceSize(spaceSize);
        rowSizesAndPositions.notifyListeners(SizesAndPositionsEvent.SPACE);
        columnSizesAndPositions.notifyListeners(SizesAndPositionsEvent.SPACE);
        revalidateAll();
    }

    public boolean isDrawGrid() {
        return renderer.isDrawGrid();
    }

    public void setDrawGrid(boolean drawGrid) {
        renderer.setDrawGrid(drawGrid);
        invalidateImage();
    }

    public boolean isDrawValues() {
        return renderer.isDrawValues();
    }

    public void setDrawValues(boolean drawValues) {
        renderer.setDrawValues(drawValues);
        invalidateImage();
    }

    public Color getGridColor() {
        return renderer.getGridColor();
    }

    public void setGridColor(Color gridColor) {
        renderer.setGridColor(gridColor);
        invalidateImage();
    }

    public boolean isProfileSparkLinesVisible() {
        return profileSparkLinesVisible;
    }

    public boolean isProfileSparkLinesFilled() {
        return profileSparkLinesFilled;
    }

    public void setProfileSparkLinesFilled(boolean filled) {
        this.profileSparkLinesFilled = filled;
        rowTable.repaint();
    }

    public void setShowRowProfileSparkLines(boolean visible, boolean filled) {
        profileSparkLinesVisible = visible;
        profileSparkLinesFilled = filled;
        rowTable.getHeatMapRowTableModel().setProfileVisible(visible);
        rowTable.updateSizes();
    }

    public void setColumnColorCategoryLegendBoxSize(int size) {
        this.columnColorCategoryLegendBoxSize = size;
    }

    public int getColumnColorCategoryLegendBoxSize() {
        return columnColorCategoryLegendBoxSize;
    }

    public MouseMode getMouseMode() {
        return mouseMode;
    }

    public void setMouseMode(MouseMode mouseMode) {
        MouseMode old = this.mouseMode;
        this.mouseMode = mouseMode;
        firePropertyChange("mouseMode", old, mouseMode);
    }

    public JTable getRowTable() {
        return rowTable;
    }

    public HeatMapColumnTable getColumnTable() {
        return columnTable;
    }

    public ColorPanel getRowCategoryPanel() {
        return rowCategoryPanel;
    }

    public ColorPanel getColumnCategoryPanel() {
        return columnCategoryPanel;
    }

    public AbstractDendrogramPanel getRowDendrogramPanel() {
        return rowDendrogramPanel;
    }

    public AbstractDendrogramPanel getColumnDendrogramPanel() {
        return columnDendrogramPanel;
    }

    public int getRowDendrogramWidth() {
        return rowDendrogramPanel != null ? rowDendrogramPanel.getPreferredSize().width : 0;
    }

    public void setRowDendrogramWidth(int width) {
        if (rowDendrogramPanel != null) {
            rowDendrogramPanel.setPreferredSize(new Dimension(width, rowDendrogramPanel.getPreferredSize().height));
            revalidateAll();
        }
    }

    public int getColumnDendrogramHeight() {
        return columnDendrogramPanel != null ? columnDendrogramPanel.getPreferredSize().height : 0;
    }

    public void setColumnDendrogramHeight(int height) {
        if (columnDendrogramPanel != null) {
            columnDendrogramPanel.setPreferredSize(new Dimension(columnDendrogramPanel.getPreferredSize().width, height));
            revalidateAll();
        }
    }

    /**
     * Swaps the two branches of the selected row dendrogram node.
     */
    public void flipRowDendrogram() {
        if (rowDendrogramPanel != null) {
            rowDendrogramPanel.flipSelectedNode();
        }
    }

    public void flipColumnDendrogram() {
        if (columnDendrogramPanel != null) {
            columnDendrogramPanel.flipSelectedNode();
        }
    }

    public QuickRowSearch getQuickRowSearch() {
        return quickRowSearch;
    }

    public QuickColumnSearch getQuickColumnSearch() {
        return quickColumnSearch;
    }

    public JPopupMenu getRowPopupMenu() {
        return rowPopupMenu;
    }

    public JPopupMenu getColumnPopupMenu() {
        return columnPopupMenu;
    }

    /**
     * Scrolls so that the view row is shown.
     */
    public void scrollToRow(int viewRow) {
        if (viewRow >= 0 && viewRow < rowSizesAndPositions.getLength()) {
            Rectangle r = elementPanel.getVisibleRect();
            r.y = (int) rowSizesAndPositions.getPosition(viewRow);
            r.height = (int) Math.ceil(rowSizesAndPositions.getSize());
            elementPanel.scrollRectToVisible(r);
        }
    }

    public void scrollToColumn(int viewColumn) {
        if (viewColumn >= 0 && viewColumn < columnSizesAndPositions.getLength()) {
            Rectangle r = elementPanel.getVisibleRect();
            r.x = (int) columnSizesAndPositions.getPosition(viewColumn);
            r.width = (int) Math.ceil(columnSizesAndPositions.getSize());
            elementPanel.scrollRectToVisible(r);
        }
    }

    // Zoomable

    @Override
    public void zoomIn() {
        setSizes(getRowSize() * ZOOM_FACTOR, getColumnSize() * ZOOM_FACTOR);
    }

    @Override
    public void zoomOut() {
        setSizes(getRowSize() / ZOOM_FACTOR, getColumnSize() / ZOOM_FACTOR);
    }

    private void setSizes(float rowSize, float columnSize) {
        boolean square = squareAspect;
        squareAspect = false;
        setRowSize(rowSize);
        setColumnSize(columnSize);
        squareAspect = square;
    }

    /**
     * Sizes rows and columns so that the whole matrix fits the space it is shown in.
     */
    public void fitToSize() {
        Dimension d = scrollPane.getViewport().getExtentSize();
        int rows = Math.max(1, rowSizesAndPositions.getLength());
        int columns = Math.max(1, columnSizesAndPositions.getLength());
        float rowSpace = getSizeNoBorder(rowSizesAndPositions) - rowSizesAndPositions.getSize() * rowSizesAndPositions.getLength();
        float columnSpace = getSizeNoBorder(columnSizesAndPositions) - columnSizesAndPositions.getSize() * columnSizesAndPositions.getLength();
        int width = d.width - rowTable.getPreferredSize().width - 1;
        setSizes(Math.max(1, (d.height - 1 - rowSpace) / rows), Math.max(1, (width - columnSpace) / columns));
    }

    @Override
    public void showOptions() {
        new HeatMapOptionsDialog(this, elementPanel).show();
    }

    // Drawable: the whole heat map, headers included, as for an image.

    private void layoutForDrawing() {
        for (JComponent c : new JComponent[]{columnHeader, rowHeader, view}) {
            c.setSize(c.getPreferredSize());
            layoutTree(c);
        }
    }

    private static void layoutTree(Component c) {
        if (c instanceof Container) {
            ((Container) c).doLayout();
            for (Component child : ((Container) c).getComponents()) {
                layoutTree(child);
            }
        }
    }

    @Override
    public Dimension getDrawableSize() {
        Dimension header = columnHeader.getPreferredSize();
        Dimension left = rowHeader.getPreferredSize();
        Dimension matrix = view.getPreferredSize();
        return new Dimension(left.width + Math.max(header.width, matrix.width), header.height + Math.max(left.height, matrix.height));
    }

    @Override
    public void draw(Graphics g, Rectangle clip) {
        layoutForDrawing();
        int x = rowHeader.getPreferredSize().width;
        int y = columnHeader.getPreferredSize().height;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(Color.WHITE);
        Dimension size = getDrawableSize();
        g2.fillRect(0, 0, size.width, size.height);
        print(columnHeader, g2, x, 0);
        print(rowHeader, g2, 0, y);
        print(view, g2, x, y);
        g2.dispose();
    }

    private static void print(JComponent c, Graphics2D g2, int x, int y) {
        Graphics2D g = (Graphics2D) g2.create();
        g.translate(x, y);
        g.setClip(0, 0, c.getWidth(), c.getHeight());
        c.printAll(g);
        g.dispose();
        drawDrawables(c, c, g2, x, y);
    }

    /**
     * Parts that paint only what their viewport shows (colour bars, charts) are drawn again whole,
     * through their own draw.
     */
    private static void drawDrawables(JComponent root, Container parent, Graphics2D g2, int x, int y) {
        for (Component child : parent.getComponents()) {
            if (child instanceof Drawable && child.getWidth() > 0 && child.getHeight() > 0) {
                java.awt.Point p = javax.swing.SwingUtilities.convertPoint(parent, child.getLocation(), root);
                Graphics2D g = (Graphics2D) g2.create();
                g.translate(x + p.x, y + p.y);
                g.setClip(0, 0, child.getWidth(), child.getHeight());
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, child.getWidth(), child.getHeight());
                ((Drawable) child).draw(g, new Rectangle(0, 0, child.getWidth(), child.getHeight()));
                g.dispose();
            } else if (child instanceof Container) {
                drawDrawables(root, (Container) child, g2, x, y);
            }
        }
    }
}
