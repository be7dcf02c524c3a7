/*
 * Holds an ordered list of locants that must all share one type, fixed by the first locant added,
 * and renders them with a separator chosen by that type. addLocant normalizes each incoming locant
 * before passing it to tryAddLocant, which only checks the type and appends. Normalizing can turn
 * simple numbers into bond numbers, turn entries into stereo numbers, and merge a number plus a
 * stereo locant into one complex stereo locant. The ortho/meta/para flag is taken from the first
 * simple locant added, and expandOMP uses it to turn a single o/m/p locant into a two-locant list.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.NameImportException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Represents list of homogeneous numbers/locants (locants of same type). 
 */
public class LocantList extends Token
{
	public static final int NOT_SET = -1;
	public static final int RING_NUMBERING = 0; // just for character num.
	public static final int BOND_NUMBERING = 1;
	public static final int SIMPLE_LOCANTS = 12;
	public static final int COMPLEX_LOCANTS = 3;
	public static final int ION_NUMBERING = 4; 
	public static final int FUSED_LOCANTS = 5;
	/**
	 * Type shared by all entries; it stays NOT_SET until the first accepted locant or list, and
	 * returns to NOT_SET when removeLocant empties the list.
	 */
	private int type = NOT_SET;

	private ArrayList<Locant> locantList;

	/**
	 * An empty list is not stereo, since getLocant(0) returns null and null fails instanceof.
	 */
	public boolean isStereo() {
		return getLocant(0) instanceof StereoNumber;
	}
	
	public boolean isStereoDL() {
		return isStereo() && ((StereoNumber)getLocant(0)).isDLconfiguration();
	}
	
	public boolean isGreek() {
		SimpleLocant l = getSimpleLocant();
		return l != null && l.isGreekLetter();
	}

	/**
	 * Copied from the first SimpleLocant added to an empty list; later locants do not change it.
	 */
	boolean isOrthoMetaPara = false;
	public boolean isOrthoMetaPara() { return isOrthoMetaPara; }
	
	/**
	 * Only applies when two locants are expected: an ortho/meta/para list of size one gets locant
	 * 1 inserted in front, e.g. m (3) becomes 1,3. The insertion goes into a clone, so this list
	 * is left unchanged.
	 */
	public LocantList expandOMP(int expectedSize) {
		if (expectedSize != 2 )
			return this;
		
		if ( isOrthoMetaPara() && size() == 1 ) {
			LocantList res = clone();
			res.locantList.add(0, new SimpleLocant(1));
			return res;
		}
		return this;
	}

	public LocantList() {
		super("[LocantList]");
		type = NOT_SET;
		locantList = new ArrayList<Locant>();
	}

	/**
	 * Copies into a new ArrayList through tryAddLocant(LocantList), so type and ortho/meta/para
	 * flag carry over while the Locant objects themselves are shared.
	 */
	public LocantList clone() {
		LocantList res = new LocantList();
		res.tryAddLocant(this);
		return res;		
	}
	
	public boolean hasLocant() {
		return locantList.size() > 0 ;
	}

	public int getType() {
		return type;
	}

	/**
	 * Returns the internal list, not a copy; edits made through it skip the type checks of the add
	 * methods.
	 */
	public ArrayList<Locant> getLocantsList() {
		return locantList;
	}
	public Locant getLocant(int index) {
		if (locantList.size() > index)
			return locantList.get(index);
		return null;
	}

	public Locant removeLocant(int index) {
		// Removing the last remaining entry resets the type so the list can accept a different
		// kind of locant afterwards.
		if (locantList.size() > index) {
			if ( locantList.size() == 1) 
				type = NOT_SET;
			return locantList.remove(index); 
		}
		return null;
	}

	public void addLocant(Locant locant) {
		setOrthoMetaPara(locant);
		
		// make locant type uniform - plain digits followed by dash are considered as bond numbers (1-methyl)
		if (getType() == BOND_NUMBERING && locant instanceof SimpleLocant)  
			locant = new BondNumber((SimpleLocant)locant);
		// A bond number arriving in a simple list switches the whole list to bond numbering and
		// rewraps every earlier entry; the cast requires those entries to be SimpleLocant.
		if (getType() == SIMPLE_LOCANTS && locant instanceof BondNumber) {
			type = BOND_NUMBERING;
			ArrayList<Locant> oldList = locantList;
			locantList = new ArrayList<Locant>();
			for (Locant old : oldList)
				locantList.add(new BondNumber((SimpleLocant)old));
		}
		// Once the list starts with a stereo number, later locants are converted to stereo numbers
		// whenever toStereoNumber gives one.
		if (getType() == SIMPLE_LOCANTS && isStereo()) {
			StereoNumber sn = locant.toStereoNumber(); // try to create StereoNumber
			if (sn != null)
				locant = sn;
		}
		// A stereo locant following exactly one SimpleLocant is merged with it: both positions
		// form a ComplexLocant, wrapped in a StereoNumber with the new locant's stereo data, which
		// then replaces the list contents.
		if (locantList.size() == 1 && locant instanceof StereoNumber
				&& locantList.get(0) instanceof SimpleLocant) {
			StereoNumber stereo = (StereoNumber)locant;
			SimpleLocant prev = (SimpleLocant)locantList.get(0);
			Locant complex = new ComplexLocant(prev, (SimpleLocant)stereo.getLocant());
			locantList.clear();
			// endo/exo information on the right hand side is not supported
			if (stereo.getStereoData() == 1 
				|| stereo.getStereoData() == 2)
				throw new RuntimeException("Unsupported endo/exo case");
			locant = new StereoNumber(complex, stereo.getStereoData());
		}
		// A locant whose type still differs from the list type is rejected here with
		// NameImportException rather than a false return.
		if (!tryAddLocant(locant))
			throw new NameImportException("Invalid locant: " 
					+ locant);
	}

	/**
	 * Adds without normalization: the list adopts the locant's type if unset, and the locant is
	 * appended only when its type matches; a locant of unknown class has type NOT_SET and is never
	 * accepted.
	 */
	public boolean tryAddLocant(Locant locant) {
		int type = getLocantType(locant);
		
		setOrthoMetaPara(locant);
		
		if (this.type == NOT_SET) 
			this.type = type;

		if (this.type != NOT_SET && this.type == type) {
			locantList.add(locant);
			return true;
		}

		return false;
	}
	
	/**
	 * A null list counts as success; otherwise the whole list is appended only when the types
	 * agree, and an empty target also takes over the other list's ortho/meta/para flag.
	 */
	public boolean tryAddLocant(LocantList list) {
		if ( list == null )
			return true;
		
		if ( locantList.isEmpty() ) {
			isOrthoMetaPara = list.isOrthoMetaPara;
		}
		
		if ( type == NOT_SET ) 
			type = list.type;
		
		if ( type != list.type )
			return false;
		
		locantList.addAll(list.locantList);
		return true;
	}

	/**
	 * Inserts at the front with no type check and no ortho/meta/para update.
	 */
	public void addFirstLocant(Locant locant) {
		locantList.add(0, locant);
	}

	private void setOrthoMetaPara(Locant locant) {
		if ( locantList.isEmpty() && locant instanceof SimpleLocant ) {
			isOrthoMetaPara = ((SimpleLocant)locant).isOrthoMetaPara();
		}
		
	}

	public void setParentIndex(int parentIndex) {
		for (int i = 0; i < locantList.size(); i++) 
			locantList.get(i).setParent(parentIndex);
	}

	/**
	 * Exact-class checks come first, so those classes get their own type even if they also pass a
	 * later instanceof test; the instanceof group maps subclasses too.
	 */
	private static int getLocantType(Locant locant) {
		if (locant.getClass() == FusedLocant.class)
			return FUSED_LOCANTS;
		if (locant.getClass() == RingNumber.class)
			return RING_NUMBERING;
		if (locant.getClass() == BondNumber.class)
			return BOND_NUMBERING;
		if (locant instanceof SimpleLocant || locant instanceof AtomLocant
				|| locant instanceof SpecialLocant || locant instanceof StereoNumber) 
			return SIMPLE_LOCANTS;
		if (locant.getClass() == ComplexLocant.class)
			return COMPLEX_LOCANTS;
		if (locant.getClass() == IonNumber.class)
			return ION_NUMBERING;
		return NOT_SET;
	}

	public int size() {
		return locantList == null ? 0 : locantList.size();
	}

	/**
	 * Ring numbering joins with '.' inside brackets (e.g. [2.2.1]), complex locants with ':', and
	 * every other type with ','; a list starting with a stereo number is wrapped in parentheses.
	 */
	public String toString() {
		String stringValue = "";
		char separator = ',';
		switch (type) {
		case NOT_SET:
			return "";
		case RING_NUMBERING:
			separator = '.';
			break;
		case BOND_NUMBERING:
		case SIMPLE_LOCANTS:
			separator = ',';
			break;
		case COMPLEX_LOCANTS:
			separator = ':';
			break;
		}
		for (int i = 0; i < locantList.size(); i++) {
			if (i > 0)
				stringValue += separator;
			stringValue += locantList.get(i).toString();
		}
		if (separator == '.')
			stringValue = "[" + stringValue + "]";
		// check for stereo
		if (size() > 0 && getLocant(0) instanceof StereoNumber)
			stringValue = "(" + stringValue + ")";
		return stringValue;
	}

	public String getValue() {
		return toString();
	}

	public String getTypeInString() {
		switch (type) {
		case NOT_SET:
			return "NOT_SET";
		case RING_NUMBERING:
			return "RING_NUMBERING";
		case BOND_NUMBERING:
			return "BOND_NUMBERING";
		case SIMPLE_LOCANTS:
			return "SIMPLE_LOCANTS";
		case COMPLEX_LOCANTS:
			return "COMPLEX_LOCANTS";
		case ION_NUMBERING:
			return "ION_NUMBERING";
		case FUSED_LOCANTS:
			return "FUSED_LOCANTS";
		default:
			return "ERROR " + type;
		}
	}

	public boolean contains(Locant locant) {
		return locantList.contains(locant);
	}
	public boolean containsAll(LocantList locantList) {
		return this.locantList.containsAll(locantList.locantList);
	}

	/**
	 * True only for one simple locant holding the value that SimpleLocant renders as beta.
	 */
	public boolean isBeta() {
		if (type == SIMPLE_LOCANTS && size() == 1)
			return getLocant(0).getValue() == 2147483645; 
		return false;
	}

	public boolean hasCis() {
		for (Locant l : locantList) {
			if (l.isCis())
				return true;
		}
		return false;
	}
	public boolean hasTrans() {
		for (Locant l : locantList) {
			if (l.isTrans())
				return true;
		}
		return false;
	}

	/**
	 * A single ortho/meta/para locant does not count as single, since expandOMP can turn it into
	 * two locants.
	 */
	public boolean isSingleLocant() {
		return locantList.size() == 1 && !isOrthoMetaPara;
	}

	/**
	 * Shortcut to perform numeric comparison with a single locant
	 * Returns value of SimpleLocant or -42
	 */
	public int getSimpleLocantValue() {
		// The -42 result means the list holds zero, several, or a non-simple locant.
		SimpleLocant l = getSimpleLocant();
		if (l != null)
			return l.getValue();
		return -42;
	}

	/**
	 * Gets a single locant in a locant list.
	 */
	public Locant getSingleLocant() {
		if (locantList.size() != 1)
			return null;
    	Locant l = locantList.get(0);
		return l;
	}

	public SimpleLocant getSimpleLocant() {
		Locant l = getSingleLocant();
		if (l instanceof SimpleLocant)
			return (SimpleLocant)l;
		return null;
	}

	public static LocantList create(Locant ... locants) {
		LocantList res = new LocantList();
		for (Locant locant : locants)
			res.tryAddLocant(locant);
		return res;
	}

	public static LocantList simpleList(int ... locants) {
		LocantList res = new LocantList();
		for (int locant : locants)
			res.tryAddLocant(new SimpleLocant(locant));
		return res;
	}
	public static LocantList simpleList(Locant l) {
		LocantList res = new LocantList();
		res.tryAddLocant(l);
		return res;
	}
	public boolean isAllNumGreek() {
		for (Locant l : locantList)
			if (!l.isNumGreekLocant())
				return false;
		return true;
	}
	/**
	 * Sorts in place, ascending by getSortOrder, so a plain number sorts before its lettered
	 * forms.
	 */
	public static void sort(ArrayList<Locant> locants) {
		Collections.sort(locants, new Comparator<Locant>() {
			public int compare(Locant o1, Locant o2) {
				int res = o1.getSortOrder() - o2.getSortOrder();
				return res;
			}});
	}

	public boolean is(Locant l) {
		return l.equals(getSingleLocant());
	}

	/**
	 * Replaces the last entry without a type check; the list must not be empty.
	 */
	public void changeLastLocant(Locant locant) {
		locantList.set(locantList.size()-1, locant);
	}

	/**
	 * Sets the real locants to a stereo list of empty stereo locants
	 * Returns whether the given locants was accepted
	 */
	public boolean addLocantsToStereo(LocantList locants) {
		// Needs every entry here to be a StereoNumber for the casts. Accepts only when sizes
		// match, all entries are empty and all given locants are SimpleLocant; each position is
		// then replaced by a stereo number carrying the matching locant.
		if (locants.size() != size())
			return false;
		for (Locant l : getLocantsList()) {
			if (!((StereoNumber)l).isEmpty())
				return false;
		}
		for (Locant l : locants.getLocantsList()) {
			if (!(l instanceof SimpleLocant))
				return false;
		}
		for (int i = size(); --i >= 0;) {
			StereoNumber s = (StereoNumber)getLocant(i);
			locantList.set(i, s.withLocant((SimpleLocant)locants.getLocant(i)));
		}
		return true;
	}

}
