package beldetia.marvin.swing.moleculeview;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A molecule view whose atoms can be marked with colours. With a {@link MarkController} it
 * reports the atom under the pointer as the "atomHovered" property (-1 when there is none) and
 * clicked atoms as "atomClicked".
 */
public class MarkableMoleculeViewComponent extends MoleculeViewComponent {

    private static final long serialVersionUID = 1L;

    /** Margin of the drawing around the atoms, in bond lengths. */
    private static final double MARGIN = 1.0;

    private final Map<Integer, Color> marks = new LinkedHashMap<Integer, Color>();
    private MarkController controller;
    private double relativeScale = 1.0;
    private Molecule shown;
    private int dispopts;
    private int dispoptsExt;
    private int hovered = -1;

    public MarkableMoleculeViewComponent() {
        MolPainterCommon common = getMolPainterCommon();
        dispopts = common.getDispopts();
        dispoptsExt = common.getDispoptsExt();
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                if (controller != null && controller.isHoverEnabled()) {
                    setHovered(atomAt(e.getX(), e.getY()));
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (controller != null && controller.isHoverEnabled()) {
                    setHovered(-1);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (controller != null && controller.isClickEnabled() && e.getButton() == controller.getClickButton()) {
                    int atom = atomAt(e.getX(), e.getY());
                    if (atom >= 0) {
                        firePropertyChange("atomClicked", null, Integer.valueOf(atom));
                    }
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    private void setHovered(int atom) {
        int old = hovered;
        hovered = atom;
        if (old != atom) {
            firePropertyChange("atomHovered", Integer.valueOf(old), Integer.valueOf(atom));
        }
    }

    public void setMarkController(MarkController controller) {
        this.controller = controller;
    }

    /**
     * The part of the component the drawing fills, e.g. 0.9 leaves a border of 5% on each side.
     */
    public void setRelativeScaleFactor(double factor) {
        relativeScale = factor;
        repaint();
    }

    @Override
    public void setMolecule(Molecule molecule) {
        shown = null;
        if (molecule != null) {
            shown = molecule.cloneMolecule();
            if (!shown.hasCoordinates() && shown.getAtomCount() > 0) {
                shown.clean(2, null);
            }
        }
        hovered = -1;
        super.setMolecule(molecule);
    }

    @Override
    public void setDisplayOptions(int dispopts, int dispoptsExt) {
        this.dispopts = dispopts;
        this.dispoptsExt = dispoptsExt;
        super.setDisplayOptions(dispopts, dispoptsExt);
    }

    /**
     * Marks the atoms of the given indices with the colour.
     */
    public void markAtoms(Set<Integer> atoms, Color color) {
        for (Integer i : atoms) {
            marks.put(i, color);
        }
        repaint();
    }

    /**
     * Removes the marks of one colour.
     */
    public void removeColorMark(Color color) {
        marks.values().removeIf(c -> c.equals(color));
        repaint();
    }

    public void removeColorMarks() {
        marks.clear();
        repaint();
    }

    private int[] drawingArea() {
        int w = (int) (getWidth() * relativeScale);
        int h = (int) (getHeight() * relativeScale);
        return new int[] {(getWidth() - w) / 2, (getHeight() - h) / 2, w, h};
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (shown == null) {
            return;
        }
        Map<Object, Color> highlight = new HashMap<Object, Color>();
        for (Map.Entry<Integer, Color> e : marks.entrySet()) {
            if (e.getKey() >= 0 && e.getKey() < shown.getAtomCount()) {
                highlight.put(shown.getAtom(e.getKey()), e.getValue());
            }
        }
        int[] r = drawingArea();
        MolPainterCommon.paint((Graphics2D) g, shown, r[0], r[1], r[2], r[3], dispopts, dispoptsExt, highlight);
    }

    /**
     * The index of the atom drawn nearest to the point, within half a bond length; -1 if none.
     */
    private int atomAt(int px, int py) {
        if (shown == null || shown.getAtomCount() == 0) {
            return -1;
        }
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < shown.getAtomCount(); i++) {
            MolAtom a = shown.getAtom(i);
            minX = Math.min(minX, a.getX());
            maxX = Math.max(maxX, a.getX());
            minY = Math.min(minY, a.getY());
            maxY = Math.max(maxY, a.getY());
        }
        double bond = shown.getDesiredLength() > 0 ? shown.getDesiredLength() : 1.5;
        int[] r = drawingArea();
        double bw = maxX - minX + 2 * MARGIN * bond;
        double bh = maxY - minY + 2 * MARGIN * bond;
        double scale = Math.min(r[2] / bw, r[3] / bh);
        double cx = r[0] + r[2] / 2.0;
        double cy = r[1] + r[3] / 2.0;
        int best = -1;
        double bestDist = bond * scale / 2;
        for (int i = 0; i < shown.getAtomCount(); i++) {
            MolAtom a = shown.getAtom(i);
            double x = cx + (a.getX() - (minX + maxX) / 2) * scale;
            double y = cy - (a.getY() - (minY + maxY) / 2) * scale;
            double d = Math.hypot(x - px, y - py);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }
}
