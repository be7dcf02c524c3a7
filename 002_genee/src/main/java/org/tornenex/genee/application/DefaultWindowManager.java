package org.tornenex.genee.application;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.WindowConstants;

import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.DisplayInfo;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.menu.GENEEMenuBar;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

/**
 * The window manager of the desktop program, in plain Swing: a main frame with the welcome page,
 * and every other window a dialog owned by it. Documents (open nodes) show their heat map with the
 * heat map's own menu bar; tool windows stand in a column on the right of the screen. The main
 * frame's menu bar is that of an empty heat map, so that files can be opened from it.
 */
public class DefaultWindowManager implements WindowManager {

    /**
     * Window types: documents, views, input dialogs and tool windows.
     */
    public static final int PRIMARY = 0;

    public static final int SECONDARY = 1;

    public static final int INPUT = 2;

    public static final int TOOL = 3;

    /**
     * Width of the tool window column on the right of the screen.
     */
    private static final int TOOL_WIDTH = 300;

    /**
     * A window made by the manager, with its key and type.
     */
    public static class WMWindow extends GENEEWindow {

        private final String key;

        private final int windowType;

        private boolean placed;

        public WMWindow(Frame owner, String key, String title, int windowType) {
            super(owner, title);
            this.key = key;
            this.windowType = windowType;
        }

        public String getKey() {
            return key;
        }

        public int getWindowType() {
            return windowType;
        }

        void setPlaced() {
            placed = true;
        }

        /**
         * The first time the window is shown it is packed (unless sized) and centred on its owner
         * (unless moved).
         */
        @Override
        public void setVisible(boolean visible) {
            if (visible && !placed) {
                placed = true;
                if (getWidth() == 0 || getHeight() == 0) {
                    pack();
                }
                if (getX() == 0 && getY() == 0) {
                    setLocationRelativeTo(getOwner());
                }
            }
            super.setVisible(visible);
        }
    }

    private JFrame frame;

    private final Map<String, WMWindow> windows = new LinkedHashMap<String, WMWindow>();

    private final Map<ViewableGENEETreeNode, WMWindow> documents = new IdentityHashMap<ViewableGENEETreeNode, WMWindow>();

    private GENEETreeNode node;

    private int counter;

    @Override
    public void init() {
        if (GraphicsEnvironment.isHeadless() || frame != null) {
            return;
        }
        frame = new JFrame();
        HeatMapPanel empty = new HeatMapPanel(new DefaultProject(new RowMajorArray2DDataset("", 0, 0)));
        frame.setJMenuBar(getMenuBar(empty));
        frame.getContentPane().add(UIUtil.createNoBorderScrollPane(new GettingStartedPane()), BorderLayout.CENTER);
        Dimension size = UIUtil.getMaximumWindowSize();
        Insets insets = UIUtil.getScreenInsets();
        frame.setBounds(insets.left, insets.top, Math.max(400, size.width - TOOL_WIDTH - 10), size.height);
        frame.setVisible(true);
    }

    /**
     * The menu bar of a view: a heat map gets its own, kept in its "GENE-E.menuBar" property.
     */
    private static JMenuBar getMenuBar(JComponent c) {
        Object menuBar = c.getClientProperty("GENE-E.menuBar");
        if (menuBar == null && c instanceof HeatMapPanel) {
            menuBar = new GENEEMenuBar((HeatMapPanel) c);
            c.putClientProperty("GENE-E.menuBar", menuBar);
        }
        return menuBar instanceof JMenuBar ? (JMenuBar) menuBar : null;
    }

    @Override
    public Window getWindow() {
        return frame;
    }

    @Override
    public GENEEWindow getWindow(String key) {
        return windows.get(key);
    }

    @Override
    public List<String> getOpenedWindowKeys(Integer windowType) {
        List<String> keys = new ArrayList<String>();
        for (WMWindow w : windows.values()) {
            if ((windowType == null || windowType == w.getWindowType())
                    && (w.isVisible() || w.getWindowType() == PRIMARY)) {
                keys.add(w.getKey());
            }
        }
        return keys;
    }

    private String nextKey() {
        return "window" + (counter++);
    }

    private static void addNotifier(WMWindow w, final GENEEWindowNotifier notifier) {
        if (notifier != null) {
            w.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                    notifier.notifyShowing();
                }

                @Override
                public void componentHidden(ComponentEvent e) {
                    notifier.notifyHidden();
                }
            });
        }
    }

    @Override
    public GENEEWindow createInputWindow(String title, GENEEWindowNotifier notifier) {
        WMWindow w = new WMWindow(frame, nextKey(), title, INPUT);
        w.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        addNotifier(w, notifier);
        windows.put(w.getKey(), w);
        return w;
    }

    @Override
    public GENEEWindow createInputWindow(Component parent, String title) {
        return createInputWindow(title, null);
    }

    @Override
    public GENEEWindow createViewWindow(String title, GENEEWindowNotifier notifier) {
        DockableFrameWindow w = new DockableFrameWindow(this, frame, nextKey(), title, SECONDARY);
        w.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        addNotifier(w, notifier);
        windows.put(w.getKey(), w);
        return w;
    }

    @Override
    public GENEEWindow createToolWindow(String title, int side, int index) {
        DockableFrameWindow w = new DockableFrameWindow(this, frame, nextKey(), title, TOOL);
        w.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        windows.put(w.getKey(), w);
        Dimension screen = UIUtil.getMaximumWindowSize();
        Insets insets = UIUtil.getScreenInsets();
        int size = TOOL_WIDTH;
        switch (side) {
            case 1:
                w.setBounds(insets.left + index * size, insets.top, size, size);
                break;
            case 2:
                w.setBounds(insets.left + index * size, insets.top + Math.max(0, screen.height - size), size, size);
                break;
            case 8:
                w.setBounds(insets.left, insets.top + index * (size + 10), size, size);
                break;
            default:
                w.setBounds(insets.left + Math.max(0, screen.width - size), insets.top + index * (size + 10), size, size);
                break;
        }
        w.setPlaced();
        return w;
    }

    /**
     * Shows the node in a document window with the node's menu bar; when headless only makes it
     * the current node.
     */
    @Override
    public void open(final ViewableGENEETreeNode node) {
        if (frame == null) {
            node.getDisplayInfo();
            setNode(node);
            return;
        }
        WMWindow w = documents.get(node);
        if (w == null) {
            DisplayInfo info = node.getDisplayInfo();
            JComponent c = info.getComponent();
            w = new WMWindow(frame, nextKey(), node.toString(), PRIMARY);
            w.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            w.getContentPane().add(c);
            w.setJMenuBar(getMenuBar(c));
            addNotifier(w, info.getNotifier());
            final WMWindow window = w;
            w.addWindowListener(new WindowAdapter() {
                @Override
                public void windowActivated(WindowEvent e) {
                    setNode(node);
                }

                @Override
                public void windowClosed(WindowEvent e) {
                    documents.remove(node);
                    windows.remove(window.getKey());
                    if (DefaultWindowManager.this.node == node) {
                        setNode(null);
                    }
                }
            });
            documents.put(node, w);
            windows.put(w.getKey(), w);
            Dimension screen = UIUtil.getMaximumWindowSize();
            Insets insets = UIUtil.getScreenInsets();
            int offset = 20 * ((documents.size() - 1) % 10);
            w.setBounds(insets.left + offset, insets.top + offset, Math.max(300, screen.width - TOOL_WIDTH - 10 - offset),
                    Math.max(300, screen.height - offset));
            w.setPlaced();
        }
        setNode(node);
        w.activate();
    }

    /**
     * Places a window beside another, sharing the other's space: side 1 above, 2 below, 4 right, 8
     * left of it.
     */
    public void moveFrame(String key, String targetKey, int side) {
        WMWindow w = windows.get(key);
        WMWindow target = windows.get(targetKey);
        if (w == null || target == null) {
            return;
        }
        Rectangle r = target.getBounds();
        if (r.width == 0 || r.height == 0) {
            target.pack();
            r = target.getBounds();
        }
        switch (side) {
            case 1:
                w.setBounds(r.x, r.y, r.width, r.height / 2);
                target.setBounds(r.x, r.y + r.height / 2, r.width, r.height - r.height / 2);
                break;
            case 2:
                target.setBounds(r.x, r.y, r.width, r.height / 2);
                w.setBounds(r.x, r.y + r.height / 2, r.width, r.height - r.height / 2);
                break;
            case 4:
                target.setBounds(r.x, r.y, r.width / 2, r.height);
                w.setBounds(r.x + r.width / 2, r.y, r.width - r.width / 2, r.height);
                break;
            default:
                w.setBounds(r.x, r.y, r.width / 2, r.height);
                target.setBounds(r.x + r.width / 2, r.y, r.width - r.width / 2, r.height);
                break;
        }
        w.setPlaced();
    }

    @Override
    public GENEETreeNode getNode() {
        return node;
    }

    @Override
    public void setNode(GENEETreeNode node) {
        this.node = node;
    }

    /**
     * Prints the windows with their keys, types and bounds.
     */
    public void debug() {
        for (WMWindow w : windows.values()) {
            System.out.println(w.getKey() + "\ttype " + w.getWindowType() + "\t" + w.getTitle() + "\tvisible "
                    + w.isVisible() + "\t" + w.getBounds());
        }
        System.out.println("node: " + node);
    }
}
