package beldetia.descriptors;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The 2D pharmacophore fingerprint: each pair of pharmacophore features (hydrogen bond acceptor
 * and donor, aromatic, hydrophobic, positive and negative) at a topological distance sets one
 * bit.
 * <p>
 * Features: acceptors are oxygens and nitrogens without a positive charge that have a lone pair
 * (not amide or aromatic NH nitrogens); donors are nitrogens and oxygens with hydrogens;
 * aromatic atoms are in aromatic rings; hydrophobic atoms are carbons without heteroatom
 * neighbours and chlorine, bromine and iodine; positive and negative atoms carry charge.
 */
public class PharmacophoreFingerprint extends MolecularDescriptor {

    /** Feature indices. */
    static final int ACCEPTOR = 0;
    static final int DONOR = 1;
    static final int AROMATIC = 2;
    static final int HYDROPHOBIC = 3;
    static final int POSITIVE = 4;
    static final int NEGATIVE = 5;
    private static final int FEATURES = 6;
    private static final Color[] FEATURE_COLORS = {
        Color.RED, Color.BLUE, Color.ORANGE, Color.GREEN, Color.MAGENTA, Color.CYAN
    };

    private PFParameters params;

    public PharmacophoreFingerprint() {
        this(new PFParameters());
    }

    public PharmacophoreFingerprint(PFParameters params) {
        this.params = params;
    }

    @Override
    public void setParameters(String settings) {
        params = new PFParameters(settings);
    }

    /**
     * Returns the features of each atom as bit sets (bit k for feature k).
     */
    static int[] features(Molecule mol) {
        int n = mol.getAtomCount();
        int[] f = new int[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            int z = a.getAtno();
            int h = a.getImplicitHcount() + a.getExplicitHcount();
            boolean arom = a.hasAromaticBond();
            if (a.getCharge() > 0) {
                f[i] |= 1 << POSITIVE;
            } else if (a.getCharge() < 0) {
                f[i] |= 1 << NEGATIVE;
            }
            if ((z == 7 || z == 8) && h > 0) {
                f[i] |= 1 << DONOR;
            }
            if (z == 8 && a.getCharge() <= 0) {
                f[i] |= 1 << ACCEPTOR;
            } else if (z == 7 && a.getCharge() <= 0 && h == 0 && !isAmideN(a)) {
                f[i] |= 1 << ACCEPTOR;
            }
            if (arom) {
                f[i] |= 1 << AROMATIC;
            }
            if ((z == 6 && !hasHeteroNeighbour(a)) || z == 17 || z == 35 || z == 53) {
                f[i] |= 1 << HYDROPHOBIC;
            }
        }
        return f;
    }

    private static boolean isAmideN(MolAtom n) {
        for (int k = 0; k < n.getBondCount(); k++) {
            MolAtom c = n.getLigand(k);
            for (int j = 0; j < c.getBondCount(); j++) {
                MolBond b = c.getBond(j);
                MolAtom o = b.getOtherAtom(c);
                if (b.getType() == MolBond.DOUBLE && (o.getAtno() == 8 || o.getAtno() == 16)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasHeteroNeighbour(MolAtom a) {
        for (int k = 0; k < a.getBondCount(); k++) {
            int z = a.getLigand(k).getAtno();
            if (z != 6 && z != 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the topological distances (number of bonds) from an atom, -1 for unreachable.
     */
    private static int[] distances(Molecule mol, int from) {
        int[] d = new int[mol.getAtomCount()];
        Arrays.fill(d, -1);
        d[from] = 0;
        ArrayDeque<Integer> q = new ArrayDeque<Integer>();
        q.add(from);
        while (!q.isEmpty()) {
            int i = q.poll();
            MolAtom a = mol.getAtom(i);
            for (int k = 0; k < a.getBondCount(); k++) {
                int o = mol.indexOf(a.getLigand(k));
                if (d[o] < 0) {
                    d[o] = d[i] + 1;
                    q.add(o);
                }
            }
        }
        return d;
    }

    private static int pairIndex(int a, int b) {
        int x = Math.min(a, b);
        int y = Math.max(a, b);
        return x * FEATURES - x * (x - 1) / 2 + (y - x);
    }

    @Override
    public void generate(Molecule mol) throws MDGeneratorException {
        if (mol == null) {
            throw new MDGeneratorException("No molecule.");
        }
        int bins = params.getDistanceBins();
        int pairs = FEATURES * (FEATURES + 1) / 2;
        bits = new int[(pairs * bins + 31) / 32];
        int[] f = features(mol);
        for (int i = 0; i < f.length; i++) {
            if (f[i] == 0) {
                continue;
            }
            int[] d = distances(mol, i);
            for (int j = i + 1; j < f.length; j++) {
                if (f[j] == 0 || d[j] < 0) {
                    continue;
                }
                int bin = Math.min(d[j], bins) - 1;
                for (int x = 0; x < FEATURES; x++) {
                    for (int y = 0; y < FEATURES; y++) {
                        if ((f[i] >> x & 1) != 0 && (f[j] >> y & 1) != 0) {
                            int bit = pairIndex(x, y) * bins + bin;
                            bits[bit >> 5] |= 1 << (bit & 31);
                        }
                    }
                }
            }
        }
    }

    /**
     * Colors the atoms by their first feature: set k + 1 for feature k, 0 for none.
     */
    @Override
    public int[] getAtomSetIndexes(Molecule mol) {
        int[] f = features(mol);
        int[] sets = new int[f.length];
        for (int i = 0; i < f.length; i++) {
            sets[i] = f[i] == 0 ? 0 : Integer.numberOfTrailingZeros(f[i]) + 1;
        }
        return sets;
    }

    @Override
    public Color[] getAtomSetColors() {
        Color[] c = new Color[64];
        for (int k = 0; k < FEATURE_COLORS.length; k++) {
            c[k + 1] = FEATURE_COLORS[k];
        }
        return c;
    }
}
