package beldetia.marvin.paint.internal;

import beldetia.struc.CDKConverter;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.Reaction;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.interfaces.IReaction;

/**
 * Display settings shared by the molecule views, and the drawing of molecules with them. The
 * settings are also kept as two option words ({@link #getDispopts()},
 * {@link #getDispoptsExt()}) that views take over; drawing is done by the CDK depiction
 * generator.
 */
public class MolPainterCommon {

    /** Implicit hydrogens: none shown. */
    public static final String IMPLICIT_H_OFF = "off";
    /** Implicit hydrogens: shown on hetero atoms. */
    public static final String IMPLICIT_H_HETERO = "hetero";
    /** Implicit hydrogens: shown on hetero and terminal carbon atoms. */
    public static final String IMPLICIT_H_HETEROTERM = "heteroterm";
    /** Implicit hydrogens: shown on all atoms. */
    public static final String IMPLICIT_H_ALL = "all";

    private static final int IMPLICIT_H_MASK = 3;
    private static final int LONE_PAIRS = 1 << 2;
    private static final int EZ_LABELS = 1 << 3;
    private static final int RS_LABELS = 1 << 4;
    private static final int VALENCE_ERRORS = 1 << 5;
    private static final int ATOM_PROPERTIES = 1 << 6;
    private static final int VALENCE_PROPERTIES = 1 << 7;
    private static final int LIGAND_ERRORS = 1 << 8;
    private static final int ATOM_NUMBERS = 1 << 9;

    private static final int EXT_ERRORS = 1;
    private static final int EXT_LONE_PAIR_AUTO_CALC = 2;

    private static final String[] IMPLICIT_H_MODES = {
        IMPLICIT_H_OFF, IMPLICIT_H_HETERO, IMPLICIT_H_HETEROTERM, IMPLICIT_H_ALL
    };

    private String implicitH = IMPLICIT_H_HETEROTERM;
    private boolean lonePairsVisible = false;
    private boolean lonePairsAutoCalc = false;
    private boolean ezVisible = false;
    private int chiralitySupport = 0;
    private boolean valenceErrorVisible = true;
    private boolean errorVisible = true;
    private boolean ligandErrorVisible = false;
    private boolean atomPropertiesVisible = true;
    private boolean valencePropertyVisible = true;
    private boolean atomNumbersVisible = false;

    public String getImplicitH() {
        return implicitH;
    }

    /**
     * @param mode one of "off", "hetero", "heteroterm", "all"
     */
    public void setImplicitH(String mode) {
        implicitH = mode;
    }

    public boolean areLonePairsVisible() {
        return lonePairsVisible;
    }

    public void setLonePairsVisible(boolean visible) {
        lonePairsVisible = visible;
    }

    public void setLonePairsAutoCalc(boolean autoCalc) {
        lonePairsAutoCalc = autoCalc;
    }

    public boolean isEzVisible() {
        return ezVisible;
    }

    public void setEzVisible(boolean visible) {
        ezVisible = visible;
    }

    /**
     * @return 2 if R/S labels are shown, 0 if not
     */
    public int getChiralitySupport() {
        return chiralitySupport;
    }

    public void setChiralitySupport(int support) {
        chiralitySupport = support;
    }

    public boolean isValenceErrorVisible() {
        return valenceErrorVisible;
    }

    public void setValenceErrorVisible(boolean visible) {
        valenceErrorVisible = visible;
    }

    public void setErrorVisible(boolean visible) {
        errorVisible = visible;
    }

    public void setLigandErrorVisible(boolean visible) {
        ligandErrorVisible = visible;
    }

    public boolean isAtomPropertiesVisible() {
        return atomPropertiesVisible;
    }

    public void setAtomPropertiesVisible(boolean visible) {
        atomPropertiesVisible = visible;
    }

    public void setValencePropertyVisible(boolean visible) {
        valencePropertyVisible = visible;
    }

    public void setAtomNumbersVisible(boolean visible) {
        atomNumbersVisible = visible;
    }

    /**
     * @return the display settings as an option word
     */
    public int getDispopts() {
        int opts = 0;
        for (int i = 0; i < IMPLICIT_H_MODES.length; i++) {
            if (IMPLICIT_H_MODES[i].equals(implicitH)) {
                opts = i;
            }
        }
        opts |= lonePairsVisible ? LONE_PAIRS : 0;
        opts |= ezVisible ? EZ_LABELS : 0;
        opts |= chiralitySupport == 2 ? RS_LABELS : 0;
        opts |= valenceErrorVisible ? VALENCE_ERRORS : 0;
        opts |= atomPropertiesVisible ? ATOM_PROPERTIES : 0;
        opts |= valencePropertyVisible ? VALENCE_PROPERTIES : 0;
        opts |= ligandErrorVisible ? LIGAND_ERRORS : 0;
        opts |= atomNumbersVisible ? ATOM_NUMBERS : 0;
        return opts;
    }

    /**
     * @return the further display settings as an option word
     */
    public int getDispoptsExt() {
        return (errorVisible ? EXT_ERRORS : 0) | (lonePairsAutoCalc ? EXT_LONE_PAIR_AUTO_CALC : 0);
    }

    /**
     * Draws a molecule into a rectangle with the settings of the option words.
     */
    public static void paint(Graphics2D g, Molecule molecule, int x, int y, int width, int height,
            int dispopts, int dispoptsExt) {
        paint(g, molecule, x, y, width, height, dispopts, dispoptsExt, null);
    }

    /**
     * Draws a molecule into a rectangle with the settings of the option words; the atoms and
     * bonds of the highlight map are drawn in their colors.
     */
    public static void paint(Graphics2D g, Molecule molecule, int x, int y, int width, int height,
            int dispopts, int dispoptsExt, Map<Object, Color> highlight) {
        if (molecule == null || width < 4 || height < 4) {
            return;
        }
        BufferedImage image = createImage(molecule, width, height, dispopts, dispoptsExt, highlight);
        if (image != null) {
            g.drawImage(image, x, y, null);
        } else if (!molecule.isEmpty()) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(Color.DARK_GRAY);
            g2.setFont(g2.getFont().deriveFont(Font.PLAIN, 11f));
            String text = molecule.getFormula();
            int w = g2.getFontMetrics().stringWidth(text);
            g2.drawString(text, x + Math.max(0, (width - w) / 2), y + height / 2);
            g2.dispose();
        }
    }

    /**
     * Draws a molecule into a transparent image of the given size.
     *
     * @return the image, or null if the molecule cannot be drawn
     */
    public static BufferedImage createImage(Molecule molecule, int width, int height, int dispopts,
            int dispoptsExt, Map<Object, Color> highlight) {
        try {
            DepictionGenerator generator = new DepictionGenerator().withSize(width, height).withFillToFit()
                    .withAtomColors().withBackgroundColor(new Color(0, 0, 0, 0));
            String mode = IMPLICIT_H_MODES[dispopts & IMPLICIT_H_MASK];
            if (IMPLICIT_H_ALL.equals(mode)) {
                generator = generator.withCarbonSymbols();
            } else if (IMPLICIT_H_HETEROTERM.equals(mode)) {
                generator = generator.withTerminalCarbons();
            }
            Map<Color, List<IChemObject>> colored = new LinkedHashMap<Color, List<IChemObject>>();
            boolean values = false;
            RxnMolecule reaction = RxnMolecule.getReaction(molecule);
            if (reaction != null) {
                IReaction rxn = new Reaction();
                for (Molecule m : reaction.getReactants()) {
                    rxn.addReactant(convert(m, dispopts, highlight, colored));
                }
                for (Molecule m : reaction.getAgents()) {
                    rxn.addAgent(convert(m, dispopts, highlight, colored));
                }
                for (Molecule m : reaction.getProducts()) {
                    rxn.addProduct(convert(m, dispopts, highlight, colored));
                }
                generator = withHighlights(generator, colored);
                if ((dispopts & ATOM_PROPERTIES) != 0) {
                    generator = generator.withAtomMapNumbers();
                }
                return generator.depict(rxn).toImg();
            }
            Molecule shown = molecule instanceof RgMolecule ? ((RgMolecule) molecule).getRoot() : molecule;
            IAtomContainer container = convert(shown, dispopts, highlight, colored);
            for (IAtom atom : container.atoms()) {
                values |= atom.getProperty(CDKConstants.COMMENT) != null;
            }
            generator = withHighlights(generator, colored);
            if (values) {
                generator = generator.withAtomValues();
            }
            if ((dispopts & ATOM_PROPERTIES) != 0) {
                generator = generator.withAtomMapNumbers();
            }
            if ((dispopts & ATOM_NUMBERS) != 0) {
                generator = generator.withAtomNumbers();
            }
            return generator.depict(container).toImg();
        } catch (Exception e) {
            return null;
        }
    }

    private static DepictionGenerator withHighlights(DepictionGenerator generator,
            Map<Color, List<IChemObject>> colored) {
        for (Map.Entry<Color, List<IChemObject>> e : colored.entrySet()) {
            generator = generator.withHighlight(e.getValue(), e.getKey());
        }
        return generator;
    }

    private static IAtomContainer convert(Molecule molecule, int dispopts, Map<Object, Color> highlight,
            Map<Color, List<IChemObject>> colored) {
        IAtomContainer container = CDKConverter.toCDK(molecule);
        String mode = IMPLICIT_H_MODES[dispopts & IMPLICIT_H_MASK];
        MDocument document = molecule.getDocument();
        if ((dispopts & VALENCE_ERRORS) != 0) {
            molecule.valenceCheck();
        }
        for (int i = 0; i < molecule.getAtomCount() && i < container.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            IAtom cdkAtom = container.getAtom(i);
            if (IMPLICIT_H_OFF.equals(mode)) {
                cdkAtom.setImplicitHydrogenCount(0);
            }
            StringBuilder note = new StringBuilder();
            if ((dispopts & RS_LABELS) != 0) {
                int chirality = molecule.getChirality(i);
                if (chirality == 16) {
                    note.append("(R)");
                } else if (chirality == 8) {
                    note.append("(S)");
                }
            }
            if ((dispopts & ATOM_PROPERTIES) != 0 && atom.getExtraLabel() != null) {
                note.append(atom.getExtraLabel());
            }
            if ((dispopts & EZ_LABELS) != 0) {
                note.append(ezLabel(atom));
            }
            if (note.length() > 0) {
                cdkAtom.setProperty(CDKConstants.COMMENT, note.toString());
            }
            Color color = null;
            if (highlight != null) {
                color = highlight.get(atom);
            }
            if (color == null && document != null && atom.getSetSeq() > 0) {
                color = document.getAtomSetColor(atom.getSetSeq());
            }
            if (color == null && (dispopts & VALENCE_ERRORS) != 0 && atom.hasValenceError()) {
                color = Color.RED;
            }
            if (color != null) {
                add(colored, color, cdkAtom);
            }
        }
        if (highlight != null) {
            for (int i = 0; i < molecule.getBondCount() && i < container.getBondCount(); i++) {
                Color color = highlight.get(molecule.getBond(i));
                if (color != null) {
                    add(colored, color, container.getBond(i));
                }
            }
        }
        return container;
    }

    /**
     * Returns "E" or "Z" for the first atom of a stereo double bond, judging the ligands by atomic
     * number; empty if there is none or the ligands tie.
     */
    private static String ezLabel(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            if (bond.getType() != MolBond.DOUBLE || bond.getAtom1() != atom) {
                continue;
            }
            MolAtom a1 = heaviest(bond.getAtom1(), bond.getAtom2());
            MolAtom a4 = heaviest(bond.getAtom2(), bond.getAtom1());
            if (a1 == null || a4 == null) {
                continue;
            }
            int stereo = bond.calcStereo2(a1, a4);
            if (stereo == MolBond.CIS) {
                return "Z";
            } else if (stereo == MolBond.TRANS) {
                return "E";
            }
        }
        return "";
    }

    private static MolAtom heaviest(MolAtom end, MolAtom other) {
        MolAtom best = null;
        boolean tie = false;
        for (int i = 0; i < end.getLigandCount(); i++) {
            MolAtom l = end.getLigand(i);
            if (l == other) {
                continue;
            }
            if (best == null || l.getAtno() > best.getAtno()) {
                best = l;
                tie = false;
            } else if (l.getAtno() == best.getAtno()) {
                tie = true;
            }
        }
        return tie ? null : best;
    }

    private static void add(Map<Color, List<IChemObject>> colored, Color color, IChemObject object) {
        List<IChemObject> list = colored.get(color);
        if (list == null) {
            list = new ArrayList<IChemObject>();
            colored.put(color, list);
        }
        list.add(object);
    }
}
