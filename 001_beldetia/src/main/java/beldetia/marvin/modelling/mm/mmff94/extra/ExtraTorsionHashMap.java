/*
 * Computes torsion parameters for a four-atom dihedral i-j-k-l from element constants of the two
 * central atoms and from type properties read through p. getParams fetches the four atom types and
 * builds a TorsionParameters with V1, V2 and V3 at zero. It then walks a decision tree on the
 * central atoms' linearity, aromaticity, pi lone pairs, multiple-bond flag, coordination and
 * valence. Each branch sets at most one of V2 or V3 and returns, so many cases yield an all-zero
 * torsion. xmlImport reads nothing, so every value comes from this computation.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.Tools;
import beldetia.marvin.modelling.mm.mmff94.TorsionParameters;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Provides extra torsional parameters for a molecule.
 * The parameters are calculated from the empirical constants of 
 * the central atoms' elements. If any empirical constant is 
 * missing for a given element the molecule is marked as dummy.
 * 
 * @see FFProviderHM
 * @see FFComponentProvider
 */
public class ExtraTorsionHashMap extends FFProviderHM {

    /**
     * Atom-type property table; every branch test in getParams looks up the types of j and k here.
     */
    private AtomTypeProperties p;

    public ExtraTorsionHashMap(AtomTypeProperties p) {
        this.p = p;
    }

    public void xmlImport(XMLParser xml) {

    }

    public FFComponentProvider getParams(int[] atomIndeces, MMFFMolecule mol) {
        // Types of all four atoms are stored in the result, but only j and k (the central pair)
        // steer the tree below.
        int i = Tools.getAtomType(atomIndeces[0], mol);
        int j = Tools.getAtomType(atomIndeces[1], mol);
        int k = Tools.getAtomType(atomIndeces[2], mol);
        int l = Tools.getAtomType(atomIndeces[3], mol);

        TorsionParameters torp = new TorsionParameters();
        torp.setI(i);
        torp.setJ(j);
        torp.setK(k);
        torp.setL(l);
        torp.setSource("extra torsion");
        torp.setV1(0);
        torp.setV2(0);
        torp.setV3(0);

        double Uj, Uk, Vj, Vk;
        int Zj, Zk; // atomic numbers
        double Wj, Wk;
        double pbo, beta;

        // Element constants are keyed by atomic number, not by atom type, so the central atoms'
        // elements are read from the underlying molecule.
        Zj = mol.getMolecule().getAtom(atomIndeces[1]).getAtno();
        Zk = mol.getMolecule().getAtom(atomIndeces[2]).getAtno();

        // U values feed the V2 formulas and V values feed the V3 formula. An element without
        // constants makes the indexing throw NullPointerException; the molecule is then flagged
        // dummy and the zeroed parameters are returned.
        try {
            Uj = AtomTypeProperties.getEmpTorsPar(Zj)[0];
            Uk = AtomTypeProperties.getEmpTorsPar(Zk)[0];
            Vj = AtomTypeProperties.getEmpTorsPar(Zj)[1];
            Vk = AtomTypeProperties.getEmpTorsPar(Zk)[1];
        }
        catch (NullPointerException e) {// no empirical parameters for this element
            mol.setDummy();
            return torp;
        }

        // Defaults used by the aromatic branch unless overridden. Example: both centres aromatic,
        // no pi lone pairs, valences not a 3/4 pair, Uj = Uk = 2: pbo = 0.5, beta = 6, V2 = 6 *
        // 0.5 * sqrt(4) = 6.
        pbo = 0.3;
        beta = 6.0;

        //j or k is linear
        if ((p.getLin(j) == 1) || (p.getLin(k) == 1)) {
            return torp;
        }

        //j and k are aromatic
        else if (p.getArom(j) == 1 && p.getArom(k) == 1) {
            if (p.getPilp(j) == 0 && p.getPilp(k) == 0) {
                pbo = 0.5;
            }
            // A valence-3 centre paired with a valence-4 centre halves beta, so the same example
            // gives V2 = 3.
            if ((p.getVal(j) == 3 && p.getVal(k) == 4) || (p.getVal(j) == 4 && p.getVal(k) == 3)) {
                beta = 3.0;
            }
            torp.setV2(beta * pbo * Math.sqrt(Uj * Uk));
            return torp;
        }

        //neither j nor k has sp
        else if (p.getMltb(j) != 2 && p.getMltb(k) != 2) {

            //j has sp3 and k has sp2
            if (p.getCrd(j) == 4 && (p.getCrd(k) == 3) && ((p.getVal(k) == 4) || (p.getVal(k) == 34))) {
                return torp;
            }
            if (p.getCrd(j) == 4 && (p.getCrd(k) == 3) && (p.getMltb(k) != 0)) {
                return torp;
            }
            if ((p.getCrd(j) == 4) && (p.getCrd(k) == 2) && ((p.getVal(k) == 3) || (p.getMltb(k) != 0))) {
                return torp;
            }

            //k has sp3 and j has sp2
            if (p.getCrd(k) == 4 && (p.getCrd(j) == 3) && ((p.getVal(j) == 4) || (p.getVal(j) == 34))) {
                return torp;
            }
            if (p.getCrd(k) == 4 && (p.getCrd(j) == 3) && (p.getMltb(j) != 0)) {
                return torp;
            }
            if ((p.getCrd(k) == 4) && (p.getCrd(j) == 2) && ((p.getVal(j) == 3) || (p.getMltb(j) != 0))) {
                return torp;
            }

            //neither j nor k has sp3
            if (!(p.getCrd(j) == 4 || p.getCrd(k) == 4)) {

                // The j-k bond is fetched only here, since its order matters only when neither
                // centre is four-coordinate.
                BondTable btab = mol.getMolecule().getBondTable();
                MolBond bond = mol.getMolecule().getBond(btab.getBondIndex(atomIndeces[1], atomIndeces[2]));

                //jk bond is single bond and j or k have sp2 
                if ((bond.getType() == MolBond.SINGLE) && (((p.getMltb(j) != 0) && (p.getMltb(k) != 0)) || ((p.getMltb(j) != 0) && (p.getPilp(k) != 0)) || ((p.getPilp(j) != 0) && (p.getMltb(k) != 0)))) {

                    //j and k both have pi lone pairs
                    if ((p.getPilp(j) == 1) && (p.getPilp(k) == 1)) {
                        return torp;
                    }

                    //one of j or k has sp2                    
                    if ((p.getPilp(j) != 0) && (p.getMltb(k) != 0)) {
                        beta = 6.0;
                        if (p.getMltb(j) == 1) {
                            pbo = 0.5;
                        } else {
                            if (MolAtom.getRow(Zj) == 2 && MolAtom.getRow(Zk) == 2) {
                                pbo = 0.3;
                            } else {
                                pbo = 0.15;
                            }
                        }
                        torp.setV2(beta * pbo * Math.sqrt(Uj * Uk));
                        return torp;
                    }
                    if ((p.getPilp(k) != 0) && (p.getMltb(j) != 0)) {
                        if (p.getMltb(k) == 1) {
                            pbo = 0.5;
                        } else {
                            if (MolAtom.getRow(Zj) == 2 && MolAtom.getRow(Zk) == 2) {
                                pbo = 0.3;
                            } else {
                                pbo = 0.15;
                            }
                        }
                        torp.setV2(beta * pbo * Math.sqrt(Uj * Uk));
                        return torp;
                    }
                    // Example: two carbon centres with either flag equal to 1 give V2 = 6 * 0.15 *
                    // sqrt(Uj*Uk); any other element pair uses pbo 0.4.
                    if ((p.getMltb(j) == 1) || (p.getMltb(k) == 1)) {
                        if (Zj == 6 && Zk == 6) {
                            pbo = 0.15;
                            torp.setV2(beta * pbo * Math.sqrt(Uj * Uk));
                            return torp;
                        } else {
                            pbo = 0.4;
                            torp.setV2(beta * pbo * Math.sqrt(Uj * Uk));
                            return torp;
                        }
                    }

                    // in other case pbo is 0.15
                    pbo = 0.15;
                    torp.setV2(beta * pbo * Math.sqrt(Uj * Uk));
                    return torp;
                }
                // The test is false only when both central atoms are O or S; otherwise V3 =
                // sqrt(Vj*Vk) / ((crd j - 1)(crd k - 1)), e.g. two three-coordinate centres divide
                // by 4.
                if ((!((Zj == 8 || Zj == 16)) || !(Zk == 8 || Zk == 16))) {
                    torp.setV3(Math.sqrt(Vj * Vk) / ((p.getCrd(j) - 1.0) * (p.getCrd(k) - 1.0)));
                    return torp;
                }
                // Both centres are O or S here: W is 2 for O and 8 for S, so O-O gives V2 = -2,
                // O-S gives -4 and S-S gives -8.
                Wj = 2.0;
                Wk = 2.0;

                if (Zj == 16) {
                    Wj = 8.0;
                }
                if (Zk == 16) {
                    Wk = 8.0;
                }

                torp.setV2(-Math.sqrt(Wj * Wk));
                return torp;
            }
            // Reached when at least one centre is four-coordinate and no early return matched; two
            // four-coordinate centres divide sqrt(Vj*Vk) by 9.
            torp.setV3(Math.sqrt(Vj * Vk) / ((p.getCrd(j) - 1.0) * (p.getCrd(k) - 1.0)));
            return torp;
        }

        //j or k has sp
        else {
            // At least one centre has multiple-bond flag 2: pbo is 0.4, or 1.0 when both do; with
            // Uj = Uk = 1 that gives V2 = 2.4 or 6.
            pbo = 0.4;
            if ((p.getMltb(j) == 2) && (p.getMltb(k) == 2)) {
                pbo = 1.0;
            }
            torp.setV2(beta * pbo * Math.sqrt(Uj * Uk));
            return torp;
        }
    }
}
