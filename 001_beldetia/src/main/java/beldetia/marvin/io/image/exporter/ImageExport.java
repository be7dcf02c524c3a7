package beldetia.marvin.io.image.exporter;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.CDKConverter;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.Reaction;

/**
 * Base of the image formats: convert draws the molecule (2D, cleaned first when it has no 2D
 * coordinates) into an image, which the format encodes in doExportImage. The MRV source of the
 * molecule is kept in the image unless the "nosource" option is given.
 * <p>
 * Options: w&lt;pixels&gt; and h&lt;pixels&gt; set the size (200 × 200 by default), #RRGGBB the
 * background color and transbg a transparent background.
 */
public abstract class ImageExport extends MolExportModule {

    protected boolean saveSource = true;
    protected int width = 200;
    protected int height = 200;
    protected Color background = Color.WHITE;
    private boolean alphaChannel = false;
    private Molecule lastMolecule = null;

    @Override
    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        saveSource = true;
        width = 200;
        height = 200;
        background = Color.WHITE;
        alphaChannel = false;
        return super.open(fmtopts, props);
    }

    @Override
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }
        char c = opts.charAt(i);
        if ((c == 'w' || c == 'h') && i + 1 < opts.length() && Character.isDigit(opts.charAt(i + 1))) {
            int j = findEndInt(opts, i + 1);
            int v = (int) readLong(opts, i + 1, j, 10, c == 'w' ? "Width (w)" : "Height (h)");
            if (v <= 0) {
                throw new IllegalArgumentException("Invalid image size " + opts.substring(i, j));
            }
            if (c == 'w') {
                width = v;
            } else {
                height = v;
            }
            return j;
        }
        if (c == '#' && i + 7 <= opts.length()) {
            background = new Color((int) readLong(opts, i + 1, i + 7, 16, "Background color"));
            return i + 7;
        }
        if (opts.startsWith("transbg", i)) {
            alphaChannel = true;
            return i + "transbg".length();
        }
        return i;
    }

    /**
     * End of the digits starting at index i.
     */
    protected static int findEndInt(String opts, int i) {
        int j = i;
        while (j < opts.length() && Character.isDigit(opts.charAt(j))) {
            j++;
        }
        return j;
    }

    /**
     * Reads a number from opts[from, to).
     */
    protected static long readLong(String opts, int from, int to, int radix, String name) throws IllegalArgumentException {
        try {
            return Long.parseLong(opts.substring(from, to), radix);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid " + name + " option: " + opts.substring(from, Math.min(to, opts.length())));
        }
    }

    public boolean isAlphaChannelEnabled() {
        return alphaChannel;
    }

    /**
     * The MRV source of the last molecule converted.
     */
    public String getMolSource() {
        return lastMolecule == null ? null : lastMolecule.toFormat("mrv");
    }

    /**
     * Draws the molecule; returns a BufferedImage of the set size.
     */
    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        lastMolecule = m;
        Molecule d = m;
        if (m.getDim() != 2 && m.getAtomCount() > 0) {
            d = m.cloneMolecule();
            d.clean(2, null);
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (!alphaChannel) {
            g.setColor(background);
            g.fillRect(0, 0, width, height);
        }
        g.dispose();
        if (d.getAtomCount() == 0) {
            return img;
        }
        try {
            DepictionGenerator dg = new DepictionGenerator().withSize(width, height).withFillToFit()
                    .withBackgroundColor(alphaChannel ? new Color(0, 0, 0, 0) : background);
            RxnMolecule r = RxnMolecule.getReaction(d);
            BufferedImage drawn = (r != null && r.isReaction() ? dg.depict(toReaction(r))
                    : dg.depict(CDKConverter.toCDK(d))).toImg();
            g = img.createGraphics();
            g.drawImage(drawn, 0, 0, width, height, null);
            g.dispose();
            return img;
        } catch (CDKException e) {
            throw new MolExportException("Cannot draw the molecule: " + e.getMessage(), e);
        }
    }

    /**
     * The reaction for the depiction, which draws its arrow and plus signs.
     */
    private static IReaction toReaction(RxnMolecule r) {
        IReaction rx = new Reaction();
        for (Molecule c : r.getReactants()) {
            rx.addReactant(CDKConverter.toCDK(c));
        }
        for (Molecule c : r.getAgents()) {
            rx.addAgent(CDKConverter.toCDK(c));
        }
        for (Molecule c : r.getProducts()) {
            rx.addProduct(CDKConverter.toCDK(c));
        }
        return rx;
    }

    /**
     * Encodes an image made by convert.
     */
    public abstract byte[] doExportImage(Object img, MProgressMonitor pmon) throws MolExportException;
}
