package org.tornenex.genee.heatmap;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.tornenex.genee.gui.UIUtil;

/**
 * Key strokes that zoom only the rows or only the columns of a heat map.
 */
public class ZoomActions {

    public static final KeyStroke ZOOM_IN_ROWS_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS,
            UIUtil.getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK);

    public static final KeyStroke ZOOM_OUT_ROWS_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,
            UIUtil.getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK);

    public static final KeyStroke ZOOM_IN_COLUMNS_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS,
            UIUtil.getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK);

    public static final KeyStroke ZOOM_OUT_COLUMNS_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,
            UIUtil.getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK);

    private static final float FACTOR = 1.5f;

    private ZoomActions() {
    }

    /**
     * Binds the four key strokes, and the plain zoom key strokes, in the heat map.
     */
    static void install(final HeatMapPanel heatMapPanel) {
        bind(heatMapPanel, ZOOM_IN_ROWS_KEY_STROKE, "zoomInRows", new AbstractAction("Zoom In Rows") {
            @Override
            public void actionPerformed(ActionEvent e) {
                heatMapPanel.setRowSize(heatMapPanel.getRowSize() * FACTOR);
            }
        });
        bind(heatMapPanel, ZOOM_OUT_ROWS_KEY_STROKE, "zoomOutRows", new AbstractAction("Zoom Out Rows") {
            @Override
            public void actionPerformed(ActionEvent e) {
                heatMapPanel.setRowSize(heatMapPanel.getRowSize() / FACTOR);
            }
        });
        bind(heatMapPanel, ZOOM_IN_COLUMNS_KEY_STROKE, "zoomInColumns", new AbstractAction("Zoom In Columns") {
            @Override
            public void actionPerformed(ActionEvent e) {
                heatMapPanel.setColumnSize(heatMapPanel.getColumnSize() * FACTOR);
            }
        });
        bind(heatMapPanel, ZOOM_OUT_COLUMNS_KEY_STROKE, "zoomOutColumns", new AbstractAction("Zoom Out Columns") {
            @Override
            public void actionPerformed(ActionEvent e) {
                heatMapPanel.setColumnSize(heatMapPanel.getColumnSize() / FACTOR);
            }
        });
        bind(heatMapPanel, org.tornenex.genee.gui.ZoomInAction.ZOOM_IN_KEY_STROKE, "zoomIn",
                heatMapPanel.getHeatMapEditorKit().getZoomInAction());
        bind(heatMapPanel, org.tornenex.genee.gui.ZoomOutAction.ZOOM_OUT_KEY_STROKE, "zoomOut",
                heatMapPanel.getHeatMapEditorKit().getZoomOutAction());
    }

    /**
     * The names under which the row and column zoom actions are bound in a heat map's action map.
     */
    public static final String[] ACTION_KEYS = {"zoomInRows", "zoomOutRows", "zoomInColumns", "zoomOutColumns"};

    public static final KeyStroke[] KEY_STROKES = {ZOOM_IN_ROWS_KEY_STROKE, ZOOM_OUT_ROWS_KEY_STROKE,
            ZOOM_IN_COLUMNS_KEY_STROKE, ZOOM_OUT_COLUMNS_KEY_STROKE};

    private static void bind(JComponent c, KeyStroke ks, String name, javax.swing.Action action) {
        c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, name);
        c.getActionMap().put(name, action);
    }
}
