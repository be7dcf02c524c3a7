package beldetia.alchemist.utils;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A row (or column) of molecules, optionally joined by labelled arrows, e.g. a pathway. Molecules
 * can be selected with the mouse when the view is selectable (control adds to the selection).
 */
public class AlchemistLinearMoleculeView extends JComponent {

    private static final long serialVersionUID = 1L;

    private static final int ARROW_SIZE = 40;

    private final int orientation;
    private List<Molecule> molecules = new ArrayList<Molecule>();
    private String[] arrowTexts = new String[0];
    private boolean showArrows = false;
    private boolean waiting = false;
    private boolean selectable = false;
    private boolean adjusting = false;
    private int dispOpts;
    private int dispOptsExt;
    private final TreeSet<Integer> selection = new TreeSet<Integer>();
    private final List<Rectangle> cells = new ArrayList<Rectangle>();
    private final EventListenerList selectionListeners = new EventListenerList();

    /**
     * @param orientation SwingConstants.HORIZONTAL or SwingConstants.VERTICAL
     */
    public AlchemistLinearMoleculeView(int orientation) {
        this.orientation = orientation;
        MolPainterCommon common = new MolPainterCommon();
        dispOpts = common.getDispopts();
        dispOptsExt = common.getDispoptsExt();
        setOpaque(true);
        setBackground(Color.WHITE);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!selectable) {
                    return;
                }
                for (int i = 0; i < cells.size(); i++) {
                    if (cells.get(i).contains(e.getPoint())) {
                        if (!e.isControlDown()) {
                            selection.clear();
                        }
                        if (!selection.remove(i)) {
                            selection.add(i);
                        }
                        fireSelectionChanged();
                        repaint();
                        return;
                    }
                }
            }
        });
    }

    public void setShowArrows(boolean show) {
        showArrows = show;
        redoLayout();
        repaint();
    }

    public void setMoleculeList(List<Molecule> list) {
        setMoleculeList(list, Collections.emptyMap(), new String[0]);
    }

    /**
     * Sets the molecules and the labels of the arrows after them: the label of arrow i is the value
     * of the i-th key in the map, or the key itself.
     */
    public void setMoleculeList(List<Molecule> list, Map<?, ?> names, String[] keys) {
        molecules = list == null ? new ArrayList<Molecule>() : new ArrayList<Molecule>(list);
        arrowTexts = new String[keys == null ? 0 : keys.length];
        for (int i = 0; i < arrowTexts.length; i++) {
            Object name = names == null ? null : names.get(keys[i]);
            arrowTexts[i] = name != null ? name.toString() : keys[i];
        }
        selection.clear();
        redoLayout();
        repaint();
    }

    public List<Molecule> getMoleculeList() {
        return molecules;
    }

    public void setDispOpts(int dispOpts) {
        this.dispOpts = dispOpts;
        repaint();
    }

    public void setDispOptsExt(int dispOptsExt) {
        this.dispOptsExt = dispOptsExt;
        repaint();
    }

    /**
     * Shows a waiting note instead of the molecules while they are calculated.
     */
    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
        repaint();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * While adjusting, selection events are marked as adjusting.
     */
    public void setAdjusting(boolean adjusting) {
        this.adjusting = adjusting;
    }

    public void setSelectedIndexes(int[] indexes) {
        selection.clear();
        for (int i : indexes) {
            if (i >= 0 && i < molecules.size()) {
                selection.add(i);
            }
        }
        fireSelectionChanged();
        repaint();
    }

    public void selectAll() {
        selection.clear();
        for (int i = 0; i < molecules.size(); i++) {
            selection.add(i);
        }
        fireSelectionChanged();
        repaint();
    }

    /**
     * @return the selected molecules, in order
     */
    public Molecule[] getSelectedValues() {
        List<Molecule> list = new ArrayList<Molecule>();
        for (int i : selection) {
            list.add(molecules.get(i));
        }
        return list.toArray(new Molecule[list.size()]);
    }

    public void addListSelectionListener(ListSelectionListener listener) {
        selectionListeners.add(ListSelectionListener.class, listener);
    }

    private void fireSelectionChanged() {
        ListSelectionEvent event = new ListSelectionEvent(this, 0, Math.max(0, molecules.size() - 1), adjusting);
        for (ListSelectionListener l : selectionListeners.getListeners(ListSelectionListener.class)) {
            l.valueChanged(event);
        }
    }

    /**
     * Lays the molecules out again for the current size.
     */
    public void redoLayout() {
        cells.clear();
        int n = molecules.size();
        if (n == 0) {
            return;
        }
        boolean horizontal = orientation == SwingConstants.HORIZONTAL;
        int length = horizontal ? getWidth() : getHeight();
        int breadth = horizontal ? getHeight() : getWidth();
        int arrows = showArrows ? n - 1 : 0;
        int cell = Math.max(10, Math.min(breadth, (length - arrows * ARROW_SIZE) / n));
        int pos = 0;
        for (int i = 0; i < n; i++) {
            cells.add(horizontal ? new Rectangle(pos, 0, cell, breadth) : new Rectangle(0, pos, breadth, cell));
            pos += cell + (showArrows ? ARROW_SIZE : 0);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(getBackground());
        g2.fillRect(0, 0, getWidth(), getHeight());
        FontMetrics fm = g2.getFontMetrics();
        if (waiting) {
            g2.setColor(Color.GRAY);
            g2.drawString("Calculating...", 6, fm.getAscent() + 4);
            return;
        }
        redoLayout();
        boolean horizontal = orientation == SwingConstants.HORIZONTAL;
        for (int i = 0; i < cells.size(); i++) {
            Rectangle r = cells.get(i);
            if (selection.contains(i)) {
                g2.setColor(new Color(210, 225, 255));
                g2.fillRect(r.x, r.y, r.width, r.height);
            }
            MolPainterCommon.paint(g2, molecules.get(i), r.x + 2, r.y + 2, r.width - 4, r.height - 4, dispOpts,
                    dispOptsExt);
            if (showArrows && i + 1 < cells.size()) {
                g2.setColor(Color.DARK_GRAY);
                g2.setStroke(new BasicStroke(1.5f));
                int x1 = horizontal ? r.x + r.width + 4 : r.x + r.width / 2;
                int y1 = horizontal ? r.y + r.height / 2 : r.y + r.height + 4;
                int x2 = horizontal ? x1 + ARROW_SIZE - 8 : x1;
                int y2 = horizontal ? y1 : y1 + ARROW_SIZE - 8;
                g2.drawLine(x1, y1, x2, y2);
                if (horizontal) {
                    g2.drawLine(x2, y2, x2 - 5, y2 - 4);
                    g2.drawLine(x2, y2, x2 - 5, y2 + 4);
                } else {
                    g2.drawLine(x2, y2, x2 - 4, y2 - 5);
                    g2.drawLine(x2, y2, x2 + 4, y2 - 5);
                }
                if (i < arrowTexts.length && arrowTexts[i] != null) {
                    g2.drawString(arrowTexts[i], horizontal ? x1 : x1 + 6, horizontal ? y1 - 4 : y1 + ARROW_SIZE / 2);
                }
            }
        }
    }
}
