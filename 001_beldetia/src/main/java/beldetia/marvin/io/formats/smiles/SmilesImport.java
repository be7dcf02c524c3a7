package beldetia.marvin.io.formats.smiles;

import java.io.IOException;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmilesParser;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Reads SMILES (one structure a line, the text after it is the name); reaction SMILES
 * ("reactants&gt;agents&gt;products") become reactions. In query mode, or for SMARTS, the line is
 * read as SMARTS (reaction SMARTS become reactions too). Parsing is done by CDK.
 */
public class SmilesImport extends MolImportModule {

    /** Read the lines as SMARTS. */
    protected boolean smarts;

    @Override
    public Molecule createMol() {
        return new RxnMolecule();
    }

    @Override
    public void setOptions(String opts) {
        if (opts != null && opts.indexOf('q') >= 0 && !(this instanceof CxsmilesImport)) {
            queryMode = true;
        }
    }

    @Override
    public boolean readMol(Molecule m) throws MolFormatException, IOException {
        String line;
        do {
            line = molInputStream.readLine();
        } while (line != null && line.trim().length() == 0);
        if (line == null) {
            return false;
        }
        line = line.trim();
        m.clearForImport(molInputStream.getFormat());
        if (smarts || queryMode) {
            readSmarts(line, m);
        } else {
            readSmiles(line, m);
        }
        return true;
    }

    /**
     * Reads a structure given as a string into m (SMARTS in query mode).
     */
    public void readMol(String s, Molecule m) throws MolFormatException {
        m.clearForImport(this instanceof CxsmilesImport ? "cxsmiles" : smarts ? "smarts" : "smiles");
        if (smarts || queryMode) {
            readSmarts(s.trim(), m);
        } else {
            readSmiles(s.trim(), m);
        }
    }

    /**
     * Reads a SMILES (or CXSMILES, or reaction SMILES) line into m.
     */
    public static void readSmiles(String line, Molecule m) throws MolFormatException {
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        sp.kekulise(false);
        String smi = firstToken(line);
        try {
            if (isReaction(smi)) {
                IReaction r = sp.parseReactionSmiles(line);
                readReaction(r, m);
                Object title = r.getProperty("cdk:Title");
                String rest = line.substring(smi.length()).trim();
                m.setName(title != null ? title.toString() : rest);
            } else {
                IAtomContainer ac = sp.parseSmiles(line);
                CDKConverter.fromCDK(ac, m);
                String rest = line.substring(smi.length()).trim();
                if (m.getName() == null || m.getName().length() == 0) {
                    m.setName(rest.startsWith("|") ? "" : rest);
                }
            }
        } catch (InvalidSmilesException | RuntimeException e) {
            throw new MolFormatException("Cannot read SMILES \"" + line + "\": " + e.getMessage(), e);
        }
    }

    private static void readReaction(IReaction r, Molecule m) {
        RxnMolecule rm = m instanceof RxnMolecule ? (RxnMolecule) m : null;
        Iterable<?>[] parts = {r.getReactants().atomContainers(), r.getAgents().atomContainers(),
            r.getProducts().atomContainers()};
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        for (int t = 0; t < 3; t++) {
            for (Object o : parts[t]) {
                Molecule c = CDKConverter.fromCDK((IAtomContainer) o);
                if (rm != null) {
                    rm.addComponent(c, types[t]);
                } else {
                    m.fuse(c);
                }
            }
        }
    }

    /**
     * Reads a SMARTS line into m (a query molecule).
     */
    public static void readSmarts(String line, Molecule m) throws MolFormatException {
        String sma = firstToken(line);
        QueryAtomContainer q = new QueryAtomContainer(SilentChemObjectBuilder.getInstance());
        if (!Smarts.parse(q, sma)) {
            throw new MolFormatException("Cannot read SMARTS \"" + sma + "\": " + Smarts.getLastErrorMesg());
        }
        if (isReaction(sma) && m instanceof RxnMolecule) {
            readReactionQuery(q, (RxnMolecule) m);
        } else {
            CDKConverter.fromQuery(q, m);
        }
        String rest = line.substring(sma.length()).trim();
        m.setName(rest.startsWith("|") ? "" : rest);
    }

    /**
     * Makes the fragments of a reaction SMARTS the components of a reaction, each on the side
     * that the role of its atoms names.
     */
    private static void readReactionQuery(QueryAtomContainer q, RxnMolecule m) {
        Molecule all = new Molecule();
        CDKConverter.fromQuery(q, all);
        int[][] frags = all.getFragments();
        Molecule[] comps = all.findFrags(Molecule.class);
        for (int f = 0; f < frags.length; f++) {
            Object role = q.getAtom(frags[f][0]).getProperty(CDKConstants.REACTION_ROLE);
            int type = role == ReactionRole.Product ? RxnMolecule.PRODUCTS
                    : role == ReactionRole.Agent ? RxnMolecule.AGENTS : RxnMolecule.REACTANTS;
            m.addComponent(comps[f], type);
        }
    }

    static String firstToken(String line) {
        int i = 0;
        while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
            i++;
        }
        return line.substring(0, i);
    }

    /**
     * True if the SMILES has a reaction arrow ('&gt;' outside brackets).
     */
    static boolean isReaction(String smi) {
        int depth = 0;
        for (int i = 0; i < smi.length(); i++) {
            char c = smi.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '>' && depth == 0) {
                return true;
            }
        }
        return false;
    }
}
