package beldetia.sss.screen;

import beldetia.descriptors.ReactionFingerprint;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.MolHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smarts.SmartsPattern;

/**
 * The screening fingerprint of structure tables: a hashed path fingerprint (every linear path of
 * atoms up to a number of bonds, and with rings and branches if asked, sets a number of bits)
 * followed by the structural keys (one bit for each key structure that the molecule contains).
 * A substructure sets no bit that its superstructure does not set, so a target can only match a
 * query whose bits it all has.
 * <p>
 * The structural keys are SMARTS strings, one a line (see {@link StrucFPConfig}).
 */
public class CombinedFingerprint {

    private final int strucFPInts;
    private final int cfpInts;
    private final int numberOfEdges;
    private final int numberOfOnes;
    private final boolean reactionFP;
    private final Standardizer standardizer;
    private final String[] keys;
    private final SmartsPattern[] keyPatterns;
    private boolean queryIsKey = false;
    private boolean ringInfoIncomplete = false;
    private boolean reactionMappingIncomplete = false;

    /**
     * @param strucFPInts   the number of ints of the structural keys
     * @param structuralKeys the structural keys, one SMARTS a line, or null
     * @param standardizer  the standardizer of the key structures, or null
     * @param cfpInts       the number of ints of the hashed fingerprint
     * @param numberOfEdges the maximum number of bonds of a path
     * @param numberOfOnes  the number of bits a path sets
     * @throws IOException if a structural key cannot be read
     */
    public CombinedFingerprint(int strucFPInts, String structuralKeys, Standardizer standardizer,
                               int cfpInts, int numberOfEdges, int numberOfOnes) throws IOException {
        this(strucFPInts, structuralKeys, standardizer, cfpInts, numberOfEdges, numberOfOnes, false);
    }

    /**
     * @param reactionFP whether reactions get the reaction fingerprint in the hashed part
     * @see #CombinedFingerprint(int, String, Standardizer, int, int, int)
     */
    public CombinedFingerprint(int strucFPInts, String structuralKeys, Standardizer standardizer,
                               int cfpInts, int numberOfEdges, int numberOfOnes,
                               boolean reactionFP) throws IOException {
        this.strucFPInts = strucFPInts;
        this.cfpInts = cfpInts;
        this.numberOfEdges = numberOfEdges;
        this.numberOfOnes = numberOfOnes;
        this.reactionFP = reactionFP;
        this.standardizer = standardizer;
        this.keys = StrucFPConfig.parseConfig(structuralKeys);
        if (keys.length > strucFPInts * 32) {
            throw new IOException("Too many structural keys (" + keys.length + ") for " + strucFPInts
                    + " fingerprint columns.");
        }
        keyPatterns = new SmartsPattern[keys.length];
        for (int i = 0; i < keys.length; i++) {
            try {
                // the molecules are aromatized already, and their rings are marked before matching
                keyPatterns[i] = SmartsPattern.create(keys[i]).setPrepare(false);
            } catch (IllegalArgumentException e) {
                throw new IOException("Invalid structural key " + keys[i] + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the fingerprints of a molecule: [0] without and [1] with the ring bits.
     *
     * @param mol                   the molecule
     * @param queryStructure        the original query as text, or null
     * @param queryMode             whether the molecule is a query (its query features set no
     *                              bit)
     * @param checkForStructuralKey whether to check if the query is one of the keys
     *                              ({@link #queryIsKey()})
     * @param withRings             whether ring bits are calculated
     * @param withBranchCalculation whether branch bits are calculated
     */
    public int[][] getCombinedFingerprints(Molecule mol, String queryStructure, boolean queryMode,
                                           boolean checkForStructuralKey, boolean withRings,
                                           boolean withBranchCalculation) {
        ringInfoIncomplete = false;
        reactionMappingIncomplete = false;
        queryIsKey = false;
        int n = cfpInts + strucFPInts;
        int[] noRing = new int[n];
        int[] ring = new int[n];
        if (reactionFP && mol instanceof RxnMolecule && ((RxnMolecule) mol).isReaction()) {
            int[] rfp = ReactionFingerprint.generateBits((RxnMolecule) mol, cfpInts, numberOfOnes, numberOfEdges);
            System.arraycopy(rfp, 0, noRing, 0, cfpInts);
            System.arraycopy(rfp, 0, ring, 0, cfpInts);
            reactionMappingIncomplete = ReactionFingerprint.isMappingIncomplete((RxnMolecule) mol);
            ringInfoIncomplete = true; // the reaction fingerprint has no ring bits
        } else {
            addPaths(mol, noRing, cfpInts, numberOfOnes, numberOfEdges, queryMode);
            if (withBranchCalculation) {
                addBranches(mol, noRing, cfpInts, numberOfOnes, queryMode);
            }
            System.arraycopy(noRing, 0, ring, 0, cfpInts);
            if (withRings) {
                ringInfoIncomplete = !addRings(mol, ring, cfpInts, numberOfOnes, queryMode);
            }
        }
        if (keys.length > 0) {
            setKeyBits(mol, queryMode, checkForStructuralKey, noRing);
            System.arraycopy(noRing, cfpInts, ring, cfpInts, strucFPInts);
        }
        return new int[][]{noRing, ring};
    }

    /**
     * Returns the fingerprint (with ring bits) of the molecule of a handler.
     */
    public int[] getCombinedFingerprint(MolHandler mh, String queryStructure, boolean queryMode,
                                        boolean checkForStructuralKey) {
        return getCombinedFingerprints(mh.getMolecule(), queryStructure, queryMode,
                checkForStructuralKey, true, true)[1];
    }

    /**
     * Returns fingerprints with every bit set, which every query passes.
     */
    public int[][] getBlackFingerprints() {
        int[] fp = new int[cfpInts + strucFPInts];
        Arrays.fill(fp, 0xffffffff);
        return new int[][]{fp, fp.clone()};
    }

    /**
     * Tells whether the last query was one of the structural keys, so that the key bit alone
     * decides the match.
     */
    public boolean queryIsKey() {
        return queryIsKey;
    }

    /**
     * Tells whether the ring bits of the last fingerprint are incomplete (query features in
     * rings), so the fingerprint without ring bits should be used.
     */
    public boolean isRingInfoIncomplete() {
        return ringInfoIncomplete;
    }

    /**
     * Tells whether the last reaction had unmapped atoms.
     */
    public boolean isReactionMappingIncomplete() {
        return reactionMappingIncomplete;
    }

    private void setKeyBits(Molecule mol, boolean queryMode, boolean checkForStructuralKey, int[] fp) {
        Molecule m = mol;
        if (standardizer != null && !queryMode) {
            m = mol.cloneMolecule();
            try {
                standardizer.standardize(m);
            } catch (SearchException e) {
                m = mol;
            }
        }
        boolean query = queryMode && hasQueryFeatures(m);
        IAtomContainer ac = CDKConverter.toCDK(m, false);
        Cycles.markRingAtomsAndBonds(ac);
        for (int i = 0; i < keyPatterns.length; i++) {
            if (query) {
                continue;
            }
            if (keyPatterns[i].matches(ac)) {
                fp[cfpInts + i / 32] |= 1 << (i % 32);
                if (checkForStructuralKey && queryMode && !queryIsKey) {
                    int[] hit = keyPatterns[i].match(ac);
                    int keyBonds = keyPatterns[i].matchAll(ac).limit(1).toAtomBondMap().iterator().next().size()
                            - hit.length;
                    queryIsKey = hit.length == MolSearch.heavyAtomCount(m) && keyBonds == MolSearch.heavyBondCount(m);
                }
            }
        }
    }

    private static boolean hasQueryFeatures(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).isQuery()) {
                return true;
            }
        }
        for (int j = 0; j < m.getBondCount(); j++) {
            if (m.getBond(j).isQuery()) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ hashed fingerprint

    /**
     * Returns the hashed path fingerprint of a molecule.
     *
     * @param mol            the molecule
     * @param intCount       the length in ints
     * @param bitsPerPattern the number of bits a path sets
     * @param maxBonds       the maximum number of bonds of a path
     * @return the fingerprint
     */
    public static int[] getHashedFingerprint(Molecule mol, int intCount, int bitsPerPattern, int maxBonds) {
        int[] fp = new int[intCount];
        addPaths(mol, fp, intCount, bitsPerPattern, maxBonds, false);
        return fp;
    }

    /**
     * Atom label of a path, or null for an atom that cannot be in a path (query atoms in query
     * mode, hydrogens, and in query mode an element without an aromatic bond, such as SMARTS
     * "[#6]", which matches aromatic atoms as well).
     */
    private static String atomLabel(MolAtom a, boolean queryMode) {
        int z = a.getAtno();
        if (z == 1) {
            return null;
        }
        if (queryMode && a.isQuery()) {
            // an element whose only query feature is its aromaticity (SMARTS "c", "C")
            int arom = a.getQPropAsInt("a");
            if (z < MolAtom.LIST && a.getQuerystr() == null && arom >= 0 && a.getQPropNames().size() == 1) {
                return arom > 0 ? a.getSymbol().toLowerCase() : a.getSymbol();
            }
            return null;
        }
        if (z >= MolAtom.LIST) {
            return a.isPseudo() && a.getAliasstr() != null ? "*" + a.getAliasstr() : "*" + z;
        }
        return a.hasAromaticBond() ? a.getSymbol().toLowerCase() : queryMode ? null : a.getSymbol();
    }

    private static char bondLabel(MolBond b, boolean queryMode) {
        if (queryMode && b.isQuery()) {
            return 0;
        }
        switch (b.getType()) {
            case MolBond.SINGLE:
                return '-';
            case MolBond.DOUBLE:
                return '=';
            case MolBond.TRIPLE:
                return '#';
            case MolBond.AROMATIC:
                return ':';
            case MolBond.COORDINATE:
                return '>';
            default:
                return queryMode ? 0 : '~';
        }
    }

    private static void addPaths(Molecule mol, int[] fp, int intCount, int bits, int maxBonds,
                                 boolean queryMode) {
        if (intCount <= 0) {
            return;
        }
        int n = mol.getAtomCount();
        String[] labels = new String[n];
        for (int i = 0; i < n; i++) {
            labels[i] = atomLabel(mol.getAtom(i), queryMode);
        }
        boolean[] visited = new boolean[n];
        List<String> path = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            if (labels[i] != null) {
                path.add(labels[i]);
                visited[i] = true;
                walk(mol, i, labels, visited, path, fp, intCount, bits, maxBonds, queryMode);
                visited[i] = false;
                path.remove(path.size() - 1);
            }
        }
    }

    private static void walk(Molecule mol, int i, String[] labels, boolean[] visited,
                             List<String> path, int[] fp, int intCount, int bits, int maxBonds,
                             boolean queryMode) {
        setBits(fp, intCount, bits, canonical(path));
        if ((path.size() - 1) / 2 >= maxBonds) {
            return;
        }
        MolAtom a = mol.getAtom(i);
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            int o = mol.indexOf(b.getOtherAtom(a));
            if (visited[o] || labels[o] == null) {
                continue;
            }
            char bl = bondLabel(b, queryMode);
            if (bl == 0) {
                continue;
            }
            path.add(String.valueOf(bl));
            path.add(labels[o]);
            visited[o] = true;
            walk(mol, o, labels, visited, path, fp, intCount, bits, maxBonds, queryMode);
            visited[o] = false;
            path.remove(path.size() - 1);
            path.remove(path.size() - 1);
        }
    }

    /**
     * The path read in the direction that gives the smaller text.
     */
    private static String canonical(List<String> path) {
        StringBuilder f = new StringBuilder();
        StringBuilder r = new StringBuilder();
        int n = path.size();
        for (int k = 0; k < n; k++) {
            f.append(path.get(k)).append('|');
            r.append(path.get(n - 1 - k)).append('|');
        }
        String a = f.toString();
        String b = r.toString();
        return a.compareTo(b) <= 0 ? a : b;
    }

    /**
     * Sets the bits of a pattern: a number of bit positions derived from its hash.
     */
    static void setBits(int[] fp, int intCount, int bits, String pattern) {
        long h = pattern.hashCode() * 0x9E3779B97F4A7C15L + 0x632BE59BD9B4E019L;
        int size = intCount * 32;
        for (int k = 0; k < bits; k++) {
            h ^= h >>> 33;
            h *= 0xff51afd7ed558ccdL;
            h ^= h >>> 33;
            h *= 0xc4ceb9fe1a85ec53L;
            h ^= h >>> 33;
            int bit = (int) ((h & 0x7fffffffffffffffL) % size);
            fp[bit >> 5] |= 1 << (bit & 31);
        }
    }

    /**
     * Adds a bit pattern for each atom with its neighbours (branch points of three or more).
     */
    private static void addBranches(Molecule mol, int[] fp, int intCount, int bits, boolean queryMode) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            String l = atomLabel(a, queryMode);
            if (l == null) {
                continue;
            }
            List<String> nb = new ArrayList<String>();
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                String ol = atomLabel(b.getOtherAtom(a), queryMode);
                char bl = bondLabel(b, queryMode);
                if (ol != null && bl != 0) {
                    nb.add(bl + ol);
                }
            }
            if (nb.size() < 3) {
                continue;
            }
            java.util.Collections.sort(nb);
            // every set of three neighbours is part of the branch, so a query branch of three
            // is found in a target branch of four
            for (int x = 0; x < nb.size(); x++) {
                for (int y = x + 1; y < nb.size(); y++) {
                    for (int z = y + 1; z < nb.size(); z++) {
                        setBits(fp, intCount, bits, "B" + l + "(" + nb.get(x) + nb.get(y) + nb.get(z));
                    }
                }
            }
        }
    }

    /**
     * Adds a bit pattern for each ring atom and ring bond with its atoms (a cycle of the query
     * is a cycle of every target that contains it).
     *
     * @return false if a ring has query features and is left out
     */
    private static boolean addRings(Molecule mol, int[] fp, int intCount, int bits, boolean queryMode) {
        boolean complete = true;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.isRingAtom(i)) {
                String l = atomLabel(mol.getAtom(i), queryMode);
                if (l == null) {
                    complete = false;
                } else {
                    setBits(fp, intCount, bits, "Ra" + l);
                }
            }
        }
        for (int j = 0; j < mol.getBondCount(); j++) {
            if (!mol.isRingBond(j)) {
                continue;
            }
            MolBond b = mol.getBond(j);
            String l1 = atomLabel(b.getAtom1(), queryMode);
            String l2 = atomLabel(b.getAtom2(), queryMode);
            char bl = bondLabel(b, queryMode);
            if (l1 == null || l2 == null || bl == 0) {
                complete = false;
                continue;
            }
            setBits(fp, intCount, bits, "Rb" + (l1.compareTo(l2) <= 0 ? l1 + bl + l2 : l2 + bl + l1));
        }
        return complete;
    }
}
