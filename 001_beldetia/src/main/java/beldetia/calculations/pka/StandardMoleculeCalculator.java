package beldetia.calculations.pka;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;

/**
 * Helper class to handle differences between the original molecule sent to the calculation component and
 * the result that will be sent to the calculation plugins.
 *
 */
class StandardMoleculeCalculator {
    /**
     * Caches the result; indexMap maps original atom indexes to result indexes.
     */
    private final Molecule original;
    private Molecule result = null;
    private int[] indexMap;
    private boolean isMultiFragmentAllowed = false;
    private boolean tautomerCalculated = false;

    /**
     * Creates a new instance.
     * @param molecule the molecule to use in the calculations.
     * @param isMultiFragmentAllowed whether the result molecule can have multiple fragments or not.
     */
    public StandardMoleculeCalculator(Molecule molecule, boolean isMultiFragmentAllowed) {
        this.original = molecule;
        this.isMultiFragmentAllowed = isMultiFragmentAllowed;
    }

    /**
     * Returns a modified molecule that can be used in the calculations. The molecule returned is a result of
     * the following modifications:
     * <ul>
     *     <li>only the largest fragment is kept, unless multiple fragments are allowed,</li>
     *     <li>ionic groups are standardized,</li>
     *     <li>major tautomer is calculated in case of tautomerization,</li>
     *     <li>explicit Hs are removed if requested</li>
     * </ul>
     * The result is recalculated only if it is missing or the tautomerization setting changed.
     * @param plugin the tautomerization plugin.
     * @param implicitizeHs if true explicit Hs will be set to implicit.
     * @return the molecule.
     */
    public Molecule calculate(TautomerizationPlugin plugin, boolean implicitizeHs) {
        // Recomputes only when there is no result or when plugin presence differs from the cached
        // run. A change of implicitizeHs alone reuses the cached result.
        if(result == null
                || tautomerCalculated == (plugin == null)) {
            tautomerCalculated = plugin != null;
            setMolecule(true, true, isMultiFragmentAllowed, plugin, implicitizeHs);
        }
        return result;
    }

    /**
     * Maps the index of an atom of the original molecule and returns the corresponding index of the same atom in the
     * result molecule after transformation.
     * @param originalindex the index of the original atom.
     * @return the atom index after transformation, or -1 if it is not available.
     */
    public int getModifiedIndex(int originalindex) {
        // Returns -1 before the first calculation or for an index outside the map.
        if(this.indexMap != null && originalindex >= 0 && originalindex < this.indexMap.length) {
            return this.indexMap[originalindex];
        } else {
            return -1;
        }
    }

    /**
     * Initializes the calculator's internal properties with the specified input molecule.
     * @param standardize if true standardize functional groups.
     * @param keepDocument not used.
     * @param isMultiFragmentAllowed whether the result molecule can have multiple fragments or not.
     * @param plugin the tautomerization plugin, or null if no tautomer is needed.
     * @param implicitizeHs if true explicit Hs will be removed.
     */
    public void setMolecule(boolean standardize, boolean keepDocument, boolean isMultiFragmentAllowed,
                            TautomerizationPlugin plugin, boolean implicitizeHs) {

        Molecule cloneMol = this.original.cloneMoleculeWithDocument(); // clone molecule and document
        cloneMol.ungroupSgroups();
        // Atom objects are collected before fragment selection and H removal, so each one can be
        // located by identity afterwards.
        ArrayList<MolAtom> atomList = new ArrayList<MolAtom>();
        for(int i = 0; i < cloneMol.getAtomCount(); i++) {
            atomList.add(cloneMol.getAtom(i));
        }

        if(standardize) {
            cloneMol = createStandardizedMolecule(cloneMol, isMultiFragmentAllowed);
            cloneMol.clearExtraLabels();
            cloneMol.setAtomSetSeqs(0);
            cloneMol.setBondSetSeqs(0);
        }

        //remove Hs if it is possible
        if(implicitizeHs){
            Hydrogenize.removeHAtoms(cloneMol, 2047);
        }

        // Built before the tautomer step, so it gives positions in the standardized molecule, not
        // necessarily in the returned tautomer.
        indexMap = new int[atomList.size()];
        for(int i = 0; i < indexMap.length; i++) {
            indexMap[i] = cloneMol.indexOf(atomList.get(i));
        }

        if (plugin != null) {

            // On PluginException the standardized molecule is used and tautomerCalculated is
            // cleared, so a later call with a plugin recalculates.
            try {
                cloneMol = takeMajorTautomer(cloneMol, plugin);
            } catch (PluginException e) {
                tautomerCalculated = false;
            }
        }
        setResultMolecule(cloneMol);
    }

    /**
     * Sets the specified molecule as the result molecule that will be used during calculations.
     * @param molecule the result molecule.
     */
    protected void setResultMolecule(Molecule molecule) {
        this.result = molecule;
    }

    protected Molecule getOriginal() {
        return original;
    }

    /**
     * Standardize the structure of the input molecule.
     * @param mol the molecule.
     * @param isMultiFragmentAllowed Whether the result molecule can have multiple fragments or not.
     * @return the standardized molecule.
     */
    protected Molecule createStandardizedMolecule(Molecule mol, boolean isMultiFragmentAllowed) {
        if(!isMultiFragmentAllowed && mol.getFragCount(1) > 1 ) {
            // Find the largest fragment.
            final MoleculeGraph[] frags = mol.findFrags(mol.getClass(), 1);
            // Largest by atom count; on a tie the earlier fragment wins because the comparison is
            // strict.
            MoleculeGraph frag = frags[0];
            int atomCount = frag.getAtomCount();
            for(int i = 1; i < frags.length; i++) {
                if(frags[i].getAtomCount() > atomCount) {
                    frag = frags[i];
                    atomCount = frag.getAtomCount();
                }
            }
            mol = (Molecule) frag;
        }

        standardize(mol);
        return mol;
    }

    /**
     * Perform ionic group standardization.
     * @param mol the molecule
     */
    public void standardize (Molecule mol) {
        // dearomatize the molecule
        mol.dearomatize();

        // Bonds must be Kekulé here because the matching tests SINGLE bond types; unlike the
        // training standardizer, Hs are not removed here.
        standardizeIonicGroups(mol);

        // aromatize the molecule
        mol.aromatize(Molecule.AROM_BASIC);
    }



    /**
     * Helper routine to convert charge separated groups to their neutral form:
     * - N+ bonded to O- by a single bond
     * - S+ bonded to O- by a single bond and to at least two neutral carbons
     * @param mol The molecule to handle.
     */
    protected static void standardizeIonicGroups(final Molecule mol) {

        int atno;
        int radical;
        MolAtom atom;
        //scan atoms
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            atom = mol.getAtom(i);
            atno = atom.getAtno();

            if (atno == 7 && atom.getCharge() == 1) {
                //-N+ - O- groups

                //skip radical nitrogens
                radical = atom.getRadical();
                if (radical == 2 || radical == 6 || radical == 10) {
                    continue;
                }

                for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                    MolAtom oxygen = atom.getLigand(j);
                    if (oxygen.getAtno() == 8) {
                        final MolBond bond = atom.getBond(j);
                        if (bond.getType() == MolBond.SINGLE && oxygen.getCharge() == -1) {
                                transformIonic(mol, atom, oxygen, bond);
                                // One pair per nitrogen; the nitrogen is neutral after conversion.
                                break;
                        }

                    }
                }
            } else if (atno == 16 && atom.getCharge() == 1) {
                //-S+ - O- groups with at least two carbon neighbours
                int c = 0;
                MolBond oxyb = null;
                MolAtom oxya = null;
                for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                    MolAtom ligand = atom.getLigand(j);
                    if (ligand.getAtno() == 8) {
                        final MolBond bond = atom.getBond(j);
                        if (bond.getType() == MolBond.SINGLE && ligand.getCharge() == -1) {
                            oxyb = bond;
                            oxya = ligand;
                        }
                    } else if (ligand.getAtno() == 6) {
                        final MolBond bond = atom.getBond(j);
                        if (bond.getType() == MolBond.SINGLE && ligand.getCharge() == 0) {
                            c++;
                        }
                    }
                }

                // Requires a singly bonded O- and at least two singly bonded neutral carbons.
                if (oxyb != null && c >= 2) {
                    transformIonic(mol, atom, oxya, oxyb);
                }
            }

        }
    }

    private static void transformIonic(final Molecule mol, final MolAtom atom1, final MolAtom atom2,
                                       final MolBond bond) {
        MolAtom center = atom1.getCharge() > 0 ? atom1 : atom2;

        int bt = MolBond.DOUBLE;
        // The bond stays SINGLE if the center has an implicit H or gives up an explicit one;
        // otherwise it becomes DOUBLE.
        if (center.getImplicitHcount() <= 0) {
            for (int i = center.getBondCount() - 1; i >= 0; i--) {
                MolAtom ligand = center.getLigand(i);
                if (ligand.isImplicitizableH(0)) {
                    mol.removeAtom(ligand);
                    bt = MolBond.SINGLE;
                    break;
                }
            }
        } else {
            bt = MolBond.SINGLE;
        }

        bond.setType(bt);
        atom1.setCharge(0);
        atom2.setCharge(0);
        atom1.valenceCheck();
        atom2.valenceCheck();

    }

    /**
     * Calculate the major tautomer of the argument molecule using the tautomerization plugin received as an argument.
     * @param mol the molecule.
     * @param plugin the tautomerization plugin.
     * @return a molecule instance holding the result of the calculation.
     */
    protected Molecule takeMajorTautomer(Molecule mol, TautomerizationPlugin plugin) throws PluginException {
        plugin.setMolecule(mol);
        plugin.run();
        // The first structure is taken as the major tautomer and standardized again to match the
        // input's ionic-group form and aromaticity.
        Molecule canonicalTautomericForm = plugin.getStructure(0);
        this.standardize(canonicalTautomericForm);
        return canonicalTautomericForm;
    }
}
