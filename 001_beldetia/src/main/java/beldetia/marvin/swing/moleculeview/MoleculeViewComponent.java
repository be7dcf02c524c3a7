package beldetia.marvin.swing.moleculeview;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Shows one molecule, drawn to fit the component. The view can be zoomed with the mouse wheel and
 * moved by dragging when enabled; a double click fits the molecule again.
 */
public class MoleculeViewComponent extends JComponent {

    private static final long serialVersionUID = 1L;

    private final MolPainterCommon common;
    private Molecule molecule = null;
    private int dispopts;
    private int dispoptsExt;
    private double zoom = 1.0;
    private double translateX = 0;
    private double translateY = 0;
    private boolean fitOnResize = true;
    private boolean resizeOnDoubleClick = false;
    private boolean translateEnabled = false;
    private boolean zoomEnabled = false;

    public MoleculeViewComponent() {
        this(new MolPainterCommon());
    }

    /**
     * @param common the display settings shared with other views
     */
    public MoleculeViewComponent(MolPainterCommon common) {
        this.common = common;
        this.dispopts = common.getDispopts();
        this.dispoptsExt = common.getDispoptsExt();
        setBackground(Color.WHITE);
        setOpaque(true);
        setPreferredSize(new Dimension(200, 200));
        MouseAdapter mouse = new MouseAdapter() {
            private Point last;

            @Override
            public void mousePressed(MouseEvent e) {
                last = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (translateEnabled && last != null) {
                    translateX += e.getX() - last.x;
                    translateY += e.getY() - last.y;
                    last = e.getPoint();
                    repaint();
                }
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                if (zoomEnabled) {
                    zoom = Math.max(0.2, Math.min(10, zoom * Math.pow(1.1, -e.getWheelRotation())));
                    repaint();
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (resizeOnDoubleClick && e.getClickCount() == 2) {
                    centerize();
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);
    }

    public void setMolecule(Molecule molecule) {
        Molecule old = this.molecule;
        this.molecule = molecule;
        if (fitOnResize) {
            zoom = 1.0;
            translateX = 0;
            translateY = 0;
        }
        firePropertyChange("molecule", old, molecule);
        repaint();
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Sets the display option words (see {@link MolPainterCommon#getDispopts()}).
     */
    public void setDisplayOptions(int dispopts, int dispoptsExt) {
        this.dispopts = dispopts;
        this.dispoptsExt = dispoptsExt;
        repaint();
    }

    /**
     * @return the shared display settings
     */
    public MolPainterCommon getMolPainterCommon() {
        return common;
    }

    /**
     * Whether a new molecule is shown fitted to the component.
     */
    public void setFitOnResize(boolean fit) {
        fitOnResize = fit;
    }

    public void setResizeOnDoubleClick(boolean enabled) {
        resizeOnDoubleClick = enabled;
    }

    public void setTranslateEnabled(boolean enabled) {
        translateEnabled = enabled;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    /**
     * Fits the whole molecule into the component again.
     */
    public void centerize() {
        zoom = 1.0;
        translateX = 0;
        translateY = 0;
        repaint();
    }

    /**
     * Zooms to the R-atoms of the given R-groups: the part of the drawing around them fills the
     * component. Without such atoms the whole molecule is shown.
     */
    public void zoomToRGroups(Set<Integer> rGroups) {
        centerize();
        if (molecule == null || rGroups == null || rGroups.isEmpty()) {
            return;
        }
        Molecule shown = molecule instanceof RgMolecule ? ((RgMolecule) molecule).getRoot() : molecule;
        double[] all = bounds(shown, null);
        double[] selected = bounds(shown, rGroups);
        if (all == null || selected == null) {
            return;
        }
        double w = Math.max(all[2] - all[0], 1.0);
        double h = Math.max(all[3] - all[1], 1.0);
        double sw = Math.max(selected[2] - selected[0], 1.5);
        double sh = Math.max(selected[3] - selected[1], 1.5);
        zoom = Math.max(1.0, Math.min(4.0, Math.min(w / sw, h / sh)));
        double cx = ((selected[0] + selected[2]) / 2 - all[0]) / w - 0.5;
        double cy = ((selected[1] + selected[3]) / 2 - all[1]) / h - 0.5;
        translateX = -cx * getWidth() * zoom;
        translateY = cy * getHeight() * zoom;
        repaint();
    }

    private static double[] bounds(Molecule m, Set<Integer> rGroups) {
        double[] b = null;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (rGroups != null && !(a.getAtno() == MolAtom.RGROUP && rGroups.contains(a.getRgroup()))) {
                continue;
            }
            if (b == null) {
                b = new double[] {a.getX(), a.getY(), a.getX(), a.getY()};
            } else {
                b[0] = Math.min(b[0], a.getX());
                b[1] = Math.min(b[1], a.getY());
                b[2] = Math.max(b[2], a.getX());
                b[3] = Math.max(b[3], a.getY());
            }
        }
        return b;
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (molecule == null) {
            return;
        }
        int w = (int) (getWidth() * zoom);
        int h = (int) (getHeight() * zoom);
        int x = (int) ((getWidth() - w) / 2 + translateX);
        int y = (int) ((getHeight() - h) / 2 + translateY);
        MolPainterCommon.paint((Graphics2D) g, molecule, x, y, w, h, dispopts, dispoptsExt);
    }
}
