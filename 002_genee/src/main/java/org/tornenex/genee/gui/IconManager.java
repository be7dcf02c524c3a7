/*
 * Names bundled image files and resolves them on the classpath under one fixed resource directory.
 * getURL returns the raw resource URL, and loadIcon wraps it in an ImageIcon. Both yield null when
 * the file is absent.
 */
package org.tornenex.genee.gui;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Names of image resources, as paths under /org/tornenex/genee/resources/.
 */
public class IconManager {        
    /**
     * Each constant is a file path relative to the resource directory; only the file named here is
     * looked up, with no fallback.
     */
    public static final String SORT_BY_SEARCH = "16x16/1369895138_go-top.png";
    public static final String DOCK = "8x7/18248.recursive_co.gif";
    public static final String SAVE_SEARCH = "16x16/48963.sc_saveas.png";
    public static final String BOXPLOT = "16x16/boxplot.png";
    public static final String MOVE_RIGHT = "16x16/31959.arrow.png";
    public static final String MOVE_LEFT = "16x16/31961.m_arrow.png";
    public static final String UP_ARROW_SMALL = "8x7/12586.ArrowUp.gif";
    public static final String DOWN_ARROW_SMALL = "8x7/12601.ArrowDown.gif";
    public static final String SELECT_ALL = "16x16/49299.sc_selectall.png";
    public static final String ADD = "16x16/10551.add_exc.gif";
    public static final String COPY = "16x16/17234.copyviewtoclipboard_tsk.png";
    public static final String CLOSE = "16x16/close.gif";
    /**
     * Case matters: resource lookup inside a jar is case-sensitive, so extensions such as ".PNG"
     * and ".GIF" must match the file names exactly.
     */
    public static final String COLUMN_HISTOGRAM = "16x16/16932.typecolumn_16-rotated.PNG";
    public static final String COLUMN_PROFILE_CHART = "16x16/16804.typepointline_16_rotated.png";
    public static final String DELETE = "16x16/14763.delete.gif";
    public static final String FILTER = "16x16/20455.sc_datafilterstandardfilter.png";
    public static final String LINK = "16x16/42266.sc_hyperlinkdialog.png";
    public static final String HCL = "16x16/hcl.png";
    public static final String GSEA = "16x16/gsea.gif";
    public static final String MARKER_SELECTION = "16x16/marker-selection.png";
    /**
     * These files and SLIDER and SPLASH sit directly in the resource directory, with no subfolder.
     */
    public static final String HEATMAP_16 = "heatmap-16.gif";
    public static final String HEATMAP_32 = "heatmap-32.gif";
    public static final String HEATMAP_64 = "heatmap-64.gif";
    public static final String HELP_ICON = "16x16/help.gif";
    public static final String HIGHLIGHT = "16x16/highlight.png";
    public static final String MAXIMIZE = "16x16/13691.e_maximize.gif";
    public static final String MOUSE = "16x16/mouse.png";
    public static final String NEW = "16x16/16172.newdoc.png";
    public static final String RANKED_LIST = "16x16/rankedlist.png";
    public static final String NEXT = "16x16/13960.navigate-next.gif";
    public static final String OPTIONS = "16x16/options.png";
    public static final String PREVIOUS = "16x16/13964.navigate-previous.gif";
    public static final String RESCALE = "16x16/fill.gif";
    public static final String ROW_HISTOGRAM = "16x16/16932.typecolumn_16.png";
    public static final String ROW_PROFILE_CHART = "16x16/16804.typepointline_16.png";
    public static final String SAVE_IMAGE = "16x16/26630.sc_save.png";
    public static final String SAVE_DATASET = "16x16/43215.sc_savebasicas.png";
    public static final String SEARCH = "16x16/41539.sc_recsearch.png";
    public static final String SLIDER = "slider.gif";
    public static final String SORT_COLUMNS = "16x16/10626.sort-columns.GIF";
    public static final String SORT_ROWS = "16x16/10626.sort.gif";
    public static final String TABLE = "16x16/15407.sc_inserttable.png";
    public static final String VENN = "16x16/13537.sc_graphicfilterpopart.png";
    public static final String ZOOM_IN = "16x16/26776.sc_zoomin.png";
    public static final String ZOOM_OUT = "16x16/26688.sc_zoomminus.png";
    public static final String PLAY = "16x16/11062.playblue_16.png";
    public static final String STOP = "16x16/11032.stopplayingblue_16.png";
    public static final String PAUSE = "16x16/11089.breakplayingblue_16.png";

    public static final String SPLASH = "GENE-E-splash.gif";

    /**
     * Private constructor: the class is used only through its static members.
     */
    private IconManager() {

    }

    /**
     * The leading slash makes the path absolute on the classpath rather than relative to this
     * class's package; the result is null if no such resource exists.
     */
    public static URL getURL(String name) {
        return IconManager.class.getResource("/org/tornenex/genee/resources/"+name);
    }


    /**
     * Uses the same lookup as getURL but returns null instead of an empty icon, so callers must
     * handle a missing image themselves.
     */
    public static ImageIcon loadIcon(String name) {
        java.net.URL imgURL = IconManager.class.getResource("/org/tornenex/genee/resources/"+name);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            return null;
        }
    }
}
