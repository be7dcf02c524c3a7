package beldetia.alchemist.utils;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Draws molecules for the tools' own components.
 */
public final class AlchemistMoleculePainter {

    private static final MolPainterCommon DEFAULTS = new MolPainterCommon();

    private AlchemistMoleculePainter() {
    }

    /**
     * Draws a molecule at the origin of the graphics, fitted to the size, with default settings.
     */
    public static void drawMolecule(Molecule molecule, Graphics g, int width, int height) {
        drawMolecule(molecule, g, width, height, DEFAULTS.getDispopts(), DEFAULTS.getDispoptsExt());
    }

    /**
     * Draws a molecule at the origin of the graphics, fitted to the size, with the given display
     * options.
     */
    public static void drawMolecule(Molecule molecule, Graphics g, int width, int height, int dispOpts,
            int dispOptsExt) {
        MolPainterCommon.paint((Graphics2D) g, molecule, 0, 0, width, height, dispOpts, dispOptsExt);
    }

    /**
     * Draws a molecule into the rectangle at (x, y), with default settings.
     */
    public static void drawMolecule(int x, int y, Molecule molecule, Graphics g, int width, int height) {
        MolPainterCommon.paint((Graphics2D) g, molecule, x, y, width, height, DEFAULTS.getDispopts(), DEFAULTS.getDispoptsExt());
    }
}
