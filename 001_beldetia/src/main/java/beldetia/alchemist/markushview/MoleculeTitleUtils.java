package beldetia.alchemist.markushview;

/**
 * Utility class to generate the molecule titles used. Please avoid creating the titles elsewhere.
 *
 */
public final class MoleculeTitleUtils {

	/**
	 * Sentinel meaning "no R-group part". -1 means scaffold and 0 and up are R-group numbers, so
	 * this value must stay distinct from all of them.
	 */
	public static final int NO_RGROUP_NUMBER_NEEDED = -2;

	public static final String MARKUSH = "Markush";
	public static final String MOLECULE = "Molecule";
	

	/**
	 * Creates the title with the requested information.
	 *
	 * @param prefix the prefix of the molecule title
	 * @param suffix the suffix of the molecule title
	 * @param moleculeName the name of the molecule
	 * @param moleculeNumber the number of the molecule
	 * @param addPrefixToMolName should we put the prefix BEFORE the molecule name
	 * @param addSuffixToMolName should we put the suffix AFTER the molecule name
	 *
	 * @return the title of the molecule
	 */
	public static String createMoleculeTitle(final String prefix, final String suffix, final String moleculeName, final int moleculeNumber,
			final boolean addPrefixToMolName, final boolean addSuffixToMolName) {
		// A plain molecule title: no infix and no R-group part.
		return createMarkushTitle(prefix, null, suffix, moleculeName, moleculeNumber,
				addPrefixToMolName, false, addSuffixToMolName, NO_RGROUP_NUMBER_NEEDED);
	}

	/**
	 * Creates a simple molecule title with the requested information. If the molecule name is empty, the molecule number is used instead.
	 *
	 * @param moleculeName the name of the molecule
	 * @param moleculeNumber the number of the molecule
	 *
	 * @return the title of the molecule
	 */
	public static String createSimpleMoleculeTitle(final String moleculeName, final int moleculeNumber) {
		return createMoleculeTitle(MoleculeTitleUtils.MOLECULE, null, moleculeName, moleculeNumber, false, false);
	}

	/**
	 * Creates a simple Markush title with the requested information. If the molecule name is empty, the molecule number is used instead.
	 *
	 * @param moleculeName the name of the molecule
	 * @param moleculeNumber the number of the molecule
	 * @param rGroupNumber the number of the R-group. -1 means scaffold, we need NO number if NO_RGROUP_NUMBER_NEEDED
	 *
	 * @return the title of the molecule
	 */
	public static String createSimpleMarkushTitle(final String moleculeName, final int moleculeNumber, final int rGroupNumber) {
		return createMarkushTitle(MoleculeTitleUtils.MARKUSH, null, null, moleculeName, moleculeNumber, false, false, false, rGroupNumber);
	}

	/**
	 * Creates a Markush molecule title with the requested information.
	 *
	 * @param prefix the prefix of the Markush molecule title
	 * @param infix the infix of the Markush molecule title
	 * @param suffix the suffix of the Markush molecule title
	 * @param moleculeName the name of the molecule
	 * @param moleculeNumber the number of the molecule
	 * @param addPrefixToMolName should we put the prefix BEFORE the molecule name
	 * @param addInfixToMolName should we put the infix AFTER the molecule name
	 * @param addSuffixToMolName should we put the suffix at the END of the title
	 * @param rGroupNumber the number of the R-group. -2 means NO markush part, -1 means scaffold
	 *
	 * @return the title of the molecule
	 */
	public static String createMarkushTitle(final String prefix, final String infix, final String suffix, final String moleculeName, final int moleculeNumber,
			final boolean addPrefixToMolName, final boolean addInfixToMolName, final boolean addSuffixToMolName, final int rGroupNumber) {


		// Prepare the elements first
		String tempPrefix = prefix == null ? "" : prefix;
		String tempInfix = infix == null ? "" : infix;
		String tempSuffix = suffix == null ? "" : suffix;
		// A null name counts as empty, so the title falls back to the molecule number.
		String tempMoleculeName = moleculeName == null ? "" : moleculeName;

		String rGroupText = "";
		// rGroupNumber 3 gives ", R3" and -1 gives ", Scaffold". Every negative value other than
		// -2 also yields "Scaffold".
		if (rGroupNumber != NO_RGROUP_NUMBER_NEEDED) {
			rGroupText = ", " + (rGroupNumber > -1 ? "R" + rGroupNumber : "Scaffold");
		}

		// Decide what to return
		return tempMoleculeName.isEmpty() ? (tempPrefix + "(" + moleculeNumber + ")" + tempInfix + rGroupText + tempSuffix)
				: ((addPrefixToMolName ? tempPrefix : "") + tempMoleculeName + (addInfixToMolName ? tempInfix : "") + rGroupText + (addSuffixToMolName ? tempSuffix : ""));
	}

}
