package beldetia.markush;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

/**
 * Helper class, provides easy access to data related to the Molecule and the RgMolecule object of a Markush structure.
 */
public class MarkushDataProvider
{
    /**
     * Property keys stored on atoms of the working structures.
     */
    public static final String MARKUSH_ATOM_INDEX = "MARKUSH_ATOM_INDEX";

    public static final String STANDARDIZED_MARKUSH_ATOM_INDEX = "STANDARDIZED_MARKUSH_ATOM_INDEX";

    public static final String MARKUSH_FEATURE = "MARKUSH_FEATURE";
    
    public static final String IS_H = "IS_H";
    
    public static enum IsHAtom {
    	NO, YES, MAYBE
    }

    private Molecule markush = null;

    private RgMolecule standardizedMarkush = null;

    /**
     * Built for each calculation from the original structure and the standardized structure.
     */
    MarkushDataProvider(Molecule markush, RgMolecule standardizedMarkush)
    {
        this.markush = markush;
        this.standardizedMarkush = standardizedMarkush;
    }

    /**
     * The Markush structure.
     * 
     * @return
     *         The Markush structure.
     */
    public Molecule getMarkush()
    {
        return this.markush;
    }

    /**
     * The canonicalized Markush structure.
     * 
     * @return
     *         The canonicalized Markush structure.
     */
    public RgMolecule getStandardizedMarkush()
    {
        return this.standardizedMarkush;
    }

    /**
     * Returns the indices of the atoms in the moleculegraph whos parent is the Markush structure. The returned
     * index[i] value is the index of the i. atom of the <code>MoleculeGraph</code> parameter in the Markush stucture
     * retrievable using the <code>getMarkush()</code> function.
     * 
     * @param structure
     * @return
     *         The indices of the atoms in the Markus structure.
     * 
     * @see #getMarkush()
     * @see #getMarkushAtomIndex(MolAtom)
     */
    public static int[] getAtomIndexMap(MoleculeGraph structure)
    {
        return getAtomIndexMap(structure, MARKUSH_ATOM_INDEX);
    }

    /**
     * Returns the indices of the atoms in the moleculergraph whos parent is the Markush structure. The returned
     * index[i] value is the index of the i. atom of the <code>MoleculeGraph</code> parameter in the canonicalized
     * Markush stucture retrievable using the <code>getStandardizedMarkush()</code> function.
     * 
     * @param structure
     * @return
     *         The indices of the atoms in the Markus structure.
     * 
     * @see #getStandardizedMarkush()
     * @see #getStandardizedMarkushAtomIndex(MolAtom)
     */
    public static int[] getStandardizedAtomIndexMap(MoleculeGraph structure)
    {
        return getAtomIndexMap(structure, STANDARDIZED_MARKUSH_ATOM_INDEX);
    }

    /**
     * Every atom must carry prop as an Integer. A missing value fails on unboxing, and any other
     * type fails the cast.
     */
    private static int[] getAtomIndexMap(MoleculeGraph structure, String prop)
    {
        int[] map = new int[structure.getAtomCount()];
        for (int i = 0; i < map.length; i++)
        {
            map[i] = ((Integer)structure.getAtom(i).getProperty(prop)).intValue();
        }
        return map;
    }

    /**
     * 
     * @param atom
     * @return
     *         The index of the specified atom in the Markush structure.
     * 
     * @see #getAtomIndexMap(MoleculeGraph)
     * @see #getMarkush()
     */
    public static int getMarkushAtomIndex(MolAtom atom)
    {
        return ((Integer)atom.getProperty(MARKUSH_ATOM_INDEX)).intValue();
    }

    /**
     * 
     * @param atom
     * @return
     *         The index of the specified atom in the canonicalized Markush structure.
     * 
     * @see #getStandardizedAtomIndexMap(MoleculeGraph)
     * @see #getStandardizedMarkush()
     */
    public static int getStandardizedMarkushAtomIndex(MolAtom atom)
    {
        return ((Integer)atom.getProperty(STANDARDIZED_MARKUSH_ATOM_INDEX)).intValue();
    }

    /**
     * 
     * @param attachment
     * @return
     *         The Markush feature the attachment point is replaced.
     */
    public static MarkushFeature getMarkushFeature(MolAtom attachment)
    {
        return (MarkushFeature)attachment.getProperty(MARKUSH_FEATURE);
    }
    
    /**
     * Tells whether an atom stands for hydrogen. Atomic number 1 gives YES only when the mass
     * number is 0. For 128 the atom's list decides. For 138 the IS_H property set on the
     * attachment decides, defaulting to NO.
     */
    public static IsHAtom isHAtom(MolAtom atom) {
    	switch (atom.getAtno()) {
    	case 1:
    		return atom.getMassno() == 0 ? IsHAtom.YES : IsHAtom.NO;
    		
    	case MolAtom.LIST:
    		int[] list = atom.getList();
    		// A list of {1} gives YES, {1, 6} gives MAYBE, and a list without 1 gives NO.
    		return ArrayTools.foundInArray(list, 1) ? (list.length > 1 ? IsHAtom.MAYBE: IsHAtom.YES) : IsHAtom.NO; 
    		
    	case MolAtom.RGROUP:
    	case MolAtom.PSEUDO:
    		return IsHAtom.NO;
    		
    	case MolAtom.RGROUP_ATTACHMENT:
    		IsHAtom isH = (IsHAtom)atom.getProperty(IS_H);
    		return isH != null ? isH : IsHAtom.NO;
    		
    	default:
    		return IsHAtom.NO;
    	}
    }
}
