/*
 * Flags atoms whose valence property is set, comparing it with a default value taken from
 * MolAtom.oxstateOf. The two boolean fields choose which atoms are reported: those matching that
 * value, those differing from it, or both. The fields are set by the constructors or the setters
 * and persisted under the aliases PROPERTY_KEY_DEFAULT_VALENCE and
 * PROPERTY_KEY_NON_DEFAULT_VALENCE. They also feed equals and hashCode, so two checkers with
 * different flags are unequal.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Map;

@CheckerInfo(
	name = "Valence Property Checker",
	localMenuName = "Valence Property",
	description = "Detects valence properties",
	noErrorMessage = "No valence property found",
	oneErrorMessage = "valence property found",
	moreErrorMessage = "valence properties found",
	actionStringToken = "valenceproperty",
	editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.ValencePropertyCheckerEditor")
public class ValencePropertyChecker extends AtomChecker {

	/**
	 * Property key for search of the default valency value
	 */
	public static final String PROPERTY_KEY_DEFAULT_VALENCE = "defaultValence";

	/**
	 * Property key for search of the non-default valency value
	 */
    public static final String PROPERTY_KEY_NON_DEFAULT_VALENCE = "nonDefaultValence";

	/**
	 * Property key for search of the default valency value
	 */
	public static final String PROPERTY_KEY_SEARCH_DEFAULT_VALENCE = "searchDefaultValence";

	/**
	 * Property key for search of the non-default valency value
	 */
	public static final String PROPERTY_KEY_SEARCH_NON_DEFAULT_VALENCE = "searchNonDefaultValence";



	@Persistent(alias = PROPERTY_KEY_DEFAULT_VALENCE)
	private boolean searchDefaultValence = true;

    @Persistent(alias = PROPERTY_KEY_NON_DEFAULT_VALENCE)
    private boolean searchNonDefaultValence = true;


    public ValencePropertyChecker() {
		super(StructureCheckerErrorType.VALENCE_PROPERTY);
	}

	/**
	 * A key missing from params gives Boolean.parseBoolean(null), which is false, so that search
	 * is switched off; with the no-argument constructor both searches start true. params itself
	 * must not be null.
	 */
	public ValencePropertyChecker(final Map<String, String> params) {
		super(StructureCheckerErrorType.VALENCE_PROPERTY);
		searchDefaultValence = Boolean.parseBoolean(params.get(PROPERTY_KEY_DEFAULT_VALENCE));
        searchNonDefaultValence = Boolean.parseBoolean(params.get(PROPERTY_KEY_NON_DEFAULT_VALENCE));
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom component) {
		boolean result = false;

		int vp = component.getValenceProp();

		// A value of -1 is taken as no valence property, so such atoms are never reported. With
		// both flags true every other atom is reported; with both false none is.
		if (vp != -1) {
			int dv = Math.abs(MolAtom.oxstateOf(component.getAtno(), 0));

			if (searchDefaultValence && vp == dv) {
				result = true;
			}

			if (searchNonDefaultValence && vp != dv) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}

		final ValencePropertyChecker other = (ValencePropertyChecker) obj;

		return this.searchDefaultValence == other.searchDefaultValence &&
				this.searchNonDefaultValence == other.searchNonDefaultValence;
	}

	@Override
	public int hashCode() {
    	// Each flag adds a distinct amount: only the default flag adds 31, only the non-default
    	// flag adds 62, and both add 93, so the four flag combinations give different offsets over
    	// super.hashCode().
    	return super.hashCode()
				+ 31 * (searchDefaultValence ? 1 : 0)
				+ 31 * (searchNonDefaultValence ? 2 : 0);
	}

	public boolean isSearchDefaultValence() {
		return searchDefaultValence;
	}

	public boolean isSearchNonDefaultValence() {
		return searchNonDefaultValence;
	}

	public void setSearchDefaultValence(boolean value) {
		final boolean oldValue = searchDefaultValence;
		this.searchDefaultValence = value;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_DEFAULT_VALENCE, oldValue, value);
	}

	public void setSearchNonDefaultValence(boolean value) {
		final boolean oldValue = searchNonDefaultValence;
		this.searchNonDefaultValence = value;
		// This fires under the SEARCH_ key, like the other setter. Listeners must match each key exactly.
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_NON_DEFAULT_VALENCE, oldValue, value);
	}

}
