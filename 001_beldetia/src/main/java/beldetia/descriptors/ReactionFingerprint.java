package beldetia.descriptors;

import beldetia.sss.screen.CombinedFingerprint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * The reaction fingerprint. Its first quarter is the hashed path fingerprint of the reactants,
 * the second quarter that of the products, and the second half marks the change: the paths of
 * the products that the reactants lack and those of the reactants that the products lack.
 */
public class ReactionFingerprint extends MolecularDescriptor {

    private RFParameters params;

    public ReactionFingerprint() {
        this.params = new RFParameters();
    }

    @Override
    public void setParameters(String settings) {
        params = new RFParameters(settings);
    }

    public void setParameters(RFParameters params) {
        this.params = params;
    }

    public RFParameters getParameters() {
        return params;
    }

    @Override
    public String getName() {
        return "Reaction Fingerprint";
    }

    @Override
    public void generate(Molecule mol) throws MDGeneratorException {
        if (mol == null) {
            throw new MDGeneratorException("No reaction.");
        }
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn == null) {
            throw new MDGeneratorException("Not a reaction.");
        }
        bits = generateBits(rxn, (params.getLength() + 31) / 32, params.getBitCount(), params.getBondCount());
    }

    /**
     * Returns the reaction fingerprint of a reaction.
     *
     * @param rxn   the reaction
     * @param ints  the length in ints (a multiple of 4)
     * @param ones  the number of bits a path sets
     * @param edges the maximum number of bonds of a path
     */
    public static int[] generateBits(RxnMolecule rxn, int ints, int ones, int edges) {
        int q = ints / 4;
        int[] r = side(rxn.getReactants(), q, ones, edges);
        int[] p = side(rxn.getProducts(), q, ones, edges);
        int[] fp = new int[ints];
        System.arraycopy(r, 0, fp, 0, q);
        System.arraycopy(p, 0, fp, q, q);
        int[] rh = side(rxn.getReactants(), ints - 2 * q, ones, edges);
        int[] ph = side(rxn.getProducts(), ints - 2 * q, ones, edges);
        for (int i = 0; i < rh.length; i++) {
            fp[2 * q + i] = rh[i] ^ ph[i];
        }
        return fp;
    }

    private static int[] side(Molecule[] mols, int ints, int ones, int edges) {
        int[] fp = new int[ints];
        for (Molecule m : mols) {
            int[] f = CombinedFingerprint.getHashedFingerprint(m, ints, ones, edges);
            for (int i = 0; i < ints; i++) {
                fp[i] |= f[i];
            }
        }
        return fp;
    }

    /**
     * Tells whether a heavy atom of the reaction has no atom map.
     */
    public static boolean isMappingIncomplete(RxnMolecule rxn) {
        for (int i = 0; i < rxn.getAtomCount(); i++) {
            MolAtom a = rxn.getAtom(i);
            if (a.getAtno() != 1 && a.getAtomMap() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the structural part of a reaction fingerprint of <code>cfpCount</code> ints: the
     * path fingerprints of the reactants and of the products (the first two quarters) combined,
     * in the quarter length of the query fingerprints screened against it.
     */
    public static int[] getChemicalHashedFingerprint(int[] fp, int cfpCount) {
        int[] r = new int[cfpCount / 4];
        for (int i = 0; i < r.length; i++) {
            r[i] = fp[i] | fp[r.length + i];
        }
        return r;
    }
}
