/*
 * Decides whether two molecules are the same structure, with options that each loosen the
 * comparison. Options are set through the constructor or chained setters and must be set before eq
 * is called. eq compares directly, then for each enabled option, in a fixed order, rewrites both
 * molecules and compares again, returning true at the first match; each rewrite carries into later
 * stages. Each comparison checks hydrogen-free formulas, then canonical SMILES, then InChI. The
 * last pair compared and its result are kept in instance fields.
 */
package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class MoleculeComparator
{
    private boolean ignoreDuplicateFragments;
    private boolean ignoreSmallFragments;
    private boolean printDifferences;
    private boolean printAgreements;
    private boolean ignoreCisTrans;
    private boolean ignoreRelativeStereoDifferences;
    private boolean ignoreStereo;
    private boolean neutralizeIons;
    private boolean ignoreProtons;
    private boolean anomerize;
    private boolean ignoreBondType;

    public MoleculeComparator()
    {
    }

    /**
     * ignoreSmallFragments, ignoreProtons, anomerize and ignoreBondType stay false here; they can
     * only be turned on through their setters.
     */
    public MoleculeComparator(boolean printDifferences, boolean ignoreCisTrans,
                              boolean ignoreRelativeStereoDifferences,
                              boolean ignoreStereo,
                              boolean ignoreDuplicateFragments,
			      boolean neutralizeIons)
    {
        this.printDifferences = printDifferences;
        this.ignoreCisTrans = ignoreCisTrans;
        this.ignoreRelativeStereoDifferences = ignoreRelativeStereoDifferences;
        this.ignoreStereo = ignoreStereo;
        this.ignoreDuplicateFragments = ignoreDuplicateFragments;
        this.neutralizeIons = neutralizeIons;
    }

    public MoleculeComparator ignoreDuplicateFragments()
    {
        ignoreDuplicateFragments = true;
        return this;
    }

    public MoleculeComparator ignoreSmallFragments()
    {
        ignoreSmallFragments = true;
        return this;
    }

    public MoleculeComparator printDifferences()
    {
        printDifferences = true;
        return this;
    }

    public MoleculeComparator ignoreCisTrans()
    {
        ignoreCisTrans = true;
        return this;
    }

    public MoleculeComparator ignoreRelativeStereoDifferences()
    {
        ignoreRelativeStereoDifferences = true;
        return this;
    }

    public MoleculeComparator ignoreStereo()
    {
        ignoreStereo = true;
        return this;
    }

    public MoleculeComparator neutralizeIons()
    {
        neutralizeIons = true;
        return this;
    }

    public MoleculeComparator ignoreProtons()
    {
        ignoreProtons = true;
        return this;
    }

    public MoleculeComparator anomerize()
    {
        anomerize = true;
        return this;
    }

    public MoleculeComparator ignoreBondType()
    {
        ignoreBondType = true;
        return this;
    }

    /**
     * Uses a fresh instance with every option off, so it shares no cached result with any other
     * comparator.
     */
    public static boolean equal(Molecule m1, Molecule m2)
    {
        return new MoleculeComparator().eq(m1, m2);
    }
    
    /**
     * Both null gives true, one null gives false. Example with ignoreDuplicateFragments: m1
     * "CCO.CCO" and m2 "CCO" fail the direct check, then the first pass reduces m1 to "CCO" and
     * the next comparison matches.
     */
    public boolean eq(Molecule m1, Molecule m2)
    {
        if (m1 == null || m2 == null) return m1 == m2;

        if (cachedEq(m1, m2)) {
            return true;
        }

        // Single-atom fragments are kept on this first pass and removed only on the next, so the
        // stricter form is tried first.
        if (ignoreDuplicateFragments) {
            m1 = removeDuplicateFragments(m1, false); // Keep single atoms
            m2 = removeDuplicateFragments(m2, false);
            if (cachedEq(m1, m2)) {
                return true;
            }
        }

        if (ignoreDuplicateFragments) {
            m1 = removeDuplicateFragments(m1, true); // Delete single atoms too
            m2 = removeDuplicateFragments(m2, true);
            if (cachedEq(m1, m2)) {
                return true;
            }
        }

        if (ignoreSmallFragments) {
            m1 = removeSmallFragments(m1);
            m2 = removeSmallFragments(m2);
            if (cachedEq(m1, m2)) {
                return true;
            }
        }

        if (neutralizeIons) {
            m1 = neutralizeIons(m1);
            m2 = neutralizeIons(m2);
            if (cachedEq(m1, m2)) {
		return true;
	    }
        }

        // Neutralizing can make fragments that differed only by charge equal, so duplicates are
        // removed once more.
        if (ignoreDuplicateFragments && neutralizeIons) {
            m1 = removeDuplicateFragments(m1, true);
            m2 = removeDuplicateFragments(m2, true);
            if (cachedEq(m1, m2)) {
		return true;
	    }
        }

        // Only m2 is rewritten; m1 stays as the earlier stages left it.
        if (anomerize) {
            m2 = anomerize(m2);
            if (cachedEq(m1, m2)) {
		return true;
	    }
        }

        if (ignoreBondType) {
            m1 = changeBondsToSingle(m1);
            m2 = changeBondsToSingle(m2);
            if (cachedEq(m1, m2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A hit needs the same two objects and the same getGrinvCC values as the previous call. Stages
     * that change nothing return the same object, so eq re-asks cachedEq without a new comparison.
     */
    Molecule prevM1, prevM2;
    long prevGrinv1, prevGrinv2;
    boolean prevRes;
    boolean cachedEq(Molecule m1, Molecule m2)
    {
        if (m1 == prevM1 && m2 == prevM2
            && m1.getGrinvCC() == prevGrinv1 && m2.getGrinvCC() == prevGrinv2) {
            return prevRes;
        }
        prevRes = eqImplementation(m1, m2);
        prevM1 = m1;
        prevM2 = m2;
        prevGrinv1 = m1.getGrinvCC();
        prevGrinv2 = m2.getGrinvCC();
        return prevRes;
    }

    /**
     * The formula check is a cheap filter; eqSmiles runs before eqInChI and may change m1 and m2
     * in place.
     */
    private boolean eqImplementation(Molecule m1, Molecule m2)
    {
        String formula1 = getFormula(m1);
        String formula2 = getFormula(m2);
        if (!formula1.equals(formula2)) {
            if (printDifferences) {
                System.out.println(formula1 + " != " + formula2);
            }
            return false;
        }

        return eqSmiles(m1, m2) || eqInChI(m1, m2);
    }

    /**
     * Removes the first standalone H and the digits after it, skipping H followed by a lowercase
     * letter. Example: "C6H12O6" gives "C6O6"; "HgCl2" has no standalone H and is returned
     * unchanged.
     */
    private String getFormula(Molecule m)
    {
        String formula = m.getFormula();
        int H = formula.indexOf('H');
        while (H != -1 && H + 1 < formula.length()
               && Character.isLowerCase(formula.charAt(H + 1))) {
            H = formula.indexOf('H', H + 1);
        }
        if (H == -1) return formula;
        int len = formula.length();
        int afterH;
        for (afterH = H + 1; afterH < len; afterH++) {
            if (!Character.isDigit(formula.charAt(afterH))) {
                break;
            }
        }
        return formula.substring(0, H) + formula.substring(afterH);
    }

    public boolean eqInChI(Molecule m1, Molecule m2)
    {
        // Both null gives true, one null gives false.
        if (m1 == null || m2 == null) return m1 == m2;

        if (m1.isQuery() != m2.isQuery()) {
            if (printDifferences) {
                System.out.println("isQuery: " + m1.isQuery() + " != "
                                   + m2.isQuery());
            }
            return false;
        }

        // The absolute stereo flag must agree unless stereo, or relative stereo differences, are
        // ignored.
        if (!ignoreStereo && !ignoreRelativeStereoDifferences
            && m1.isAbsStereo() != m2.isAbsStereo()) {
            if (printDifferences) {
                System.out.println("Abs stereo: " + m1.isAbsStereo() + " != "
                                   + m2.isAbsStereo());
            }
            return false;
        }
        
        String inchi1, inchi2;
        try {
            inchi1 = m1.exportToFormat("inchi:AuxNone,Woff");
            inchi2 = m2.exportToFormat("inchi:AuxNone,Woff");
        } catch (MolExportException ex) {
            // A failed export counts as not equal.
            return false;
        }

        // ignoreStereo takes precedence, since its layer list already includes "b".
        if (ignoreStereo) {
            inchi1 = removeInchiParts(inchi1, "btms");
            inchi2 = removeInchiParts(inchi2, "btms");
        } else if (ignoreCisTrans) {
            inchi1 = removeInchiParts(inchi1, "b");
            inchi2 = removeInchiParts(inchi2, "b");
        }

        if (ignoreProtons) {
            inchi1 = removeInchiParts(inchi1, "p");
            inchi2 = removeInchiParts(inchi2, "p");
        }

        if (inchi1.equals(inchi2)) {
            if (printAgreements) {
                System.out.println("Agreement on " + inchi1);
            }
            return true;
        }

        if (printDifferences) {
            System.out.println("   " + inchi1 + "\n!= " + inchi2);
        }

        return false;
    }

    /**
     * For each letter, removes the first "/" plus that letter and everything up to the next "/" or
     * the end. Example with parts "tm": "X/c1-2/t1-/m0" becomes "X/c1-2/m0", then "X/c1-2".
     */
    private static String removeInchiParts(String inchi, String parts)
    {
        for (int i = 0; i < parts.length(); i++) {
            char part = parts.charAt(i);
            int start = inchi.indexOf("/" + part);
            if (start == -1) continue;
            int end = inchi.indexOf("/", start + 2);
            if (end == -1) {
                end = inchi.length();
            }
            inchi = inchi.substring(0, start) + inchi.substring(end);
        }
        return inchi;
    }
    
    /**
     * With ignoreCisTrans or ignoreRelativeStereoDifferences set, the caller's molecules are
     * changed in place. A query molecule is compared with a non-query one as unequal, and any
     * exception while writing the strings counts as not equal.
     */
    boolean eqSmiles(Molecule m1, Molecule m2)
    {
        if (m1 == null || m2 == null) return m1 == m2;

        if (ignoreCisTrans) {
            removeCisTransInfo(m1);
            removeCisTransInfo(m2);
        }

        // Clearing both flags keeps a differing flag alone from splitting the strings.
        if (ignoreRelativeStereoDifferences
            && m1.isAbsStereo() != m2.isAbsStereo()) {
            m1.setAbsStereo(false);
            m2.setAbsStereo(false);
        }

        String s1, s2;
        try {
            if (m1.isQuery()) {
                if (!m2.isQuery()) {
                    return false;
                }
                // Query SMARTS
                s1 = m1.toFormat("cxsmarts:u");
                s2 = m2.toFormat("cxsmarts:u");
            } else {
                if (m2.isQuery()) {
                    return false;
                }
                // The options are fixed; only the suffix depends on ignoreStereo, and both
                // molecules get the same format.
                String format = "cxsmiles:ufRL-l";
                if (ignoreStereo) {
                    format += ",0";
                } else {
                    format += "+e";
                }
                s1 = m1.toFormat(format);
                s2 = m2.toFormat(format);
            }
        } catch (Exception ex) {
            return false;
        }

        if (s1.equals(s2)) return true;

        if (printDifferences) {
            System.out.println("   " + s1 + "\n!= " + s2);
        }
        return false;
    }

    /**
     * Sets the stereo bits of every double bond to CTUNKNOWN, directly on m.
     */
    private static void removeCisTransInfo(Molecule m)
    {
        for (int i = m.getBondCount(); --i >= 0;) {
            MolBond b = m.getBond(i);
            if (b.getType() != MolBond.DOUBLE) continue;
            // Overwrite the stereo flag bits of the double bond
            b.setFlags(MolBond.CTUNKNOWN, MolBond.STEREO2_MASK);
        }
    }

    /**
     * Returns the same object when there is no ion, which lets eq's cache skip the comparison.
     * Only atoms that isIon accepts lose their charge; other charged atoms keep it.
     */
    static Molecule neutralizeIons(Molecule m)
    {
        if (!hasIon(m)) return m;
        m = m.cloneMolecule();
        for (int i = m.getAtomCount(); --i >= 0;) {
            MolAtom a = m.getAtom(i);
            if (isIon(a)) {
                a.setCharge(0);
            }
        }
        return m;
    }

    static boolean hasIon(Molecule m)
    {
        for (int i = m.getAtomCount(); --i >= 0;) {
            MolAtom a = m.getAtom(i);
            if (isIon(a)) return true;
        }
        return false;
    }

    /**
     * A charged atom counts if it is an oxygen with charge -1, or has no bonds, or is bonded only
     * to explicit hydrogens. Example: ammonium with four explicit H has 4 bonds and an explicit H
     * count of 4, so it counts; a charged nitrogen bonded to carbon and oxygen does not.
     */
    static boolean isIon(MolAtom a)
    {
        if (a.getCharge() == 0) return false;
        if (a.getAtno() == 8 && a.getCharge() == -1) return true;
        if (a.getBondCount() == 0) return true;
        if (a.getBondCount() == a.getExplicitHcount()) return true;
        return false;
    }

    /**
     * Keeps the first of each group of fragments that compare equal under the static equal, in
     * fragment order. Returns the original object when there is one fragment or nothing was
     * dropped. Example: "CCO.CCO.[Na].[Na]" gives "CCO.[Na].[Na]" with false and "CCO.[Na]" with
     * true.
     */
    static Molecule removeDuplicateFragments(Molecule original,
                                             boolean removeAlsoMonoAtomic)
    {
        if (original.getFragCount() == 1) return original;
        
        Molecule copy = original.cloneMolecule();
        Molecule[] frags = copy.findFrags(Molecule.class);
        List<Molecule> uniqueFrags = new ArrayList();
        boolean changed = false;
        outer:
        for (Molecule frag : frags) {
            if (frag.getAtomCount() == 1 && !removeAlsoMonoAtomic) {
                uniqueFrags.add(frag); // as it is (single atom)
                continue;
            }
            for (Molecule other : uniqueFrags) {
                if (MoleculeComparator.equal(other, frag)) {
                    changed = true;
                    continue outer;
                }
            }
            uniqueFrags.add(frag);
        }
        if (!changed) return original;

        Molecule res = new Molecule();
        for (Molecule frag : uniqueFrags) {
            res.fuse(frag, false);
        }
        res.setAbsStereo(original.isAbsStereo());
        return res;
    }

    // Drops fragments of at most two heavy atoms that are smaller than half of the biggest one.
    static Molecule removeSmallFragments(Molecule original)
    {
        if (original.getFragCount() == 1) return original;

        // The flag is read before rebuilding, because the fused result starts from a new Molecule.
        boolean isAbsStereo = original.isAbsStereo();
        Molecule copy = original.cloneMolecule();
        Molecule[] frags = copy.findFrags(Molecule.class);

        int biggestAtomCount = 0;
        for (Molecule frag : frags) {
            biggestAtomCount = Math.max(biggestAtomCount,
                                        frag.getAtomCount() - frag.getExplicitHcount());
        }

        Molecule res = new Molecule();
        boolean removed = false;
        for (Molecule frag : frags) {
            int size = frag.getAtomCount() - frag.getExplicitHcount();
            // Sizes count atoms minus explicit hydrogens, and the halving uses integer division.
            // Example: with a biggest size of 10 the limit is 5, so a fragment of size 2 is
            // dropped; with a biggest size of 4 the limit is 2, so size 2 stays.
            if (size <= 2 && size < biggestAtomCount / 2) {
                removed = true;
            } else {
                res.fuse(frag, false);
            }
        }

        if (!removed) return original;

        res.setAbsStereo(isAbsStereo);
        return res;
    }

    /**
     * Asks for a clone before anything is changed, so the molecule passed in is left alone.
     */
    Molecule anomerize(Molecule m)
    {
        return anomerize(m, true);
    }

    /**
     * Looks for a carbon with exactly three bonds and exactly two oxygen neighbours, trying each
     * oxygen in both roles. A carbon with three or more oxygen neighbours ends the whole search,
     * returning m unchanged. Only the first carbon that fits is rewritten.
     */
    private Molecule anomerize(Molecule m, boolean clone)
    {
        for (MolAtom a : m.getAtomArray()) {
            if (a.getAtno() != 6 || a.getBondCount() != 3) continue;
            MolAtom o1 = null, o2 = null;
            for (MolAtom n : a.getLigands()) {
                if (n.getAtno() != 8) continue;
                if (o1 == null) {
                    o1 = n;
                    continue;
                }
                if (o2 == null) {
                    o2 = n;
                    continue;
                }
                // More than two oxygens
                return m;
            }
            if (o2 == null) {
                continue; // Fewer than two oxygens attached
            }
            MolBond b1 = a.getBondTo(o1);
            MolBond b2 = a.getBondTo(o2);
            Molecule res = anomerize(m, b1, b2, o2, clone);
            if (res != null) return res;
            res = anomerize(m, b2, b1, o1, clone);
            if (res != null) return res;
        }
        return m;
    }

    private Molecule anomerize(Molecule m, MolBond b1, MolBond b2,
                               MolAtom o2, boolean clone)
    {
        // Applies when the kept oxygen has a single bond and the other C–O bond is in a ring. It
        // removes that ring bond and makes the kept C–O bond double, giving an open-chain C=O.
        // With clone set, it reruns the search on a clone with clone false, so the change lands on
        // the copy.
        if (o2.getBondCount() == 1 && m.isRingBond(m.indexOf(b1))) {
            if (clone) {
                return anomerize(m.cloneMolecule(), false);
            }
            m.removeBond(b1);
            b2.setType(MolBond.DOUBLE);
            return m;
        }
        // null tells the caller to try the oxygens the other way round.
        return null;
    }

    public static void main(String[] args)
        throws MolFormatException
    {
        // The two SMILES are compared with stereo ignored; differences are printed before the
        // result.
        String s1 = "CO[C@H]1[C@H](O)CC(=O)O[C@H](C)C\\C=C\\C=C\\[C@H](OC2CCC(N(C)C)C(C)O2)[C@H](C)C[C@H](CC=O)[C@@H]1OC1OC(C)C(OC2OC(C)C(O)C(C)(O)C2)C(N(C)C)C1O";
        String s2 = "CO[C@H]1[C@H](O)CC(=O)O[C@H](C)C\\C=C\\C=C\\[C@H](O[C@H]2CC[C@H](N(C)C)C(C)O2)[C@H](C)C[C@H](CC=O)[C@@H]1O[C@@H]1O[C@H](C)[C@@H](O[C@@H]2O[C@H](C)[C@H](O)C(C)(O)C2)C(N(C)C)C1C";
        
        Molecule m1 = MolImporter.importMol(s1);
        Molecule m2 = MolImporter.importMol(s2);
        MoleculeComparator comparator = new MoleculeComparator();
        comparator.ignoreStereo();
        comparator.printDifferences();
        System.out.println(comparator.eq(m1, m2));
        
    }

    /**
     * Always clones, even when all bonds are already single, so each call returns a new object and
     * the cache is not hit.
     */
    private Molecule changeBondsToSingle(Molecule m) 
    {
        Molecule res = m.cloneMolecule();
        for(MolBond b : res.getBondArray()) {
            b.setType(MolBond.SINGLE);
        }
        return res;
    }
}
