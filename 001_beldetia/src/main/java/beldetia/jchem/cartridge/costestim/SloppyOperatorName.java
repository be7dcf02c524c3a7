package beldetia.jchem.cartridge.costestim;

/**
 * Represents a sloppy operator name. For example the sloppy representation of 'JC_CONTAINS' is 'CONTAINS'.
 */

public class SloppyOperatorName {
	
	/**
	 * Order matters: getMatchingSloppy returns the first entry contained in the name.
	 */
	public static final String[] supportedSloppies = {
		new String("CONTAINS"),
		new String("COMPARE"),
		new String("EQUALS"),
		new String("MATCHCOUNT"),
		new String("EVALUATE"),
		new String("TANIMOTO")
	};
	
	private String sloppyName;

	/**
	 * Creates a sloppy operator name by finding out the generic operator or function name
	 * from the given name. 
	 */
	public SloppyOperatorName(String operatorName) {
		// Throws IllegalArgumentException when the name contains no supported keyword.
		sloppyName = getMatchingSloppy(operatorName);
	}

	@Override
	public int hashCode() {
		return sloppyName.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// A String is equal when its upper-cased form contains the sloppy name, so "jc_contains"
		// equals CONTAINS.
		if (obj instanceof String) {
			String otherName = (String)obj;
			return otherName.toUpperCase().indexOf(sloppyName) > -1;
		} else if (obj instanceof SloppyOperatorName) {
			// Two sloppy names are equal when either contains the other.
			String otherName = ((SloppyOperatorName)obj).sloppyName;
			return otherName.indexOf(sloppyName) > -1 || sloppyName.indexOf(otherName) > -1;
		} else {
			return false;
		}
	}

	/**
	 * Gets the unique part that can be in an operator name.
	 * @return the sloppyName
	 */
	public String getSloppyName() {
		return sloppyName;
	}
	
	/**
	 * Finds out the generic operator or function name from the given name. 
	 */
	public static String getMatchingSloppy(String opName) {
		for (int i = 0; i < supportedSloppies.length; i++) {
			String sloppyName = supportedSloppies[i];
			// Matching is case-insensitive substring search, so "JC_CONTAINS" yields CONTAINS.
			if (opName.toUpperCase().indexOf(sloppyName) > -1) {
				return sloppyName;
			}
		}
		throw new IllegalArgumentException("Unsupported operator/function name: " + opName);
	}

}
