package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.training.Preprocessor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Turns each training molecule into a standard form before descriptors are made: optionally its
 * major microspecies at a pH, then a uniform neutral form of certain ionic groups.
 */
public class LogPTrainingPreProcessor implements Preprocessor<Molecule> {

    /**
     * The default of -1 turns major-form conversion off; only values above zero turn it on.
     */
    private double pH = -1.0;
    private boolean convertOnlyZwitterIons = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public Molecule preprocess(Molecule data) {
        // Both branches work on a clone, so the caller's molecule is never changed in place.
        // A NaN pH fails the > 0 test and takes the branch without major-form conversion.
        Molecule mol = pH > 0 ? getMajorForm(data.cloneMoleculeWithDocument(), pH, convertOnlyZwitterIons) : data
                .cloneMoleculeWithDocument();
        setStandardForm(mol);
        return mol;
    }

    /**
     * The pH for the training (positive value to enable, negative to disable)
     * 
     * @param pH pH
     */
    protected void setPh(double pH) {
        this.pH = pH;
    }

    /**
     * Sets preprocessing mode on how zwitterions are handled.
     * 
     * @param onlyZwitterIons onlyZwitterIons
     */
    protected void setOnlyZwitterIonsConvertToMajorForm(boolean onlyZwitterIons) {
        this.convertOnlyZwitterIons = onlyZwitterIons;
    }

    /**
     * Returns the major form of the given molecule at the specified pH
     * 
     * @param molecule molecule
     * @param pH pH
     * @param convertOnlyZwitterIons If true then only for zwitterions the major form is returned
     * @return the major form of the given molecule at the specified pH
     */
    protected Molecule getMajorForm(Molecule molecule, double pH, boolean convertOnlyZwitterIons) {
        // A NaN pH reaches this check only through direct calls, because preprocess never passes
        // NaN here.
        if (Double.isNaN(pH)) {
            return molecule;
        }
        // Aromaticity of the input is re-derived in place before the pKa calculation.
        molecule.dearomatize();
        molecule.aromatize();
        Ionizer ionizer = new Ionizer();
        ionizer.setpKaPrefixType(1);
        ionizer.setMolecule(molecule);
        ionizer.setMspHCalc(true);
        ionizer.calculatepKa(pH);
        boolean isTrueZwitterIon = ionizer.isTrueZwitterIon();
        // In zwitterion-only mode other molecules come back as they are, apart from the
        // re-aromatization above.
        if (convertOnlyZwitterIons && !isTrueZwitterIon) {
            return molecule;
        }
        return ionizer.getMajorMicroSpecies(pH, molecule);
    }

    /**
     * neutralize a molecule
     * 
     * @param m Molecule to manipulate
     */
    protected static void neutralizeMolecule(Molecule m) {
        // Neutralizes O, N, S, P, carbanions and isolated anions by moving hydrogens. It returns
        // at the first atom it cannot neutralize, so earlier atoms stay changed and later ones are
        // not visited.
        int atomCount = m.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = m.getAtom(i);
            int charge = atom.getCharge();
            int pc = atom.getAtno();
            boolean single = isSingleAnion(atom, charge);
            if ((pc == 8 || pc == 7 || pc == 16 || pc == 15 || single || pc == 6 && charge == -1) && charge != 0) {
                int implicitHCount = atom.getImplicitHcount();
                if (charge < 0) {
                    // v is the bond count plus the hydrogen count after the change; for example an
                    // N- with 2 bonds and no H gives 2 + 1 = 3, which is allowed.
                    int v = atom.getBondCount() + (implicitHCount - charge);
                    if (pc == 7 && v > 3) {
                        return;
                    }
                    atom.setImplicitHcount(implicitHCount - charge);
                    atom.setCharge(0);
                } else if (implicitHCount > 0) {
                    if ((implicitHCount - charge) < 0) {
                        return;
                    }
                    atom.setImplicitHcount(implicitHCount - charge);
                    atom.setCharge(0);
                }
            }
        }
    }


    /**
     * An isolated anion has no bonds and no implicit hydrogens, for example a lone halide ion.
     */
    private static boolean isSingleAnion(MolAtom a, int chg) {
        return (chg < 0 && a.getImplicitHcount() == 0 && a.getBondCount() == 0);
    }

    /**
     * Method that uses a predefined set of ionic groups and transforms them to a uniform neutral form.
     * 
     * @param m molecule to manipulate, will be in served standard form after this call
     */
    public static void setStandardForm(Molecule m) {
        // Dearomatizing first gives explicit single and double bonds, so the bond type set in
        // transformIonic is meaningful before aromaticity is perceived again.
        m.dearomatize();
        standardizeIonicGroups(m);
        m.aromatize(Molecule.AROM_BASIC);
    }

    private static void standardizeIonicGroups(Molecule mol) {
        // Runs backwards because transformIonic can remove a hydrogen atom. An atom shifted down
        // by that removal is either revisited, which does nothing since it is already neutral, or
        // was already handled, so no index runs out of range.
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            MolAtom a = mol.getAtom(i);
            // An N+ that has a single bond to an O- is turned into a neutral N-O pair. Atoms with
            // the listed radical values are left as they are.
            if (a.getAtno() == 7 && a.getCharge() == 1) {// Nitrogens
                int radical = a.getRadical();
                if (radical == 2 || radical == 6 || radical == 10) {
                    continue;
                }
                for (int j = a.getBondCount() - 1; j >= 0; --j) {
                    MolAtom o = a.getLigand(j);
                    if (o.getAtno() != 8) {
                        continue;
                    }
                    MolBond b = a.getBond(j);
                    if (b.getType() == MolBond.SINGLE && o.getCharge() == -1) {
                        transformIonic(mol, a, o, b);
                        break;
                    }
                }
            } else if (a.getAtno() == 16 && a.getCharge() == 1) {// Sulfur
                // An S+ qualifies only with a single-bonded O- and at least two single-bonded
                // neutral carbons. If there are several O- ligands, the one with the lowest bond
                // index is used, because the loop runs downward and overwrites.
                int sc = 0;
                MolBond b1 = null;
                MolAtom o1 = null;
                for (int j = a.getBondCount() - 1; j >= 0; --j) {
                    MolAtom o = a.getLigand(j);

                    if (o.getAtno() == 8) {// look for oxygens
                        MolBond b = a.getBond(j);
                        if (b.getType() == MolBond.SINGLE && o.getCharge() == -1) {
                            b1 = b;
                            o1 = o;
                        }
                    } else if (o.getAtno() == 6) {// look for carbons
                        MolBond b = a.getBond(j);
                        if (b.getType() == MolBond.SINGLE && o.getCharge() == 0) {
                            sc++;
                        }
                    }
                }
                if (b1 == null || sc < 2) {
                    continue;
                }
                transformIonic(mol, a, o1, b1);
            }
        }
    }

    private static void transformIonic(Molecule mol, MolAtom a1, MolAtom a2, MolBond b) {
        // Every call passes the positive atom as a1, so a is a1 in practice.
        MolAtom a = a1.getCharge() > 0 ? a1 : a2;
        // double bond unless a hydrogen is available on the positive atom
        int type = MolBond.DOUBLE;
        // With no implicit H, the bond becomes single only if an explicit hydrogen can be removed.
        // The loop breaks right after the removal, so the shifted bond indices are never read.
        if (a.getImplicitHcount() <= 0) {
            // this part will remove an explicit H
            for (int i = a.getBondCount() - 1; i >= 0; --i) {
                MolAtom ligand = a.getLigand(i);
                if (ligand.isImplicitizableH(0)) {
                    mol.removeAtom(ligand);
                    type = MolBond.SINGLE;
                    break;
                }
            }
        } else {
            type = MolBond.SINGLE;
        }
        b.setType(type);
        // Both charges are cleared whatever bond type was chosen.
        a1.setCharge(0);
        a2.setCharge(0);
        a1.valenceCheck();
        a2.valenceCheck();
    }
}
