package beldetia.marvin;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Draws a molecule onto any graphics, e.g. of an image or a printer. The scale is the part of the
 * given rectangle the drawing fills: {@link #maxScale} (1) fills it.
 */
public class MolPrinter {

    private Molecule mol;
    private double scale = 1.0;
    private Color background = Color.white;
    private boolean transparent;
    private int displayQuality = 1;
    private final MolPainterCommon common = new MolPainterCommon();

    public void setMol(Molecule mol) {
        this.mol = mol;
    }

    public Molecule getMol() {
        return mol;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getScale() {
        return scale;
    }

    /**
     * The scale at which the molecule fills an area of the given size.
     */
    public double maxScale(Dimension size) {
        return 1.0;
    }

    public void setBackgroundColor(Color color) {
        background = color;
    }

    /**
     * Whether the background is left unpainted.
     */
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    /**
     * 0 for draft, 1 for high quality (antialiased) drawing.
     */
    public void setDisplayQuality(int quality) {
        displayQuality = quality;
    }

    public void setAtomNumbersVisible(boolean visible) {
        common.setAtomNumbersVisible(visible);
    }

    /**
     * Draws the molecule centred in the rectangle.
     */
    public void paint(Graphics g, Rectangle r) {
        Graphics2D g2 = (Graphics2D) g;
        if (!transparent) {
            g2.setColor(background);
            g2.fillRect(r.x, r.y, r.width, r.height);
        }
        if (displayQuality > 0) {
            g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        }
        int w = (int) (r.width * scale);
        int h = (int) (r.height * scale);
        MolPainterCommon.paint(g2, mol, r.x + (r.width - w) / 2, r.y + (r.height - h) / 2, w, h,
                common.getDispopts(), common.getDispoptsExt());
    }
}
