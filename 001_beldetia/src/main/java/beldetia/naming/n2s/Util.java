/*
 * Static helpers shared by the name-to-structure code. They create empty molecules, mark atoms
 * through labels, test for oxygen and its group analogues, and detect valence errors with
 * per-element exceptions. They also import a structure string in one of three formats and answer
 * small graph queries. Several helpers turn valence checking on for a moment so that implicit
 * hydrogens or graph invariants are computed even for molecules that keep it off.
 */
package beldetia.naming.n2s;

import beldetia.core.calculations.ValenceCheck;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

public class Util {
    public static final String VALENCE_CHECK_MARKER = "ValenceCheck";


    public static Molecule newMolecule() {
        final Molecule res = new Molecule();
        // Dimension 0 means no coordinates. The ValenceCheck property is set to "N".
        res.setDim(0);
        res.setProperty(VALENCE_CHECK_MARKER, "N");
        return res;
    }

    public static void mergeAtoms(Molecule molecule, MolAtom atom1, MolAtom atom2) {
        molecule.mergeAtoms(atom1, atom2);
    }

    public static void disableKeyword(MolAtom a, String key) {
        // Every occurrence of key in the alias becomes its upper-case form.
        a.setAliasstr(a.getAliasstr().replace(key, key.toUpperCase()));
    }

    public static boolean isDefaultHydro(MolAtom a) {
        return ((a.getExtraLabel() != null) && (a.getExtraLabel().equals("defHydro")));
    }

    public static void enableDefaultHydro(MolAtom a) {
        a.setExtraLabel("defHydro");
    }

    public static void disableDefaultHydro(MolAtom a) {
        a.setExtraLabel(null);
    }

    public static boolean isOHOrAnalog(MolAtom atom) {
        // O, S, Se or Te with exactly one bond, and that bond single.
        if (!isOxygenOrAnalog(atom)) {
            return false;
        }
        if (atom.getBondCount() != 1) {
            return false;
        }
        return atom.getBond(0).getType() == MolBond.SINGLE;
    }

    public static boolean isOxygenOrAnalog(MolAtom atom) {
        return isAtom(atom, 8) || isAtom(atom, 16) || isAtom(atom, 34) || isAtom(atom, 52);
    }

    public static boolean isAtom(MolAtom atom, int atno) {
        if (atom == null) {
            return false;
        }
        return atom.getAtno() == atno;
    }

    public static String describeValenceError(Molecule mol) {
        // Describes the first atom flagged with a valence error, or returns "unknown".
        for (MolAtom a : mol.getAtomArray()) {
            if (a.hasValenceError()) {
                return a + ": valence=" + a.getValence();
            }
        }
        return "unknown";
    }

    public static boolean hasValenceError(Molecule mol) {
        for (final MolAtom a : mol.getAtomArray()) {
            if (hasValenceError(a)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasValenceError(MolAtom a) {
        final int atno = a.getAtno();
        final int valence = Chem.getValence(a);
        final int charge = a.getCharge();
        switch (atno) {
            case 8:
                if ((valence == 4) && (charge == 1)) {
                    return false;
                }
                break;
            case 17:
            	if (valence == 7) {
                    return false;
    			}
            case 35:
            case 53:
            	if ((valence == 5) || (valence == 7)) {
                    return false;
                }
            case 52:
                if ((valence == 4) && (charge == 4)) {
                    return false;
                }
                break;
            case 34:
            	if (((valence == 4) || (valence == 6)) && (charge == 0)) {
                    return false;
                }
                break;
        }

        // With no exception met, an error means the valence exceeds the element's maximum.
        return valence > Chem.maxValence(atno);
    }

    public static Molecule parseSmilesOrAny(String structure) throws MolFormatException {
        // An "InChI=" prefix selects InChI, and a leading '<' goes to the format-detecting
        // importer. Anything else is read as CXSMILES. An empty string throws at charAt(0).
        if (structure.startsWith("InChI=")) {
        	return MolImporter.importMol(structure, "inchi");
        }
        if (structure.charAt(0) == '<') {
            return MolImporter.importMol(structure);
        }
        return Formats.importCxSmiles(structure);
    }

    public static boolean isRingAtom(MolAtom a) {
        // Any RuntimeException during the lookup counts as not in a ring.
        try {
            int i = a.getBondCount();
            while (--i >= 0) {
                if (a.getParent().isRingBond(a.getParent().indexOf(a.getBond(i)))) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void addBond(MoleculeGraph m, MolBond b) {
        // Adding a bond the graph already holds throws instead.
        if (m.contains(b)) {
            throw new RuntimeException("Duplicate bond");
        }
        m.add(b);
    }

    public static MolAtom commonAtom(MolBond b1, MolBond b2) {
        final MolAtom firstAtom1 = b1.getAtom1();
        final MolAtom firstAtom2 = b1.getAtom2();
        final MolAtom secondAtom1 = b2.getAtom1();
        final MolAtom secondAtom2 = b2.getAtom2();
        // Returns the shared atom or null. Two identical bonds return b1's first atom.
        if (firstAtom1 == secondAtom1 || firstAtom1 == secondAtom2) {
            return firstAtom1;
        }
        if (firstAtom2 == secondAtom1 || firstAtom2 == secondAtom2) {
            return firstAtom2;
        }
        return null;
    }

    /**
     * Valence checking by making sure 'valenceCheck' is enabled
     * @param m the molecule
     */
    public static void valenceCheck(Molecule m) {
        boolean valenceCheck = m.isValenceCheckEnabled();
        m.setValenceCheckEnabled(true);
        m.valenceCheck();
        // Restores the caller's flag after the check.
        m.setValenceCheckEnabled(valenceCheck);
    }
    
    /**
     * Get the number of implicit hydrogens, valence checking the atom first if its parent has valence checking disabled
     * @param a the atom
     * @return the implicit hydrogen count
     */
    public static int getImplicitHcount(MolAtom a) {
    	if ((a.getParent() != null) && !a.getParent().isValenceCheckEnabled()) {
    		ValenceCheck.check(a);
    	}
        return a.getImplicitHcount();
    }

    /**
     * Provide a graph invariant array. The molecule is valence checked first if valence checking is disabled.
     * @param m the molecule
     */
	public static int[] getGraphInvariants(Molecule m) {
		int[] grinv = new int[m.getAtomCount()];
		// The valence check runs first because getGrinv depends on it.
		if (!m.isValenceCheckEnabled()) {
			Util.valenceCheck(m); //for grinv
		}
		m.getGrinv(grinv);
		return grinv;
	}

	public static String getProperty(Molecule m, String key) {
		// The value is cast to String, so a property stored as another type throws
		// ClassCastException.
		return (String) m.properties().getObject(key);
	}
}
