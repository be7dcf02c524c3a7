package beldetia.marvin.io.formats.smiles;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.Reaction;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.CDKConverter;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Writes SMILES, one structure a line, made by CDK's SMILES generator; aromatic bonds are
 * written with aromatic atoms. Options: "u" unique (canonical) SMILES, "a" aromatic form, "0" no stereo, "T" followed by property names
 * separated by ':' (or "*" for all) writes those properties after the SMILES, tab separated;
 * and the common options ("-H" implicit hydrogens, ...).
 */
public class SmilesExport extends MolExportModule {

    /** Write extended SMILES. */
    protected boolean cx;
    private boolean unique;
    private boolean aromatic;
    private boolean noStereo;
    private boolean coords;
    private List<String> fields;
    /** Write a "#SMILES" header line naming the fields ("q"), so that the table reads back. */
    private boolean fieldHeader;

    @Override
    protected int parseOption(String opts, int i) {
        int j = super.parseOption(opts, i);
        if (j != i) {
            return j;
        }
        char c = opts.charAt(i);
        switch (c) {
            case 'u':
                unique = true;
                return i + 1;
            case 'a':
                aromatic = true;
                return i + 1;
            case '0':
                noStereo = true;
                return i + 1;
            case 'c':
                coords = true;
                return i + 1;
            case '+':
                if (opts.startsWith("+c", i)) {
                    coords = true;
                    return i + 2;
                }
                return i + 1;
            case 'q':
                fieldHeader = true;
                return i + 1;
            case 'T':
                fields = new ArrayList<String>();
                for (String f : opts.substring(i + 1).split(":")) {
                    if (f.length() > 0) {
                        fields.add(f);
                    }
                }
                return opts.length();
            default:
                return i;
        }
    }

    @Override
    public Object open(String fmtopts, MPropertyContainer pc) throws MolExportException {
        Object h = super.open(fmtopts, pc);
        if (fieldHeader && fields != null && !(fields.size() == 1 && fields.get(0).equals("*"))) {
            StringBuilder sb = new StringBuilder("#SMILES");
            for (String f : fields) {
                sb.append('\t').append(f);
            }
            return sb.append('\n').toString();
        }
        return h;
    }

    @Override
    public boolean isCleanable() {
        return false;
    }

    /**
     * Returns the flavour of the SMILES generator for the options set.
     */
    protected int flavor() {
        int f = SmiFlavor.AtomAtomMap;
        if (!noStereo) {
            f |= SmiFlavor.Stereo | SmiFlavor.AtomicMass;
        } else {
            f |= SmiFlavor.AtomicMass;
        }
        if (unique) {
            f |= SmiFlavor.Canonical;
        }
        if (aromatic) {
            f |= SmiFlavor.UseAromaticSymbols;
        }
        if (cx) {
            f |= SmiFlavor.CxSmiles;
            if (coords) {
                f |= SmiFlavor.CxCoordinates;
            }
        }
        return f;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        if (aromatic) {
            m.aromatize();
        }
        boolean aromBonds = false;
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            if (b.getType() == MolBond.SINGLE_OR_AROMATIC) {
                // a bond left out of a SMILES read as a query is left out again
                b.setType(b.getAtom1().getQPropAsInt("a") == 1 && b.getAtom2().getQPropAsInt("a") == 1
                        ? MolBond.AROMATIC : MolBond.SINGLE);
            }
            if (m.getBond(i).getType() == MolBond.AROMATIC) {
                aromBonds = true;
            }
        }
        int f = flavor();
        if (aromBonds) {
            f |= SmiFlavor.UseAromaticSymbols;
        }
        String s;
        try {
            s = create(m, f);
        } catch (CDKException | RuntimeException e) {
            throw new MolExportException("Cannot write SMILES: " + e.getMessage(), e);
        }
        StringBuilder sb = new StringBuilder(s);
        if (fields != null) {
            List<String> keys = fields;
            if (fields.size() == 1 && fields.get(0).equals("*")) {
                keys = new ArrayList<String>();
                for (String k : m.properties().getKeys()) {
                    keys.add(k);
                }
            }
            for (String k : keys) {
                String v = MPropHandler.convertToString(m.properties(), k);
                sb.append('\t').append(v == null ? "" : v.replace('\n', ' '));
            }
        }
        return sb.append('\n').toString();
    }

    /**
     * Returns the SMILES of a molecule (one line, without the line end) with
     * the options this module was opened with.
     *
     * @throws MolExportException if the molecule cannot be written
     */
    public String toSMILES(Molecule mol) throws MolExportException {
        String s = (String) convert(mol);
        return s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Returns the SMILES of a molecule or reaction.
     */
    protected String create(Molecule m, int flavor) throws CDKException {
        SmilesGenerator g = new SmilesGenerator(flavor);
        RxnMolecule r = RxnMolecule.getReaction(m);
        if (r != null && r.isReaction()) {
            IReaction rx = new Reaction();
            for (int i = 0; i < r.getReactantCount(); i++) {
                rx.addReactant(kekulized(r.getReactant(i)));
            }
            for (int i = 0; i < r.getAgentCount(); i++) {
                rx.addAgent(kekulized(r.getAgent(i)));
            }
            for (int i = 0; i < r.getProductCount(); i++) {
                rx.addProduct(kekulized(r.getProduct(i)));
            }
            return g.create(rx);
        }
        return g.create(kekulized(m));
    }

    /**
     * Converts the molecule for the generator: aromatic bonds keep their aromatic flag and get
     * the orders of a Kekulé form, which canonical numbering needs.
     */
    private static IAtomContainer kekulized(Molecule m) {
        IAtomContainer ac = CDKConverter.toCDK(m);
        try {
            Kekulization.kekulize(ac);
        } catch (CDKException e) {
            // no Kekulé form: aromatic bonds stay without order
        }
        return ac;
    }
}
