/*
 * Represents one parsed part of a chemical name as a node in a tree and builds its molecule. Each
 * node holds suffixes, substituent child nodes, modifiers such as hydro, stereo locants, and
 * locants given before it or in its parent. The molecule is built lazily: getParentMol creates and
 * caches the bare parent through the subclass's createParentMolecule, getMol then runs generate
 * once, and getLocantMap indexes atoms by the locant keywords stored in their alias strings.
 * generate applies modifiers, connects suffixes, connects each child at points found by locant,
 * ester keyword, default key or equivalent atoms, and then applies stereo and parent locants.
 * getCompleteStructureClear finishes a top-level node by resolving delayed stereo data groups and
 * clearing the helper labels.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.parse.HeteroAtomStr;
import beldetia.naming.n2s.parse.Modifier;
import beldetia.naming.n2s.parse.Radical;
import beldetia.naming.n2s.parse.SaltEnding;
import beldetia.naming.n2s.parse.Suffix;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must supply createParentMolecule and cloneMe, and they change behaviour by overriding
 * predicates such as isCyclic, isChain, hasDefaultLocants and getConnectionPointInParent, which
 * all return false or null here.
 */
public abstract class Str extends Token {

	public Str() {}

	public Str(String name) {
		super(name);
	}

	//****************************** MODIFIERS ******************************************

	private Modifier.Set<Str> modifiers = new Modifier.Set<Str>();

	/**
	 * Modifiers are only collected here; generate applies them all in one step before any suffix
	 * or substituent is connected.
	 */
	public void add(Modifier<Str> mod) {
		modifiers.add(mod);
	}

	//****************************** SUBSTITUENTS *************************************

	public List<Str> substituents = null;

	/**
	 * The substituents list stays null until the first substituent is added, so null is how "no
	 * substituents" is expressed here and in substituentCount and isModified.
	 */
	public boolean hasSubstituents() {
		return substituents != null;
	}

	public void addSubstituent(Str substituent) {
		addSubstituent(null, substituent);
	}

	/**
        * @param locant null if no specified locant
        */
	public void addSubstituent(Locant locant, Str substituent) {
		addSubstituent(locant, substituent, false);
	}

	/**
        * @param locant null if no specified locant
        */
	public void addSubstituent(Locant locant, Str substituent, boolean prepend) {
		// The first substituent always creates the list and falls through. After that, for "oxy",
		// "thio" or a "sulfan" carrying a "yl" suffix with standard valence and exactly one child,
		// each further substituent is passed down to that child. The forwarding call does not pass
		// the prepend flag on.
		if(substituents == null)
			substituents = new ArrayList<Str>();
		else if((is("oxy") || is("sulfan") && hasSuffixName("yl") || is("thio")) && substituents.size() == 1 && hasStandardValence()) {
			substituents.get(0).addSubstituent(locant, substituent);
			return;
		}
		// A null locant leaves any locantInParent already on the substituent untouched instead of
		// clearing it.
		if(locant != null)
			substituent.locantInParent = LocantList.simpleList(locant);
		if(prepend)
			substituents.add(0, substituent);
		else
			substituents.add(substituent);
		// The back-reference lets getAtom fall back to the parent's Greek-letter locants, and
		// setRadical uses it to allow "ylene" suffixes.
		substituent.parent = this;
	}

	public void removeSubstituent(Str substituent) {
		// Both removal methods need the substituents list to exist; with no substituents the list
		// is null.
		substituents.remove(substituent);
	}

	public void removeSubstituent(int index) {
		substituents.remove(index);
	}

	public int substituentCount() {
		if(substituents == null)
			return 0;
		else
			return substituents.size();
	}

	//********************************* LOCANT IN PARENT ***********************************

	public LocantList locantInParent = null;

	/**
	 * locantInParent holds where this part attaches in its parent. A top-level node may also spend
	 * it on a suffix in getConnectionPoints(Suffix), and getCompleteStructureClear throws if any
	 * of it is left.
	 */
	boolean hasLocant() {
		return locantInParent != null;
	}

	public void setLocantInParent(Locant l) {
		if(l == null)
			locantInParent = null;
		else
			locantInParent = LocantList.simpleList(l);
	}

	public LocantList getLocantInParent() {
		return locantInParent;
	}

	//************************************ PARENT ***********************************

	Str parent;

	public Str getParent() {
		return parent;
	}

	public void setParent(Str parent) {
		this.parent = parent;
	}

	public boolean hasParent() {
		return parent != null;
	}

	//*************************************************************************************

	public boolean isCyclic() {
		// Defaults to false; needsLocant, acceptsAne, getAtomGreek and shiftGreekLocants branch on
		// the override.
		return false;
	}

	public boolean isMonoAtomic() {
		return false;
	}

	public boolean isMarkush() {
		return false;
	}

	/**
	 * Names ending in "ic " with a trailing space count, as does any suffix of type ACETATE or ending in
	 * " acid".
	 */
	public boolean isAcid() {
		// The "ate" and "ite" endings are checked before the documented ones, so a name such as
		// "sulfite" counts as an acid even with no suffixes.
		if(name.endsWith("ate") || name.endsWith("ite"))
			return true;
		if(name.endsWith(" acid") || name.endsWith("ic "))
			return true;
		if(suffixes != null)
			for(Suffix s : suffixes)
				if(s.getType() == Suffix.ACETATE || s.getName().endsWith(" acid"))
					return true;
		return false;
	}

	public boolean isAlcohol() {
		// Looks the suffix up with UtilLegacy.isName, so the match follows that helper's name
		// comparison rather than plain equality.
		return getSuffix("ol") != null;
	}

	public boolean isAmine() {
		return is("amine") || getSuffix("amine") != null;
	}

	public boolean isYlene() {
		if(getName().endsWith("ylene"))
			return true;
		if(hasSuffixName("ylene"))
			return true;
		return false;
	}

	public boolean isSalt() {
		// Only a part with exactly one suffix can be a salt; a second suffix of any kind makes
		// this false.
		if(suffixes != null && suffixes.size() == 1) {
			Suffix s = suffixes.get(0);
			if(s.is("salt"))
				return true;
			if(s.is("ide"))
				return true;
		}
		return false;
	}

	public boolean isSaltIde() {
        // An "ide" suffix counts here only when it is not a SaltEnding instance.
        Suffix ide = getSuffix("ide");
        if(ide == null)
            return false;
        if(ide instanceof SaltEnding)
        	return false;
        return true;
	}

	public boolean isEsterParent() {
		if(isAcid())
			return true;
		return false;
	}

	public boolean isChain() {
		return false;
	}

	public boolean needsLocant() {
		// Only cyclic parts can need a locant, and only when they carry a "yl" ending,
		// substituents or suffixes.
		if(isCyclic()) {
			if(hasSuffixName("yl") || substituents != null || suffixes != null)
				return true;
		}
		return false;
	}

	public boolean firstAtomSubstituable() {
		return false;
	}

	public boolean nameEndsWith(String string) {
		return name != null && name.endsWith(string);
	}

	//*********************************** SUFFIXES *********************************************

	public ArrayList<Suffix> suffixes = null;
	/**
	 * Holds the most recently added Radical suffix; setRadical reads its bond value and locant,
	 * and removeSuffix clears it when that suffix goes.
	 */
	public Radical radical = null;

	public int suffixCount() {
		if(suffixes == null)
			return 0;
		else
			return suffixes.size();
	}

	public Suffix getSuffix(int index) {
		return suffixes.get(index);
	}

	public void addSuffix(Suffix suffix) {
		// Creates the list lazily, so addSuffix also works on a part that had no suffixes.
		if(suffixes == null) {
			suffixes = new ArrayList<Suffix>();
		}
		// A hydrazide takes over every acid-type suffix with the same multiplicity: it copies that
		// suffix's locant and removes it. For example, an "oic acid" with multiplicity 1 followed
		// by a "hydrazide" with multiplicity 1 leaves only the hydrazide, placed at the acid's
		// locant.
		if(suffix.is("hydrazide")) {
			/* hydrazide of a carboxylic acid. */
			Iterator<Suffix> it = suffixes.iterator();
			while(it.hasNext()) {
				Suffix s = it.next();
				if(s.getMultiplicity() == suffix.getMultiplicity() && (s.is("ic acid") || s.is("oic acid") || s.is("carboxylic acid") || s.is("ic ") || s.is("oic ") || s.is("carboxylic "))) {
					suffix.setLocant(s.getLocant());
					it.remove();
				}
			}
		}
		// An "on" suffix without a locant right after an "ol" suffix without a locant is rejected,
		// because both would fall back to default positions.
		if(suffix.is("on") && !suffix.hasLocant()) {
			if(!suffixes.isEmpty()) {
				Suffix s = suffixes.get(suffixes.size() - 1);
				if(s.is("ol") && !s.hasLocant())
					throw new RuntimeException("olone");
			}
		}
		// A later Radical suffix replaces an earlier one in the radical field.
		if(suffix instanceof Radical)
			radical = (Radical) suffix;
		suffixes.add(suffix);
	}

	public void addSuffixes(List<Suffix> suffixes) {
		if(suffixes == null)
			return;
		for(Suffix s : suffixes)
			addSuffix(s);
	}

	public boolean removeSuffixName(String name) {
		// Removes only the first suffix that matches by name. Unlike removeSuffix, it leaves the
		// radical field as it was.
		Suffix s = getSuffix(name);
		if(s == null)
			return false;
		suffixes.remove(s);
		return true;
	}

	public void removeSuffix(Suffix toRemove) {
		suffixes.remove(toRemove);
		if(radical == toRemove)
			radical = null;
	}

	public boolean remove(Suffix toRemove) {
		// Matches by identity. Returning right after the removal keeps the for-each loop from
		// moving on over the changed list. Atoms marked "merged" by addBond are kept because they
		// now belong to the parent.
		for(Suffix s : suffixes) {
			if(s != toRemove)
				continue;
			suffixes.remove(s);
			for(MolAtom a : toRemove.getGeneratedAtoms()) {
				if(!a.containsPropertyKey("merged"))
					getMol().removeAtom(a);
			}
			return true;
		}
		return false;
	}

	public Suffix getSuffix(String name) {
		// Returns the first suffix that matches, so with two suffixes of the same name the later
		// one is never returned here.
		if(suffixes == null)
			return null;
		for(Suffix s : suffixes)
			if(UtilLegacy.isName(s.getName(), name))
				return s;
		return null;
	}

	public boolean hasExplicitRadical() {
		// getParentMol builds the parent molecule if it does not exist yet. Atom 0 having a
		// radical, a bare "yl" name other than "biphenyl", or a Radical suffix each count as an
		// explicit radical.
		if(getParentMol().getAtom(0).getRadical() > 0)
			return true;
		if(getName().endsWith("yl") && !is("biphenyl") && suffixCount() == 0)
			return true;
		return radical != null;
	}

	//********************************** SUBSTITUENTS *******************************************

	public Str getSubstituent(String name) {
		if(substituents == null)
			return null;
		for(Str s : substituents)
			if(UtilLegacy.isName(s.getName(), name))
				return s;
		return null;
	}

	public boolean hasSuffixName(String name) {
		// The "yl" ending in the name itself satisfies a query for "yl", even when there is no
		// such suffix object.
		if(name == "yl" && getName().endsWith("yl"))
			return true;
		return getSuffix(name) != null;
	}

	//********************************** HYDRO ***********************************************

	public void addHydro(Hydro hydro) {
		// Hydro entries share the modifier set, so getHydros and handleRemainingHydro find them by
		// class.
		modifiers.add(hydro);
	}

	public void addHydros(LocantList ll, Hydro hydro) {
		// The locants are set before storing, so handleRemainingHydro, which expects unapplied
		// hydros to have no locants, does not handle these.
		hydro.setLocants(ll);
		addHydro(hydro);
	}

	//********************************* STEREOS ***********************************************

	public LocantList stereos;

	/**
	 * The first list passed in is kept as the object itself, and later lists are merged into it
	 * with tryAddLocant.
	 */
	public void addStereo(LocantList stereos) {
		if(this.stereos == null)
			this.stereos = stereos;
		else
			this.stereos.tryAddLocant(stereos);
	}

	boolean isCis() {
		return stereos != null && stereos.hasCis();
	}

	boolean isTrans() {
		return stereos != null && stereos.hasTrans();
	}

	private List<StereoNumber> getBondStereos() {
		// Returns null only when there are no stereos at all, and otherwise a possibly empty list.
		// setDefaultBondLocants treats null and a size mismatch the same way.
		if(stereos == null)
			return null;
		List<StereoNumber> res = new ArrayList<StereoNumber>();
		for(Locant s : stereos.getLocantsList()) {
			if(s instanceof StereoNumber) {
				StereoNumber sn = (StereoNumber) s;
				if(sn.isBondStereo() && !sn.isEmpty())
					res.add(sn);
			}
		}
		return res;
	}

	//****************************** LOCANTS *************************************************

	public boolean tryAddLocantsBefore(LocantList locants, boolean cautious) {
		// Tries the uses in a fixed order: an all-Greek list is stored for handleAlphaBeta, then
		// the list is offered to a suffix, then it is stored as locantsBefore if the subclass has
		// default locants. A false result lets the caller attach the list elsewhere.
		if(addNumGreekLocants(locants))
			return true;
		if(useLocantsForSuffixes(locants, cautious))
			return true;
		if(hasDefaultLocants()) {
			locantsBefore = locants;
			return true;
		}
		return false;
	}

	/**
	 * Set only by addNumGreekLocants; handleAlphaBeta reads it when the complete structure is
	 * cleared.
	 */
	private LocantList numGreekLocants;

	private boolean addNumGreekLocants(LocantList locants) {
		if(!locants.isAllNumGreek())
			return false;
		numGreekLocants = locants;
		return true;
	}

	protected boolean useLocantsForSuffixes(LocantList locants, boolean cautious) {
		// Suffixes whose name starts with "an" are skipped. An "ide" suffix, or a "yl" suffix in
		// cautious mode, stops the search. The first suffix without a locant whose multiplicity
		// equals the expanded list size takes the list if every locant exists here. For example, a
		// diol with multiplicity 2 and a two-locant list gets both locants.
		if(suffixes == null)
			return false;
		for(Suffix s : suffixes) {
			if(s.getName().startsWith("an")) continue;
			if(s.is("ide"))
				return false;
			if(cautious && s.getName().startsWith("yl"))
				return false;
			if(s.hasLocant()) continue;
			LocantList ll = locants.expandOMP(s.getMultiplicity());
			// When the first fitting suffix cannot resolve the locants, the method returns false
			// at once instead of trying later suffixes.
			if(s.getMultiplicity() == ll.size()) {
				if(hasLocants(ll)) {
					s.setLocant(ll, this);
					return true;
				} else
					return false;
			}
		}
		return false;
	}

	public boolean addLocantsBefore(LocantList locants) {
		return addLocantsBefore(locants, true);
	}

	private boolean addLocantsBefore(LocantList locants, boolean allowRecursion) {
		// For "androst" the locants are accepted but not stored anywhere.
		if(is("androst"))
			return true;
		if(tryAddLocantsBefore(locants, false))
			return true;
		// The recursive call allows recursion again, so the locants can travel down a chain of
		// single-child substituents until one of them accepts them.
		if(substituents != null && substituents.size() == 1 && allowRecursion && substituents.get(0).addLocantsBefore(locants, true))
			return true;
		// An existing locantInParent is never overwritten; the false result signals that the
		// locants could not be used.
		if(locantInParent != null)
			return false;
		locantInParent = locants;
		return true;
	}

	/**
	 * Starts as an empty list rather than null. getLocantsBefore returns it only when it holds a
	 * locant and otherwise falls back to locantInParent.
	 */
	public LocantList locantsBefore = new LocantList();

	public void setLocantBefore(Locant l) {
		locantsBefore.tryAddLocant(l);
	}

	public LocantList getLocantsBefore() {
		if(locantsBefore != null && locantsBefore.hasLocant())
			return locantsBefore;
		else
			return locantInParent;
	}

	//****************************** LOCANT RELATED ***********************************

	@Override
	public String getValue() {
		// Str parts report an empty value, so consumeAtom, which needs a one-character value, does
		// nothing for them unless a subclass overrides getValue.
		return "";
	}

	public boolean acceptsAne() {
		if(isCyclic())
			return true;
		else
			return false;
	}

	/**
	 * Is there a location in this to which all locants in l can be applied to?
	 */
	public boolean hasLocants(LocantList locants) {
		// Locant.Pers and a null list are accepted without a lookup. Otherwise every locant must
		// resolve through hasLocant, which uses strict Greek handling.
		if(locants == null || locants == Locant.Pers)
			return true;
		for(Locant l : locants.getLocantsList())
			if(!hasLocant(l))
				return false;
		return true;
	}

	public boolean hasDefaultLocants() {
		return false;
	}

	boolean hasStandardValence() {
		// Only the first locant of each suffix is checked. A NonStdValenceLocant there marks the
		// part as non-standard and stops the forwarding in addSubstituent.
		if(suffixes == null)
			return true;
		for(Suffix s : suffixes) {
			LocantList l = s.getLocant();
			if(l.hasLocant() && l.getLocant(0) instanceof NonStdValenceLocant) {
				return false;
			}
		}
		return true;
	}

	//***************************** OTHER *************************************************

	public boolean spaceSeparated = false;

	public boolean isSpaceSeparated() {
		return spaceSeparated;
	}

	public void setSpaceSeparated(boolean value) {
		spaceSeparated = value;
	}

	/**
	 * When set, getEsterificationWithLocant also searches two bonds away and accepts an oxygen
	 * that is not marked as an ester point.
	 */
	public boolean mustBeEster = false;

	public boolean explicitSingle = false;

	public boolean isExplicitSingle() {
		return explicitSingle;
	}

	public void setExplicitSingle(boolean isExplicitSingle) {
		this.explicitSingle = isExplicitSingle;
	}

	public boolean isRoot = false;

	public boolean isRoot() {
		return isRoot;
	}

	public void setRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}

	/**
	 * Counted by getConnectionCount, where a substituent weighs as many connections as its
	 * multiplicity.
	 */
	public int multiplicity = 1;

	/**
	 * Field names of data groups that generate attaches to atoms whose chirality can only be set
	 * once the whole structure exists; handleDelayedActions reads them and ungroups each one it
	 * resolves.
	 */
	private static final String STEREO_CANDIDATE = "stereo_candidate";
	private static final String STEREO_DELAYED = "stereo_delayed";

	//************************************************************************************

	private Molecule _mol;

	/**
	 * Reads the atom that setRadical or setRadical(MolAtom, int) stored in the molecule's
	 * properties; it is null if neither has run on this molecule.
	 */
	public static MolAtom getRadical(Molecule m) {
		return (MolAtom) m.properties().getObject("radicalAtom");
	}

	@Override
	public Str clone() {
		// The copy gets no molecule and no locant map, so it rebuilds both from
		// createParentMolecule. Substituents are copied through cloneMe and suffixes through
		// clone.
		Str res = (Str) super.clone();
		res._mol = null;
		res._locantMap = null;
		if(substituents != null) {
			res.substituents = new ArrayList<Str>(substituents.size());
			for(Str s : substituents)
				res.substituents.add(s.cloneMe());
		}
		if(suffixes != null) {
			res.suffixes = new ArrayList<Suffix>(suffixes.size());
			for(Suffix s : suffixes) {
				res.suffixes.add(s.clone());
			}
		}
		this.modifiers = this.modifiers.clone();
		return res;
	}

	public abstract Str cloneMe();

	/**
	 * The flag is ignored here; subclasses can override this to tell deep and shallow copies
	 * apart.
	 */
	public Str cloneMe(boolean alwaysDeep) {
		return cloneMe();
	}

	/**
	 * Generates the complete structure; a structure that was already requested is generated again.
	 */
	public Molecule getCompleteStructure() {
		// The "getCompleteStructure" property marks a molecule that was already handed out. On a
		// second call the cache, locant map and generation flags are reset, so the structure is
		// built again from a new parent instead of being extended twice.
		if(_mol != null && Util.getProperty(_mol, "getCompleteStructure") != null) {
			_mol = null;
			_locantMap = null;
			generated = generating = false;
		}
		// getMol runs generate before setRadical, so the radical atom is chosen from the fully
		// built molecule.
		checkState(getMol());
		setRadical();
		checkState(_mol);
		_mol.setProperty("getCompleteStructure", "called");
		return _mol;
	}

	private void checkState(Molecule mol) {
		// The check runs only when assertions are enabled.
		assert doCheckState(mol);
	}

	private boolean doCheckState(Molecule mol) {
	    return true;
	}

	/**
	 * Returns the complete top-level structure with numbering, data groups and helper bond flags cleared.
	 */
	public Molecule getCompleteStructureClear() {
		// getCompleteStructure and handleAlphaBeta act on the same cached molecule, so the
		// Greek-letter chirality swaps happen before the delayed stereo groups are resolved.
		Molecule res = getCompleteStructure();
		handleAlphaBeta();
		res = handleDelayedActions(res);
		// Any locant still pending at top level means it never found a place, so the name is
		// rejected instead of giving a partial structure.
		if(locantInParent != null && locantInParent.hasLocant())
			throw new RuntimeException("locantInParent in toplevel structure: " + locantInParent.toString() + " - " + this);
		if(locantsBefore != null && locantsBefore.hasLocant())
			throw new RuntimeException("locantsBefore in toplevel structure: " + locantsBefore.toString() + " - " + this);
		// Any atom chirality other than 0 or 3 marks the structure as absolute stereo; the first
		// such atom ends the scan.
		int i = res.getAtomCount();
		while(--i >= 0) {
			int chirality = res.getChirality(i);
			if(chirality != 0 && chirality != 3) {
				res.setAbsStereo(true);
				break;
			}
		}
		// A null result means partial aromaticity could not be removed, and that is reported as an
		// error.
		Molecule dearomatized = Dearomatizer.removePartialAromatization(res);
		if(dearomatized == null)
			throw new RuntimeException("Partially aromatic: " + res.toFormat("cxsmiles"));
		res = dearomatized;
		// clearAll runs after dearomatization so that the helper labels are still present while it
		// works, and are removed only from the final molecule.
		clearAll(res);
		if(res.getDim() > 0)
			Cleaner.clean(res, res.getDim(), null);
		checkState(res);
		return res;
	}

	private Molecule handleDelayedActions(Molecule m) {
		// Each pass tries every delayed and candidate data group. A delayed group that fails is
		// retried with the mapped code from uppercaseStereo.
		boolean hadSuccess = false;
		boolean hadFailure = false;
		for(Sgroup sg : m.getSgroupArray()) {
			if(sg instanceof DataSgroup) {
				DataSgroup data = (DataSgroup) sg;
				String key = data.getFieldName();
				if(key.equals(STEREO_DELAYED)) {
					MolAtom a = data.getAtom(0);
					int chirality = Integer.parseInt(data.getData());
					boolean success = StereoNumber.setChirality(m, a, chirality);
					if(!success && uppercaseStereo(chirality) != -1)
						success = StereoNumber.setChirality(m, a, uppercaseStereo(chirality));
					if(success)
						m.ungroupSgroup(data);
					hadSuccess |= success;
					hadFailure |= !success;
				} else if(key.equals(STEREO_CANDIDATE)) {
					MolAtom a = data.getAtom(0);
					int chirality = Integer.parseInt(data.getData());
					if(StereoNumber.setChirality(m, a, chirality))
						m.ungroupSgroup(data);
					else
						hadFailure = true;
				}
			}
		}
		// A pass with both successes and failures runs again. Each delayed success ungroups its
		// data group, so the number of delayed groups drops each round and the recursion ends.
		// Candidate successes do not count as successes here.
		if(hadSuccess && hadFailure)
			return handleDelayedActions(m);
		else if(hadFailure && !Ambiguity.stereochemistry.allow())
			throw new RuntimeException("Ambiguous stereodescriptor");
		else
			return m;
	}

	private int uppercaseStereo(int chirality) {
		// Maps 32 to 8 and 64 to 16; any other code gives -1, meaning no retry.
		if(chirality == 32)
			return 8;
		if(chirality == 64)
			return 16;
		return -1;
	}

	public static void clearNumbering(Molecule res) {
		// The short form keeps the "defHydro" marker and all atom properties.
		clearNumbering(res,false);
	}

	static void clearNumbering(Molecule res,boolean full) {
		int i = res.getAtomCount();
		while(--i >= 0) {
			MolAtom a = res.getAtom(i);
			// Markush aliases are kept in both modes. In the non-full mode, an alias that contains
			// "defHydro" is reduced to exactly "defHydro" instead of being cleared.
			if(!MarkushStr.isMarkush(a.getAliasstr())) {
				boolean defHydro = !full && a.getAliasstr() != null && a.getAliasstr().contains("defHydro");
				a.setAliasstr(defHydro ? "defHydro" : null);
			}
			if(full) {
				a.setExtraLabel(null);
			}
			// Full clearing drops every atom property except "TEXTNOTES", which is put back after
			// clearProperties.
			if(full && a.propertyCount() > 0) {
				Object notes = a.getProperty("TEXTNOTES");
				a.clearProperties();
				if(notes != null)
					a.putProperty("TEXTNOTES", notes);
			}
		}
	}

	static void clearAll(Molecule res) {
		// Bit 9 is the flag that addUpDown and getCurrentStereoLigand add to bond flags; clearing
		// it turns, for example, flags 0x211 into 0x011. All data groups, including unresolved
		// stereo ones, are removed as well.
		clearNumbering(res,true);
		for(MolBond b : res.getBondArray()) {
			b.setFlags(b.getFlags() & ~(1 << 9));
		}
		for(Sgroup g : res.getSgroupArray()) {
			if(g instanceof DataSgroup)
				res.ungroupSgroup(g);
		}
	}

	private boolean handleAlphaBeta() {
		// Returns false when there are no Greek locants, or as soon as a letter other than 'a' or
		// 'b' is met; the caller ignores the result.
		if(numGreekLocants == null)
			return false;
		for(Locant l : numGreekLocants.getLocantsList())
			if(!handleAlphaBeta((SimpleLocant) l))
				return false;
		return true;
	}

	private boolean handleAlphaBeta(SimpleLocant l) {
		if(l.greekLetter == 'a')
			return true;
		if(l.greekLetter == 'b') {
			// For 'b' the chirality codes 8 and 16 are swapped at the atom numbered by the
			// locant's value; 'a' leaves the atom unchanged.
			MolAtom atom = getAtom(new SimpleLocant(l.getValue()));
			int a = getMol().indexOf(atom);
			int chirality = getMol().getChirality(a);
			if(chirality == 8)
				getMol().setChirality(a, 16);
			else if(chirality == 16)
				getMol().setChirality(a, 8);
			return true;
		}
		return false;
	}

	public void addSimpleBond(Molecule m, MolAtom connectionPoint, MolAtom radical, int bondType) {
		// Both ends are prepared before the bond type is worked out, so neutralised charges and
		// cleared radicals are in place when the bond is added.
		prepareToConnection(connectionPoint);
		prepareToConnection(radical);
		bondType = addUpDown(m, connectionPoint, bondType);
		m.add(new MolBond(connectionPoint, radical, bondType));
	}

	private int addUpDown(Molecule m, MolAtom sourceAtom, int bondType) {
		// Up/down bits are added only to a single bond leaving a ring atom of a part with cis or
		// trans stereo, and only when the part has two connections.
		if(bondType != 1)
			return bondType;
		if(!isCis() && !isTrans())
			return 1;
		if(!Util.isRingAtom(sourceAtom))
			return 1;
		int stereo = getCurrentStereoLigand(m);
		int numLigands = getConnectionCount();
		// An existing stereo bond makes a single connection count as two, so a second ligand is
		// placed relative to it.
		if(stereo != 0 && numLigands == 1)
			numLigands = 2;
		if(numLigands != 2)
			return 1;
		// Without an existing stereo bond, 528 (0x200 | 0x10) is used. For trans, invertUpDown
		// turns it into 0x220. The result ORs in 1, giving 529 for cis and 545 for trans.
		if(stereo == 0)
			stereo = 528;
		if(isTrans())
			stereo = invertUpDown(stereo);
		return 1 | stereo;
	}

	int getConnectionCount() {
		// Each suffix counts once whatever its multiplicity, while each substituent counts its
		// multiplicity. For example, two suffixes plus one substituent with multiplicity 2 give 4.
		int res = 0;
		if(suffixes != null)
			res += suffixes.size();
		if(substituents != null)
			for(Str s : substituents)
				res += s.multiplicity;
		return res;
	}

	private static int invertUpDown(int stereo) {
		// Swaps bit 0x10 for 0x20 or the other way round, keeps bit 9, and drops all other bits.
		// For example, 0x210 becomes 0x220.
		if((stereo & 0x10) != 0) {
			return 0x20 | (stereo & (1 << 9));
		} else
			return 0x10 | (stereo & (1 << 9));
	}

	private int getCurrentStereoLigand(Molecule m) {
		// A molecule without coordinates is cleaned to 2D first. The scan then goes from the last
		// bond and returns the 0x30 bits of the first stereo bond it finds, adding bit 9 when
		// either end is in an OR stereo group.
		if(m.getDim() == 0)
			Cleaner.clean(m, 2, null);
		int i = m.getBondCount();
		while(--i >= 0) {
			MolBond b = m.getBond(i);
			int stereo = b.getFlags() & 0x30;
			if(stereo != 0) {
				if(b.getAtom1().getStereoGroupType() == MolAtom.STGRP_OR || b.getAtom2().getStereoGroupType() == MolAtom.STGRP_OR)
					stereo |= (1 << 9);
				return stereo;
			}
		}
		return 0;
	}

	public static void fuseCleared(Molecule m, Molecule addition) {
		// Only the added molecule's numbering is cleared, so its locant aliases cannot clash with
		// the parent's. When exactly one side has no coordinates, it is cleaned to the other
		// side's dimension before fusing.
		clearNumbering(addition);
		if(m.getDim() == 0 && addition.getDim() > 0) {
			Cleaner.clean(m, addition.getDim(), null);
		} else if(addition.getDim() == 0 && m.getDim() > 0) {
			Cleaner.clean(addition, m.getDim(), null);
		}
		m.fuse(addition);
	}

	//******************************* DISPLAY *********************************************

	@Override
	public void display(String prefix, StringBuilder res) {
		// Prints one line per node and indents children by two more spaces; stereos and hydros go
		// on their own indented lines.
		res.append(prefix);
		if(spaceSeparated)
			res.append("' '");
		if(locantInParent != null)
			res.append(locantInParent).append('-');
		res.append(toString());
		if(suffixes != null) {
			for(Suffix s : suffixes)
				res.append(' ').append(s);
		}
		String subPrefix = prefix + "  ";
		if(stereos != null)
			res.append('\n').append(subPrefix).append(stereos);
		List<Hydro> hydros = getHydros();
		if(hydros != null)
			res.append('\n').append(subPrefix).append(hydros);
		if(substituents != null)
			for(Str sub : substituents) {
				res.append('\n');
				if(sub == null)
					res.append(subPrefix + "[null]");
				else
					sub.display(subPrefix, res);
			}
	}

	//****************************** GENERAL ESTER *********************************************

	public MolAtom getEsterificationPoint() {
		// "defEster" wins over "ester"; null means the part has no esterification point in its
		// locant map.
		MolAtom a = getLocantMap().get("defEster");
		if(a != null)
			return a;
		a = getLocantMap().get("ester");
		if(a != null)
			return a;
		return null;
	}

	public MolAtom[] getParentEsterificationPoints() {
		// The keyword match is case-sensitive, and used points are renamed to "ESTERIFIED", so
		// only atoms with a still-unused lowercase "ester" keyword are returned.
		ArrayList<MolAtom> res = new ArrayList<MolAtom>();
		for(MolAtom a : getParentMol().getAtomArray())
			if(hasKeyword(a, "ester"))
				res.add(a);
		return res.toArray(new MolAtom[res.size()]);
	}

	public MolAtom[] getAllEsterificationPoints() {
		// Only when the parent atoms have no ester keyword are the atoms of the whole generated
		// molecule searched, which also triggers generate.
		MolAtom[] r = getParentEsterificationPoints();
		if(r.length > 0)
			return r;
		ArrayList<MolAtom> res = new ArrayList<MolAtom>();
		for(MolAtom a : getMol().getAtomArray())
			if(hasKeyword(a, "ester"))
				res.add(a);
		return res.toArray(new MolAtom[res.size()]);
	}

	public MolAtom[] getAllChalcogens(int atno) {
		// When any esterification point exists it is returned whatever atno asks for; only
		// otherwise are atoms of that element with one implicit H or a -1 charge collected.
		MolAtom[] r = getAllEsterificationPoints();
		if(r.length > 0)
			return r;
		ArrayList<MolAtom> res = new ArrayList<MolAtom>();
		for(MolAtom a : getMol().getAtomArray())
			if(isOH(a, atno))
				res.add(a);
		return res.toArray(new MolAtom[res.size()]);

	}

	public void removeEsterificationPoint(MolAtom a) {
		// Both keyword forms are replaced, and replaceKeyword discards the locant map, so the next
		// lookup rebuilds it from the changed aliases.
		replaceKeyword(a, "ester", "ESTERIFIED");
		replaceKeyword(a, "defEster", "ESTERIFIED");
	}

	//****************************************

	public int getAtomCountIfKnown() {
		// Returns 0 instead of building the molecule when none is cached.
		if(_mol == null)
			return 0;
		else
			return _mol.getAtomCount();
	}

	//****************************************** PARENT MOL ****************************************************

	private boolean generating = false;
	/**
	 * generating is set before generate runs, so the getMol calls made inside generate return the
	 * partly built molecule instead of starting generation again.
	 */
	private boolean generated = false;

	/**
	 * Counts taken when the parent was created; parentAtoms and parentBonds use them as the length
	 * of the leading part of the atom and bond arrays.
	 */
	private int numParentAtoms;
	private int numParentBonds;

	/**
	 * Set by connect(Str) when no connection point was found; generate then tries default points
	 * and throws if the part stays dangling.
	 */
	private boolean dangling;

	public static final int NO_BOND = -1;

	static final String MERGE_WITH_O = "mergeWithO";
	public static final String MERGE_WITH_N = "mergeWithN";

	/** no side-effects. */
	int getNumParentAtoms() {
		// Reads only the stored count and never builds the molecule.
		return numParentAtoms;
	}

	public boolean isDangling() {
		return dangling;
	}

	protected Molecule getMol() {
		// getParentMol makes sure a parent exists; generate then runs at most once until
		// getCompleteStructure or clone resets the flags.
		getParentMol();
		checkState(_mol);
		if(!generating) {
			generating = true;
			generate();
			generated = true;
		}
		checkState(_mol);
		return _mol;
	}

	public Molecule getMolPublic() {
		return getMol();
	}

	protected void setMol(Molecule mol) {
		_mol = mol;
	}

	public Molecule getParentMol() {
		return getParentMol(false);
	}

	public Molecule getParentMol(boolean recreate) {
		// Without recreate the cached molecule is returned even after generate has grown it. With
		// recreate the locant map is also dropped, so it is rebuilt for the new atoms.
		if(_mol != null && !recreate)
			return _mol;
		if(recreate)
			_locantMap = null;
		_mol = createParentMolecule();
		numParentAtoms = _mol.getAtomCount();
		numParentBonds = _mol.getBondCount();
		return _mol;
	}

	//******************************* MOL FROM PARENT ***********************************************

	/** Must be deterministic: if called multiple times must produce the same result. Do not store the returned molecule directly. */
	public abstract Molecule createParentMolecule();

	public Iterable<MolAtom> parentAtoms() {
		// The views are fixed-length sublists of the current arrays, taken from index 0 up to the
		// counts recorded at creation.
		return Arrays.asList(getParentMol().getAtomArray()).subList(0, numParentAtoms);
	}

	public Iterable<MolBond> parentBonds() {
		return Arrays.asList(getParentMol().getBondArray()).subList(0, numParentBonds);
	}

	/**
         * Can be implemented to produce the final molecule.
         */
        public void generate() {
                // Modifiers and unlocated hydro are applied to the bare parent before any suffix
                // or substituent is attached.
                checkState(getMol());
                modifiers.applyAll(this);
                handleRemainingHydro();
                checkState(_mol);
                // Suffixes whose connect reports true are removed from the list; the others, such
                // as bond suffixes, stay.
                if(suffixes != null) {
                        Iterator<Suffix> it = suffixes.iterator();
                        while(it.hasNext()) {
                                Suffix suffix = it.next();
                                if(suffix.connect(this))
                                        it.remove();
                        }
                }
                checkState(_mol);
                // Substituents are connected in phases: two unlocated ones may first be given the
                // loc1 and loc2 positions, then each connects itself, then the unlocated ones left
                // over are spread over possible roots. If the missing-locant ambiguity is allowed,
                // the spreading is repeated without requiring the counts to match; otherwise any
                // remaining dangling part is an error.
                if(substituents != null) {
                        addDefaultConnectionPointPair(substituents);
                        for(Str s : substituents)
                                s.connectToParent(this);
                        addDefaultConnectionPoints(substituents, false);
                        boolean stillDangling = false;
                        for(Str s : substituents) {
                                if(s.dangling) {
                                        if(!Ambiguity.missingLocant.allow())
                                                throw new RuntimeException("Could not connect to " + this);
                                        else
                                                stillDangling = true;
                                }
                        }
                        if(stillDangling) {
                                addDefaultConnectionPoints(substituents, true);
                                for(Str s : substituents) {
                                        if(s.dangling)
                                                throw new RuntimeException("Could not connect to " + this);
                                }
                        }
                }
                checkState(_mol);
                // Bond stereo flags are written with mask 1008 (0x3F0). Stereo data 1 or 2 is
                // rejected unless stereo ambiguity is allowed. D/L descriptors flip existing
                // chirality. Atom descriptors are stored as data groups, delayed on a known atom
                // or as candidates on every parent atom when the atom is unknown, and
                // handleDelayedActions resolves them later.
                if(stereos != null) {
                        for(Locant stereoLocant : stereos.getLocantsList()) {
                                StereoNumber stereo = (StereoNumber) stereoLocant;
                                if(stereo.isBondStereo()) {
                                        MolBond bond = getBond(stereo);
                                        if(bond != null)
                                                bond.setFlags(stereo.getStereoFlag(), 1008);
                                } else if(stereo.getStereoData() == 1 || stereo.getStereoData() == 2) {
                                        /* endo/exo */
                                        if(!Ambiguity.stereochemistry.allow()) {
                                                throw new RuntimeException("Unsupported endo/exo stereo-descriptor");
                                        }
                                } else if(stereo.isDLconfiguration()) {
                                        changeStereo(_mol, stereo.getStereoData());
                                } else {
                                        MolAtom a = getAtom(stereo);
                                        // ambiguous is a shared sentinel atom, so it is compared
                                        // by identity to tell it apart from a real atom.
                                        if(a == ambiguous) {
                                                if(!Ambiguity.stereochemistry.allow())
                                                        throw new RuntimeException("Ambiguous chiral stereo-descriptor");
                                        } else if(a == null) {
                                                for(MolAtom candidate : parentAtoms())
                                                        attachData(getParentMol(), candidate, STEREO_CANDIDATE, stereo.getChirality());
                                        } else {
                                                attachData(getParentMol(), a, STEREO_DELAYED, stereo.getChirality());
                                        }
                                }
                        }
                }
                // Parent locants that apply themselves are removed; those that do not stay and
                // trigger the top-level check in getCompleteStructureClear.
                if(locantInParent != null) {
                        Iterator<Locant> it = locantInParent.getLocantsList().iterator();
                        while(it.hasNext()) {
                                Locant l = it.next();
                                if(l.applyToParent(this))
                                        it.remove();
                        }
                }
        }

	private void changeStereo(Molecule mol, int configuration) {
		// Only atoms with a chirality bit in 0x18 are touched. Configuration 5 puts them into AND
		// group 1, and any other configuration that differs from getDefaultStereo reverses their
		// chirality. A structure with no such atom throws.
		int defaultStereo = getDefaultStereo();
		boolean hasChiral = false;
		for(int i = 0; i < mol.getAtomCount(); i++) {
			int chirality = mol.getChirality(i);
			if((chirality & 0x18) != 0) {
				hasChiral = true;
				if(configuration == 5) {
					mol.getAtom(i).setStereoGroupType(MolAtom.STGRP_AND);
					mol.getAtom(i).setStereoGroupNumber(1);
				} else if(configuration != defaultStereo)
					mol.setChirality(i, Chem.reverseChirality(chirality));
			}
		}
		if(!hasChiral)
			throw new RuntimeException("D/L modifier on non-chiral structure");
	}

	/* Sets the root atom of the substituent into the achievable atom(s) of the parent.
	 * Does nothing, for example, for more substituents of different types */
	private void addDefaultConnectionPoints(List<Str> substituents, boolean allowAmbiguous) {
		// Only dangling, unlocated, not space-separated substituents take part, and all of them
		// must share one name; a second name makes the method return without connecting anything.
		ArrayList<Str> noLocs = new ArrayList<Str>();
		String subName = null;
		for(Str s : substituents) {
			if(!s.dangling || s.hasLocant() || s.isSpaceSeparated())
				continue;
			if(subName == null)
				subName = s.getName();
			else if(!subName.equals(s.getName()))
				return;
			noLocs.add(s);
		}
		if(noLocs.isEmpty())
			return;
		MolAtom[] possibleRoots = getPossibleRoots();
		// Without ambiguity the number of roots must equal the number of substituents. For
		// example, a carbon with two implicit hydrogens yields two roots, so two identical
		// unlocated substituents both go there. With ambiguity, substituents beyond the number of
		// roots stay dangling.
		if(allowAmbiguous || possibleRoots.length == noLocs.size()) {
			int n = 0;
			for(Str s : noLocs) {
				if(n >= possibleRoots.length)
					break;
				connect(s, possibleRoots[n++]);
				// The connected substituents are taken out of the list because connect(Str,
				// MolAtom) leaves their dangling flag set, and the dangling check in generate
				// would otherwise reject them.
				substituents.remove(s);
			}
		}
	}

	private MolAtom[] getPossibleRoots() {
		// valenceCheck runs first so the implicit hydrogen count is current. Each atom appears
		// once per implicit hydrogen, and oxygen is skipped unless the part is "peroxide" or
		// "borate".
		List<MolAtom> res = new ArrayList<MolAtom>();
		for(MolAtom a : parentAtoms()) {
			a.valenceCheck();
			if(a.getAtno() == 8 && !is("peroxide") && !is("borate"))
				continue;
			int i = Util.getImplicitHcount(a);
			while(--i >= 0)
				res.add(a);
		}
		return res.toArray(new MolAtom[res.size()]);
	}

	private MolAtom[] getPerLocations() {
		// Searches every generated atom, not only parent atoms. Carbon appears once per implicit
		// hydrogen, and one entry is removed for each atom named by a hydro locant. Fewer than two
		// remaining places throws.
		List<MolAtom> res = new ArrayList<MolAtom>();
		for(MolAtom a : getAllAtoms()) {
			a.valenceCheck();
			if(a.getAtno() == 6) {
				int i = Util.getImplicitHcount(a);
				while(--i >= 0)
					res.add(a);
			}
		}
		for(Hydro h : modifiers.getAll(Hydro.class)) {
			for(MolAtom a : getAtoms(h.getLocants()))
				res.remove(a);
		}
		if(res.size() < 2)
			throw new RuntimeException("per without at least two locations");
		return res.toArray(new MolAtom[res.size()]);
	}

	private MolAtom[] getAllAtoms() {
		return getMol().getAtomArray();
	}

	protected void connectToParent(Str parent) {
		// Subclasses can override this hook to attach themselves differently; the default lets the
		// parent find the connection points.
		parent.connect(this);
	}

	private void addDefaultConnectionPointPair(List<Str> substituents) {
		// Any non-salt suffix disables this pairing. Exactly two unlocated, not space-separated
		// substituents are needed; a third makes the method return without changes.
		if(hasConnectableSuffixes())
			return;
		Str noLoc1 = null;
		Str noLoc2 = null;
		for(Str s : substituents) {
			if(s.hasLocant() || s.isSpaceSeparated())
				continue;
			if(noLoc1 == null)
				noLoc1 = s;
			else if(noLoc2 == null)
				noLoc2 = s;
			else
				return;
		}
		if(noLoc2 == null)
			return;
		if(hasLoc12()) {
			noLoc1.setLocantInParent(SpecialLocant.loc1);
			noLoc2.setLocantInParent(SpecialLocant.loc2);
		}
	}

	private boolean hasLoc12() {
		// The "A" variants are used only when the main pair is incomplete and the default-locant
		// ambiguity is allowed.
		MolAtom a1 = getLocantMap().get("loc1");
		MolAtom a2 = getLocantMap().get("loc2");
		if(a1 == null || a2 == null) {
			a1 = getLocantMap().get("loc1A");
			a2 = getLocantMap().get("loc2A");
			if(a2 == null || !Ambiguity.defaultLocant.allow())
				return false;
		}
		return true;
	}

	private boolean hasConnectableSuffixes() {
		// Only suffixes of a type other than SALT count as connectable.
		if(suffixes == null)
			return false;
		for(Suffix s : suffixes) {
			if(s.getType() != Suffix.SALT)
				return true;
		}
		return false;
	}

	private void handleRemainingHydro() {
		int noLocant = 0;
		Hydro noLocantHydro = null;
		// Every unapplied hydro must have the same type as the first one, because mixed
		// hydrogenations without locants cannot be placed.
		for(Hydro hydro : modifiers.getUnapplied(Hydro.class)) {
			assert hydro.getLocants() == null;
			if(noLocantHydro == null)
				noLocantHydro = hydro;
			else if(hydro.getType() != noLocantHydro.getType()) {
				/* dissimilar hydrogenations require multiplicative prefixes,
				 * so they won't have the same multiplicity. */
				throw new RuntimeException("Dissimilar hydrogenation without locants");
			}
			noLocant++;
		}
		if(noLocant > 0) {
			// Hydro type 1 cannot be placed without a locant and is rejected before any atom is
			// changed.
			if(noLocantHydro.getType() == 1)
				throw new RuntimeException("dehydro without locant");
			// Every parent atom is saturated, and the atoms that changed and still have an
			// implicit hydrogen are counted. For example, one hydro modifier with two such atoms
			// changed gives "Partial hydrogenation", and no atom changed gives "Unknown
			// hydrogenation".
			int done = 0;
			for(MolAtom a : parentAtoms()) {
				if(hydrogenize(a, 1) && Util.getImplicitHcount(a) > 0)
					done++;
			}
			if(done > noLocant)
				throw new RuntimeException("Partial hydrogenation without locants");
			if(done == 0)
				throw new RuntimeException("Unknown hydrogenation without locants");
		}
	}

	private int hydrogenize(MolBond b) {
		// Bonds to terminal atoms are left as they are. A double bond scores one for each end with
		// an implicit hydrogen, and an aromatic bond scores half of that, so 2 ends give 1.
		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();
		if(a1.getBondCount() == 1 || a2.getBondCount() == 1)
			return 0;
		if(b.getType() == MolBond.DOUBLE) {
			b.setType(MolBond.SINGLE);
			int res = 0;
			if(Util.getImplicitHcount(a1) > 0)
				res++;
			if(Util.getImplicitHcount(a2) > 0)
				res++;
			return res;
		} else if(b.getType() == MolBond.AROMATIC) {
			b.setType(MolBond.SINGLE);
			int res = 0;
			if(Util.getImplicitHcount(a1) > 0)
				res++;
			if(Util.getImplicitHcount(a2) > 0)
				res++;
			return res / 2;
		} else
			return 0;
	}

	public boolean connect(Suffix suffix) {
		// Bond suffixes set the bond type and return false so they stay in the list. A top-level
		// "ylene" sets a double bond unless an amine suffix with multiplicity 2 is present, and
		// returns true so generate drops it.
		if(suffix.is("en") || suffix.is("ene")) {
			setBond(suffix, 2);
			return false;
		} else if(suffix.is("ylene") && parent == null) {
			Suffix amine = getSuffix("amine");
			if(amine == null || amine.getMultiplicity() != 2)
				setBond(suffix, 2);
			return true;
		} else if(suffix.is("yn") || suffix.is("yne")) {
			setBond(suffix, 3);
			return false;
		}
		if(suffix.nothingToGenerate())
			return false;
		MolAtom[] connectionPoints = getConnectionPoints(suffix);
		if(connectionPoints == null)
			return false;
		// Charge suffixes add +1, or +1 or -1 from the "+" or "-" value, at each connection point;
		// any other value leaves the charges unchanged.
		if(suffix.is("ium") || suffix.is("onium")) {
			for(MolAtom a : connectionPoints)
				a.setCharge(a.getCharge() + 1);
			return false;
		} else if(suffix.is("ion")) {
			int charge;
			if(suffix.getValue().equals("+"))
				charge = 1;
			else if(suffix.getValue().equals("-"))
				charge = -1;
			else
				return false;
			for(MolAtom a : connectionPoints)
				a.setCharge(a.getCharge() + charge);
			return false;
		} else {
			Molecule m = getParentMol();
			for(MolAtom connectionPoint : connectionPoints) {
				// A hydrazide on a carbon that already carries a C=O gets an N–N pair built in
				// place instead of fusing the suffix structure.
				if(suffix.is("hydrazide") && hasKetone(connectionPoint)) {
					MolAtom n1 = new MolAtom(7);
					MolAtom n2 = new MolAtom(7);
					m.add(n1);
					m.add(n2);
					m.add(new MolBond(n1, n2));
					m.add(new MolBond(connectionPoint, n1));
				} else {
					Molecule sM = suffix.getCompleteStructure();
					MolAtom radical = suffix.getRadicalAtom();
					int bondType = suffix.getRadical(this);
					// Default locants of the suffix molecule are registered before fusing, while
					// its atoms can still be told apart from the parent's.
					addDefaultLocantsFrom(sM, true);
					getParentMol().fuse(sM);
					addBond(connectionPoint, radical, bondType, suffix);
					// For "oyl", bond type 0 means the suffix atom was merged, so that atom
					// becomes the radical; otherwise the connection point does.
					if(suffix.is("oyl")) {
						if(bondType == 0)
							setRadical(radical, 1);
						else
							setRadical(connectionPoint, 1);
					}
				}
			}
		}
		return false;
	}

	public MolAtom[] getConnectionPoints(Suffix suffix) {
		// The suffix's own locant is tried first. Next comes the part's locantInParent, for a part
		// that is not a substituent and only when its size equals the multiplicity, which uses it
		// up. Then the loc1 and loc2 pair for an unlocated suffix with multiplicity 2.
		LocantList locant = suffix.getLocant();
		MolAtom[] connectionPoints = null;
		if(locant.hasLocant())
			connectionPoints = getConnectionPoint(locant, suffix.isSpaceSeparated(), false);
		else if(locantInParent != null && !isSubstituent() && hasLocants(locantInParent) && locantInParent.size() == suffix.getMultiplicity()) {
			connectionPoints = getConnectionPoint(locantInParent, suffix.isSpaceSeparated(), false);
			locantInParent = null;
		} else if(!locant.hasLocant() && suffix.getMultiplicity() == 2 && !suffix.isSeparateFragment()) {
			MolAtom loc1 = getLocantMap().get("loc1");
			if(loc1 != null) {
				MolAtom loc2 = getLocantMap().get("loc2");
				connectionPoints = new MolAtom[] { loc1, loc2 };
			} else {
				loc1 = getLocantMap().get("loc1A");
				MolAtom loc2 = getLocantMap().get("loc2A");
				if(loc1 != null && loc2 != null && Ambiguity.defaultLocant.allow())
					connectionPoints = new MolAtom[] { loc1, loc2 };
			}
		}
		// A separate-fragment suffix is fused once per multiplicity and null is returned so that
		// connect stops. Otherwise a recorded radical atom serves a multiplicity of 1; for a
		// larger multiplicity each slot gets the default point, so an unlocated diol puts both
		// groups on the same atom.
		if(connectionPoints == null) { /* default */
			if(suffix.isSeparateFragment()) {
				int i = suffix.getMultiplicity();
				while(--i >= 0)
					getParentMol().fuse(suffix.getCompleteStructure());
				return null;
			} else {
				MolAtom radical = getRadical(getParentMol());
				if(radical != null && suffix.getMultiplicity() == 1)
					connectionPoints = new MolAtom[] { radical };
				else {
					connectionPoints = new MolAtom[suffix.getMultiplicity()];
					int i = connectionPoints.length;
					while(--i >= 0)
						connectionPoints[i] = getDefaultSuffixPoint(suffix);
				}
			}
		}
		return connectionPoints;
	}

	private boolean hasKetone(MolAtom connectionPoint) {
		// Returns true when the atom has a double bond to an oxygen.
		for(int b = 0; b < connectionPoint.getBondCount(); b++) {
			MolBond bond = connectionPoint.getBond(b);
			if(bond.getType() == MolBond.DOUBLE && bond.getOtherAtom(connectionPoint).getAtno() == 8)
				return true;
		}
		return false;
	}

	private MolAtom getDefaultSuffixPoint(Suffix s) {
		// "on" on a chain with at least three parent atoms defaults to locant "2"; "ium" prefers
		// the single nitrogen of the parent.
		if(s.is("on") && isChain() && numParentAtoms >= 3)
			return getLocantMap().get("2");
		if(s.is("ium")) {
			MolAtom res = getGoodPlaceForCharge();
			if(res != null)
				return res;
		}
		return getDefaultSuffixPoint();
	}

	private MolAtom getGoodPlaceForCharge() {
		// Returns null when there is no nitrogen or more than one, so the charge goes to the
		// general default point instead.
		MolAtom candidate = null;
		for(MolAtom a : parentAtoms())
			if(Util.isAtom(a, 7)) {
				if(candidate == null)
					candidate = a;
				else
					return null;
			}
		return candidate;
	}

    private MolAtom getDefaultSuffixPoint() {
            // Falls back through "defSuf" and "def" to getAtom(null), which uses "defaultRadical"
            // or locant "1".
            MolAtom res = getLocantMap().get("defSuf");
            if(res != null)
                    return res;
            res = getLocantMap().get("def");
            if(res != null)
                    return res;
            return getAtom((Locant) null);
    }

	/**
	 * Whether any suffix is a substituent ending.
	 */
	protected boolean isSubstituent() {
		if(suffixes != null) {
			for(Suffix s : suffixes)
				if(s.isSubstituentEnding())
					return true;
		}
		return false;
	}

	/**
	 * Empty hook; subclasses fill locants with default bond positions for a given multiplicity.
	 */
	protected void setDefaultBondLocants(LocantList l, int multiplicity) {}

	private void setBond(Suffix suffix, int type) {
		// Default positions come first from the subclass, then from bond stereo descriptors. Each
		// locant is read as a bond by getBond(Locant), so "2" means the bond from atom 2 to atom
		// 3.
		LocantList locants = suffix.getLocant();
		if(!locants.hasLocant())
			setDefaultBondLocants(locants, suffix.getMultiplicity());
		if(!locants.hasLocant())
			setDefaultBondLocants(locants, suffix.getMultiplicity(), getBondStereos());
		if(locants.hasLocant()) {
			for(Locant l : locants.getLocantsList()) {
				MolBond b = this.getBond(l);
				b.setType(type);
			}
			return;
		}
		// A parent with one bond needs no locant. For a single bond suffix on "but" or on a part
		// with an "al" suffix, locant 2 is used, and otherwise locant 1.
		if(getParentMol().getBondCount() == 1) {
			getParentMol().getBond(0).setType(type);
			return;
		}
		if(suffix.getMultiplicity() == 1) {
			Locant where;
			if(is("but") || hasSuffixName("al"))
				where = Locant.Two;
			else
				where = Locant.One;
			MolBond b = getBond(where);
			if(b != null) {
				b.setType(type);
				return;
			}
		}
		throw new RuntimeException("Do not know where to place bond");
	}

	// default position of bonds is controlled by stereo bonds, if any.
	private void setDefaultBondLocants(LocantList locants, int multiplicity, List<StereoNumber> bondStereos) {
		// Stereo bonds decide the positions only when their count equals the multiplicity;
		// otherwise the locants stay empty.
		if(bondStereos != null && bondStereos.size() == multiplicity) {
			for(StereoNumber s : bondStereos) {
				locants.tryAddLocant(s.getBasicLocant());
			}
		}
	}

	/**
	 * If stereo locant has no real number, it is searched heuristically.
	 */
	private MolBond getBond(StereoNumber locant) {
		// An empty stereo locant picks the one bond that can carry cis/trans. With several such
		// bonds and stereo ambiguity allowed, the first is kept.
		if(locant.empty) {
			MolBond res = null;
			Molecule m = getMol();
			for(MolBond bond : m.getBondArray()) {
				if(m.canBeCT(bond)) {
					if(res == null)
						res = bond;
					else if(!Ambiguity.stereochemistry.allow())
						throw new RuntimeException("Ambiguous stereo bond");
				}
			}
			return res;
		} else {
			return getBond(locant.getBasicLocant());
		}
	}

	/** A SimpleLocant denotes the bond between the locant and the next one. */
	private MolBond getBond(Locant locant) {
		// A BondNumber with two locants names the bond between those atoms, and with one it is
		// read like a simple locant. A SimpleLocant n names the bond from n to n + 1, so 3 gives
		// the 3–4 bond.
		if(locant instanceof BondNumber) {
			BondNumber b = (BondNumber) locant;
			Locant first = b.getFirstLocant();
			Locant second = b.getSecondLocant();
			if(second == null)
				return getBond(first);
			else
				return getAtom(first).getBondTo(getAtom(second));
		} else if(locant instanceof SimpleLocant) {
			SimpleLocant l = (SimpleLocant) locant;
			Locant next = locant.clone();
			next.setValue(l.getValue() + 1);
			MolAtom a1 = getAtom(l);
			MolAtom a2 = getAtom(next);
			MolBond res = a1.getBondTo(a2);
			return res;
		}
		throw new RuntimeException("Invalid bond locant: " + locant);
	}

	public void connect(Str part) {
		// Separate parts are fused without any bond.
		if(part.isSeparate()) {
			Molecule m = part.getCompleteStructure();
			fuseCleared(getParentMol(), m);
			return;
		}
		// The "vinyl" structure's atoms 0 and 1 are bonded to the first two ester points of
		// "carbonate", and both points are then marked as used.
		if(is("carbonate") && part.is("vinyl")) {
			MolAtom[] OHs = getParentEsterificationPoints();
			Molecule m = part.getCompleteStructure();
			fuseCleared(getParentMol(), m);
			addBond(OHs[0], m.getAtom(0), 1, part);
			addBond(OHs[1], m.getAtom(1), 1, part);
			removeEsterificationPoint(OHs[0]);
			removeEsterificationPoint(OHs[1]);
			return;
		}
		if(is("glycol") && !part.hasExplicitRadical())
			throw new RuntimeException("Unsupported glycol");
		MolAtom[] connectionPoints = this.getConnectionPoints(part);
		// No connection point makes the part dangling instead of failing here; generate retries
		// later with default points.
		if(connectionPoints == null) {
			part.dangling = true;
			return;
		}
		if(connectionPoints.length == 0)
			throw new RuntimeException("No connection points in " + this);
		LocantList savedLocantInParent = part.locantInParent;
		part.locantInParent = null; /* for signalling that parent already applied */
		for(MolAtom connectionPoint : connectionPoints)
			connect(part, connectionPoint);
		part.locantInParent = savedLocantInParent;
		// The part's locants are applied after the bonds exist, because applyToParent can need the
		// connected atoms.
		applyLocants(part.locantInParent);
	}

	private void applyLocants(LocantList locants) {
		if(locants == null)
			return;
		for(Locant l : locants.getLocantsList())
			l.applyToParent(this);

	}

	public void connect(Str part, MolAtom connectionPoint) {
		// A deoxy part needs a terminal oxygen, found directly or as a hydroxyl neighbour. With
		// one heteroatom substituent the oxygen's element is changed; with none the oxygen is
		// removed and its locant now points to the atom it was bonded to.
		if(part.is("deoxy")) {
			if(connectionPoint.getAtno() != 8)
				connectionPoint = getNeighbourOH(connectionPoint, 8);
			if(connectionPoint != null && connectionPoint.getAtno() == 8 && connectionPoint.getBondCount() == 1) {
				if(part.substituents != null) {
					if(part.substituents.size() != 1)
						throw new RuntimeException("Polysubstituted deoxy");
					Str sub = part.substituents.get(0);
					if(sub instanceof HeteroAtomStr) {
						HeteroAtomStr h = (HeteroAtomStr) sub;
						changeAtom(connectionPoint, h);
					} else
						throw new RuntimeException("Substituted deoxy");
				} else {
					MolAtom root = connectionPoint.getLigand(0);
					getParentMol().removeAtom(connectionPoint);
					getLocantMap().put(getLocant(connectionPoint), root);
				}
			} else
				throw new RuntimeException("Deoxy should refer to an oxygen atom");
		} else if(part instanceof HeteroAtomStr) {
			HeteroAtomStr h = (HeteroAtomStr) part;
			changeAtom(connectionPoint, h);
		} else {
			// At a used ester point, an "amide" suffix on the part or on this node is removed and
			// replaced by a single-N suffix on the part, and that nitrogen then takes the place of
			// the connection point.
			if(hasKeyword(connectionPoint, "ESTERIFIED")) {
				/* an amide of part or of this becomes the connecting nitrogen */
				Suffix amide = part.getSuffix("amide");
				if(amide != null)
					part.removeSuffixName("amide");
				else {
					amide = getSuffix("amide");
					if(amide != null)
						remove(amide);
				}
				if(amide != null) {
					Suffix N = new Suffix("amide replacement", "N", null, 1, Suffix.NOT_SET);
					part.addSuffix(N);
					Molecule m = part.getCompleteStructure();
					fuseCleared(getParentMol(), m);
					mergeAtoms(connectionPoint, N.getMol().getAtom(0));
					return;
				}
			}
			Molecule m = part.getCompleteStructure();
			// A "sulfate" parent fuses a part without an explicit radical as a separate piece with
			// no bond.
			if(is("sulfate") && !part.hasExplicitRadical()) {
				fuseCleared(getParentMol(), m);
				return;
			}
			// A part without an explicit radical joins a used ester point through its own
			// hydroxyl, which is merged into the point and made neutral.
			if(hasKeyword(connectionPoint, "ESTERIFIED") && !part.hasExplicitRadical()) {
				MolAtom OH = part.getHydroxy();
				if(OH != null) {
					fuseCleared(getParentMol(), m);
					mergeAtoms(connectionPoint, OH);
					if(OH.getCharge() == -1)
						OH.setCharge(0);
					return;
				}
			}
			// An acid part joins by merging its esterification point with this node's OH at or
			// next to the connection point. Names ending in "bis" skip this path.
			if(part.isAcid() && !getName().endsWith("bis")) {
				MolAtom e1 = part.getEsterificationPoint();
				MolAtom e2 = getOHOrNeighbourOH(connectionPoint);
				if(e1 != null && e2 != null) {
					if(e1.getCharge() == -1)
						e1.setCharge(0);
					fuseCleared(getParentMol(), m);
					mergeAtoms(e2, e1);
					return;
				}
			}
			MolAtom radical = getRadical(m);
			// The unboxing needs a "radicalBond" property, which setRadical stores when
			// getCompleteStructure runs.
			int radicalBond = (Integer) m.properties().getObject("radicalBond");
			assert radicalBond == NO_BOND || radical != null : "Connecting " + part + " to " + this;
			checkLocant(connectionPoint, radical);
			// A "thio", "seleno" or "telluro" part replaces an oxygen, either the connection point
			// itself or its first oxygen neighbour, and NO_BOND then stops addBond from adding a
			// bond.
			if(part.isReplacement()) {
				if(connectionPoint.getAtno() == 8) {
					mergeAtoms(connectionPoint, radical);
					radicalBond = NO_BOND;
				} else {
					MolAtom oxygen = null;
					for(int b = connectionPoint.getBondCount(); --b >= 0;) {
						MolBond bond = connectionPoint.getBond(b);
						MolAtom a = bond.getOtherAtom(connectionPoint);
						if(a.getAtno() == 8) {
							oxygen = a;
							break;
						}
					}
					if(oxygen != null) {
						mergeAtoms(oxygen, radical);
						radicalBond = NO_BOND;
					}
				}
			}
			fuseCleared(getParentMol(), m);
			addBond(connectionPoint, radical, radicalBond, part);
		}
	}

	private void checkLocant(MolAtom connectionPoint, MolAtom radical) {
		// The "locant" property is written by getAllAtoms. An atom locant whose element was not
		// matched requires the attached radical to be of that element.
		Locant l = (Locant) connectionPoint.getProperty("locant");
		if(l == null)
			return;
		int unmatchedAtno = l.getUnmatchedAtno();
		if(unmatchedAtno == -1)
			return;
		if(radical.getAtno() != unmatchedAtno)
			throw new RuntimeException("Wrong atom locant: expected " + unmatchedAtno + ", was " + radical.getAtno());
	}

	/* Returns null if more than one OH is found without a locant. */
	MolAtom getHydroxy() {
		// Tries the "ol" locant key, then atom 0 of an "ol" suffix, then atom 0 of a "hydroxy"
		// substituent, and only then searches for a parent oxygen with one implicit hydrogen.
		MolAtom a = getLocantMap().get("ol");
		if(a != null)
			return a;
		Suffix ol = getSuffix("ol");
		if(ol != null)
			return ol.getMol().getAtom(0);
		Str hydroxy = getSubstituent("hydroxy");
		if(hydroxy != null)
			return hydroxy.getMol().getAtom(0);
		MolAtom res = null;
		for(MolAtom o : getParentMol().getAtomArray()) {
			if(o.getAtno() == 8 && Util.getImplicitHcount(o) == 1) {
				if(res != null)
					return null; //ambiguous
				res = o;
			}
		}
		return res;
	}

	List<MolAtom> getHydroxys() {
		// Unlike getHydroxy, searches the whole generated molecule and returns every match,
		// possibly an empty list.
		List<MolAtom> res = new ArrayList<MolAtom>();
		for(MolAtom o : getMol().getAtomArray()) {
			if(o.getAtno() == 8 && Util.getImplicitHcount(o) == 1)
				res.add(o);
		}
		return res;
	}

	MolAtom[] getConnectionPoints(Str part) {
		// Without a parent locant, "hydrogen" goes to the first oxygen with a -1 charge, and then
		// the part's own hook may choose. Space-separated parts with a locant try esterification
		// at that locant, and Locant.Per uses every free carbon position.
		if(part.locantInParent == null) {
			if(part.is("hydrogen")) {
				for(MolAtom a : getParentMol().getAtomArray()) {
					if(a.getAtno() == 8 && a.getCharge() == -1) {
						return new MolAtom[] { a };
					}
				}
			}
			MolAtom[] res = part.getConnectionPointInParent(this);
			if(res != null)
				return res;
		}
		if(part.hasLocant() && part.isSpaceSeparated()) {
			MolAtom[] res = getEsterificationWithLocant(part);
			if(res != null)
				return res;
		}
		if(part.locantInParent != null && part.locantInParent.is(Locant.Per))
			return getPerLocations();
		return getConnectionPoint(part.locantInParent, part.spaceSeparated, part.explicitSingle);
	}

	protected MolAtom[] getConnectionPointInParent(Str parent) {
		// Hook for subclasses; null lets the parent pick the point.
		return null;
	}

	private MolAtom[] getEsterificationWithLocant(Str part) {
		// Each located atom is swapped for a neighbouring OH-like atom, or one two bonds away for
		// cyclic parents and mustBeEster parts, using sulfur when the locant is AtomLocant.S and
		// oxygen otherwise. A found ester point is marked as used. A non-ester point makes the
		// whole lookup fail unless mustBeEster is set.
		MolAtom[] res = getAllAtoms(part.getLocantInParent());
		for(int i = 0; i < res.length; i++) {
			MolAtom a = res[i];
			MolAtom oh;
			if(!isCyclic() && !part.mustBeEster)
				oh = getNeighbourOH(a, getAtno(part.getLocantInParent()));
			else
				oh = getNeighbourOHorCOH(a, getAtno(part.getLocantInParent()));
			if(!hasKeyword(oh, "ester") && !hasKeyword(oh, "defEster")) {
				if(part.mustBeEster)
					;
				else
					return null;
			} else
				removeEsterificationPoint(oh);
			res[i] = oh;
		}
		return res;
	}

	private int getAtno(LocantList locant) {
		if(locant.is(AtomLocant.S))
			return 16;
		return 8;
	}

	//******************************** CONNECT PRIVATE ****************************************************

	private boolean isReplacement() {
		// Only these three names count as replacement parts.
		return is("thio") || is("seleno") || is("telluro");
	}

	public void addBond(MolAtom connectionPoint, MolAtom radical, int bondType, Part part) {
		// NO_BOND means the atoms were already merged, so nothing is added.
		if(bondType == NO_BOND)
			return;
		if(connectionPoint == null)
			throw new RuntimeException("No connection point for " + part + " in " + this);
		Molecule m = getParentMol();
		if(part.is("hydrogen") && is("phosphonate")) {
			m.removeAtom(radical);
			return;
		}
		// The point is marked as used before any bond-type change so that later ester searches
		// skip it.
		removeEsterificationPoint(connectionPoint);
		// A double bond to carbon first saturates the carbon's other bonds to make room. When the
		// radical is nitrogen and the carbon is positively charged, the bond is made single
		// instead.
		if(bondType == 2 && connectionPoint.getAtno() == 6) {
			if(UtilLegacy.isNitrogen(radical) && connectionPoint.getCharge() > 0)
				bondType = 1;
			else
				hydrogenize(connectionPoint, 2);
		}
		// Bond type 0 merges the two atoms when the point is not in a ring and both are the same
		// element; a different element throws. In a ring, type 0 falls back to a single bond.
		if(bondType == 0)
			if(!UtilLegacy.isRingAtom(connectionPoint))
				if(connectionPoint.getAtno() != radical.getAtno())
					throw new RuntimeException("Heterogeneous merge");
				else {
					radical.putProperty("merged", Boolean.TRUE);
					mergeAtoms(connectionPoint, radical);
					return;
				}
			else
				bondType = 1;
		if(part.is("hydrogen") && is("phosphite")) {
			m.removeAtom(radical);
			connectionPoint.getBond(0).setType(MolBond.DOUBLE);
			connectionPoint.setCharge(0);
			return;
		}
		// A radical that is a proton is removed, and it neutralises the point instead of forming a
		// bond.
		if(radical.getAtno() == 1 && radical.getCharge() == 1) { //proton
			m.removeAtom(radical);
			connectionPoint.setCharge(0);
			return;
		}
		if(merge(radical, connectionPoint)) {
			mergeAtoms(connectionPoint, radical);
			radical.setCharge(0);
			return;
		}
		addSimpleBond(m, connectionPoint, radical, bondType);
	}

	private boolean merge(MolAtom radical, MolAtom connectionPoint) {
		// Merging needs an ester context: either the radical's alias is exactly "esterified" or
		// the point carries "ESTERIFIED". The point must also be oxygen, and the radical oxygen,
		// flagged "mergeWithO", or a nitrogen joining a point flagged "mergeWithN".
		if(!"esterified".equals(getLocant(radical)) && !hasKeyword(connectionPoint, "ESTERIFIED"))
			return false;
		if(connectionPoint.getAtno() != 8)
			return false;
		if(radical.getAtno() == 8)
			return true;
		if(radical.getProperty("mergeWithO") != null)
			return true;
		if(radical.getAtno() == 7 && connectionPoint.getProperty("mergeWithN") != null)
			return true;
		return false;
	}

	private void prepareToConnection(MolAtom a) {
		// An anion without implicit hydrogens is neutralised. Radical values other than 3 and 6
		// are cleared unless the alias is exactly "explicitRadical".
		if(a.getCharge() == -1 && Util.getImplicitHcount(a) == 0)
			a.setCharge(0);
		int rad = a.getRadical();
		if(rad > 0 && rad != 6 && rad != 3 && !"explicitRadical".equals(getLocant(a)))
			a.setRadical(0);
		// A used terminal nitrogen triple-bonded to a carbon that has one other single bond
		// becomes N=C=X, so both bonds become double.
		if(a.getAtno() == 7 && hasKeyword(a, "ESTERIFIED") && a.getBondCount() == 1) {
			MolBond b = a.getBond(0);
			MolAtom c = b.getOtherAtom(a);
			if(b.getType() == MolBond.TRIPLE && c.getBondCount() == 2) {
				for(int i = 0; i < 2; i++) {
					if(c.getBond(i) != b) {
						MolBond b2 = c.getBond(i);
						if(b2.getType() == MolBond.SINGLE) {
							b.setType(MolBond.DOUBLE);
							b2.setType(MolBond.DOUBLE);
						}
					}
				}
			}
		}
	}

	public boolean isOH(MolAtom a, int atno) {
		// One implicit hydrogen or a -1 charge both count as OH, so deprotonated forms are found
		// too.
		return a.getAtno() == atno && (Util.getImplicitHcount(a) == 1 || a.getCharge() == -1);
	}

	public MolAtom getNeighbourOH(MolAtom a, int atno) {
		for(int i = a.getBondCount(); --i >= 0;) {
			MolAtom other = a.getLigand(i);
			if(isOH(other, atno))
				return other;
		}
		return null;
	}

	public MolAtom getNeighbourOHorCOH(MolAtom a, int atno) {
		// Checks each neighbour and then that neighbour's own neighbours, so an OH two bonds away
		// counts; the search can also pass back through the starting atom.
		for(int i = a.getBondCount(); --i >= 0;) {
			MolAtom other = a.getLigand(i);
			if(isOH(other, atno))
				return other;
			other = getNeighbourOH(other, atno);
			if(other != null)
				return other;

		}
		return null;
	}

	public MolAtom getOHOrNeighbourOH(MolAtom a) {
		// The atom itself is tested before its neighbours.
		if(isOH(a, 8))
			return a;
		for(int i = a.getBondCount(); --i >= 0;) {
			MolAtom other = a.getLigand(i);
			if(isOH(other, 8))
				return other;
		}
		return null;
	}

	/** Returns the first neighbour which is an oxo. */
	public MolAtom getNeighbourOxo(MolAtom a) {
		// Returns the first oxygen joined to the atom by a double bond.
		for(int i = a.getBondCount(); --i >= 0;) {
			MolAtom other = a.getLigand(i);
			if(other.getAtno() == 8 && a.getBondTo(other).getType() == MolBond.DOUBLE)
				return other;
		}
		return null;
	}

	public void mergeAtoms(MolAtom oldAtom, MolAtom newAtom) {
		// Each bond of the old atom is re-created to the new atom with the same flags before the
		// old atom is removed. Locant keys that pointed at the old atom are then pointed at the
		// new one.
		Molecule m = getParentMol();
		for(int b = oldAtom.getBondCount(); --b >= 0;) {
			MolBond bond = oldAtom.getBond(b);
			Util.addBond(m, new MolBond(bond.getOtherAtom(oldAtom), newAtom, bond.getFlags()));
		}
		m.removeAtom(oldAtom);
		if(_locantMap != null) {
			for(String loc : _locantMap.keySet()) {
				if(_locantMap.get(loc) == oldAtom)
					registerLocant(newAtom, loc);
			}
		}
	}

	/** Returns true if something has been done. */
	boolean hydrogenize(MolAtom a, int count) {
		// With count 2, an atom that already has at least two implicit hydrogens is left alone.
		// Terminal atoms and bonds to terminal neighbours are never saturated, so a C=O stays
		// double.
		if(count == 2 && Util.getImplicitHcount(a) >= count)
			return false;
		if(a.getBondCount() == 1) { //terminal atom
			return false;
		}
		boolean doneSomething = false;
		for(int b = a.getBondCount(); --b >= 0;) {
			MolBond bond = a.getBond(b);
			if(bond.getOtherAtom(a).getBondCount() == 1) //do not saturate bonds to terminal atoms
				continue;
			if(bond.getType() == MolBond.AROMATIC || bond.getType() == MolBond.DOUBLE) {
				bond.setType(MolBond.SINGLE);
				doneSomething = true;
			}
		}
		return doneSomething;
	}

	//*************************** CONNECTION POINTS **********************************

   private MolAtom[] getConnectionPoint(LocantList locant, boolean spaceSeparated, boolean mono) {
           // Explicit locants win. Space-separated parts take the esterification point, and a
           // second matching point unless mono is set. Otherwise the default point is used when it
           // can take a substituent, or else one of a set of equivalent candidates; null makes the
           // part dangling.
           if(locant != null && locant.getLocantsList() != null)
                   return getAllAtoms(locant);
           if(spaceSeparated) {
                   MolAtom a = getEsterificationPoint();
                   if(a != null) {
                           // The first point is marked as used before duplicateEsterConnection
                           // searches, so the search cannot return the same atom again.
                           removeEsterificationPoint(a);
                           if(!mono) {
                                   MolAtom b = duplicateEsterConnection(a);
                                   if(b != null) {
                                           removeEsterificationPoint(b);
                                           return new MolAtom[] { a, b };
                                   }
                           }
                           return new MolAtom[] { a };
                   }
           }
           MolAtom a = getDefaultConnectionPoint();
           if(!canSubstitute(a, false))
                   a = getSomeConnectionPoint();
           if(a != null)
                   return new MolAtom[] { a };
           return null;
   }

    /**
     * Whether the atom can take a substituent; prospective connections also exclude esterification points.
     */
    boolean canSubstitute(MolAtom a, boolean prospective) {
            // The "noCon" property always blocks. An atom below its element's maximum valence can
            // take a substituent; at maximum it still can if it has an implicit hydrogen.
            if(a == null)
                    return false;
            if(prospective && (hasKeyword(a, "ester") || hasKeyword(a, "defEster") || hasKeyword(a, "ESTERIFIED")))
                    return false;
            if(a.containsPropertyKey("noCon"))
                    return false;
            else if(a.getValence() < Chem.maxValence(a.getAtno()))
                    return true;
            else if(Util.getImplicitHcount(a) == 0)
                    return false;
            else
                    return true;
    }

	protected MolAtom duplicateEsterConnection(MolAtom ester1) {
		// A second ester point is returned only for exactly one space-separated substituent, not
		// for glycol or sulfate names, and only when exactly one unused ester point remains and it
		// is the same element as the first.
		if(spaceSeparatedSubstituents().size() != 1)
			return null;
		if(this.name.endsWith("glycol"))
			return null;
		if(is("sulfate"))
			return null;
		MolAtom[] esters = getParentEsterificationPoints();
		if(esters.length != 1)
			return null;
		MolAtom ester2 = esters[0];
		if(ester1.getAtno() != ester2.getAtno())
			return null;
		return ester2;
	}

	private ArrayList<Str> spaceSeparatedSubstituents() {
		// Returns an empty list, never null, when there are no substituents.
		ArrayList<Str> res = new ArrayList<Str>();
		if(substituents == null)
			return res;
		for(Str s : substituents)
			if(s.spaceSeparated)
				res.add(s);
		return res;
	}

	/**
	 * Returns null if the choice would be arbitrary.
	 */
	private MolAtom getSomeConnectionPoint() {
		// The choice is made only when all candidates share a graph invariant; an empty candidate
		// list also gives null.
		List<MolAtom> candidates = getPossibleConnectionPoints();
		if(allEquivalent(getParentMol(), candidates))
			return candidates.get(0);
		else
			return null;
	}

	/** Checks that all given atoms have the same graph invariant. */
	static boolean allEquivalent(Molecule m, List<MolAtom> atoms) {
		// No atoms gives false, and one atom gives true without computing invariants.
		if(atoms.size() == 0)
			return false;
		if(atoms.size() == 1)
			return true;
		int[] grinv = Util.getGraphInvariants(m);
		int uniqueInv = -1;
		for(MolAtom a : atoms) {
			int inv = grinv[m.indexOf(a)];
			if(uniqueInv == -1)
				uniqueInv = inv;
			else if(inv != uniqueInv)
				return false;
		}
		return true;
	}

	private List<MolAtom> getPossibleConnectionPoints() {
		// Uses prospective mode, so ester points, both used and unused, are excluded.
		ArrayList<MolAtom> res = new ArrayList<MolAtom>();
		for(MolAtom a : parentAtoms())
			if(canSubstitute(a, true))
				res.add(a);
		return res;
	}

	private MolAtom betterConnectionPoint(MolAtom a1, MolAtom a2) {
		// Prefers the atom with more implicit hydrogens; a tie goes to a2.
		if(a2 == null)
			return a1;
		else if(a1 == null)
			return a2;
		else {
			if(Util.getImplicitHcount(a1) > Util.getImplicitHcount(a2))
				return a1;
			else
				return a2;
		}
	}

	//**************************************** LOCANTS ************************************************************************************

	MolAtom[] getAllAtoms(LocantList locants, int desiredNumber) {
		// Without locants, all parent atoms are returned only when desiredNumber equals the atom
		// count; otherwise null.
		if(locants != null && locants.hasLocant())
			return getAllAtoms(locants);
		else if(desiredNumber == getParentMol().getAtomCount())
			return getParentMol().getAtomArray();
		else
			return null;
	}

    MolAtom[] getAllAtoms(LocantList locants) {
            // Locant.Per returns every generated atom. Each located atom is tagged with its locant
            // for checkLocant, and an unknown locant throws.
            if(locants.is(Locant.Per))
                    return getAllAtoms();
            MolAtom[] res = new MolAtom[locants.getLocantsList().size()];
            int n = 0;
            for(Locant l : locants.getLocantsList()) {
                    MolAtom a = getAtom(l);
                    if(a == null)
                            throw new RuntimeException("Could not find locant " + l + " in " + this);
                    a.putProperty("locant", l);
                    res[n++] = a;
            }
            return res;
    }

    private MolAtom getDefaultConnectionPoint() {
            // Tries "defCon", then "defConA" only when the default-locant ambiguity is allowed,
            // then "def".
            MolAtom res = getLocantMap().get("defCon");
            if(res != null)
                    return res;

            res = getLocantMap().get("defConA");
            if(res != null && Ambiguity.defaultLocant.allow())
                    return res;

            res = getLocantMap().get("def");
            if(res != null)
                    return res;
            return null;
    }

	/**
	 * Cleared whenever the molecule is recreated or keywords change, and rebuilt on the next
	 * getLocantMap call.
	 */
	private HashMap<String, MolAtom> _locantMap;

	/**
	 * Lazily built map from locant names to atoms of the parent molecule.
	 */
	public HashMap<String, MolAtom> getLocantMap() {
		// A single-atom parent gets "defCon". The map is then filled from each atom's
		// comma-separated aliases and from addDefaultLocantsFrom.
		if(_locantMap == null) {
			_locantMap = new HashMap<String, MolAtom>();
			Molecule m = getParentMol();
			if(m.getAtomCount() == 1)
				_locantMap.put("defCon", m.getAtom(0));
			int i = m.getAtomCount();
			while(--i >= 0) {
				MolAtom a = m.getAtom(i);
				registerLocants(a);
			}
			addDefaultLocantsFrom(m, false);
		}
		return _locantMap;
	}

	/**
	 * Registers the locants of an atom; OH groups of acids without locant become esterification points.
	 */
	void registerLocants(MolAtom a) {
		// An OH-like atom without an alias in a name ending in " acid" or "ic" is given the
		// "ester" keyword, which makes it an esterification point.
		String locantList = getLocant(a);
		if(locantList == null) {
			if((name.endsWith(" acid") || name.endsWith("ic"))/* acids */ &&
					Util.isOHOrAnalog(a)) {
				setLocant(a, "ester");
				locantList = "ester";
			} else
				return;
		}
		String[] locants = TextUtils.split(locantList, ',');
		for(String locant : locants)
			this.registerLocant(a, locant);
	}

	void registerLocant(MolAtom a, String locant) {
		// A later atom with the same key replaces the earlier entry.
		_locantMap.put(locant, a);
	}

	/** Primes appended to N locants of nitrogens coming from suffixes. */
	String Nprimes = "";

	/**
	 * Each N registered from a suffix appends one prime to Nprimes, so the first such nitrogen
	 * gets "N" and the next "N'".
	 */
	public LocantList nonStdValence = new LocantList();

	/** Registers default, ester, defaultRadical and N locants of the given molecule. */
	public void addDefaultLocantsFrom(Molecule m, boolean suffix) {
		// An unlocated single-atom molecule that is not a suffix becomes "def". Nitrogens are
		// counted first because an N key is given only in a suffix, or when there is a single
		// nitrogen.
		if(m.getAtomCount() == 1 && !suffix) {
			MolAtom a = m.getAtom(0);
			if(getLocant(a) == null)
				setLocant(a, "def");
		}
		int nitrogenCount = 0;
		int i = m.getAtomCount();
		while(--i >= 0)
			if(m.getAtom(i).getAtno() == 7)
				nitrogenCount++;
		for(int i1 = m.getAtomCount(); --i1 >= 0;) {
			MolAtom a = m.getAtom(i1);
			String locant = getLocant(a);
			if("ester".equals(locant))
				getLocantMap().put("ester", a);
			if(suffix && hasKeyword(a, "defaultRadical"))
				getLocantMap().put("defaultRadical", a);
			// In a suffix with several nitrogens, atoms that already have an alias get no N key,
			// so only unlocated nitrogens are numbered with primes.
			if(suffix && locant != null && nitrogenCount > 1)
				continue;
			if(a.getAtno() == 7 && (suffix || nitrogenCount == 1)) {
				String loc = "N" + Nprimes;
				if(suffix)
					Nprimes += "'";
				getLocantMap().put(loc, a);
			}
		}
	}

	/**
	 * Locant keywords live in the atom's alias string, so clearing aliases also erases them.
	 */
	public static String getLocant(MolAtom a) {
		return a.getAliasstr();
	}

	public String[] getLocants(MolAtom a) {
		return TextUtils.split(getLocant(a), ',');
	}

	public void setLocant(MolAtom a, String locant) {
		// When the map exists, the old entries for this atom are removed and its new aliases are
		// registered, so the map stays in step with the alias.
		a.setAliasstr(locant);
		if(_locantMap != null) {
			Iterator<Map.Entry<String, MolAtom>> entries = _locantMap.entrySet().iterator();
			while(entries.hasNext()) {
				Map.Entry<String, MolAtom> entry = entries.next();
				if(entry.getValue() == a)
					entries.remove();
			}
			registerLocants(a);
		}
	}

	public void addLocant(MolAtom a, String locant) {
		// Appends with a comma, the separator that registerLocants splits on.
		String currentLocant = getLocant(a);
		if(currentLocant != null)
			locant = currentLocant + "," + locant;
		setLocant(a, locant);
	}

	//************************** GET ATOM ***********************************************************

	public MolAtom[] getAtoms(LocantList l) {
		// Unknown locants leave null entries instead of throwing.
		MolAtom[] res = new MolAtom[l.size()];
		int n = 0;
		for(Locant loc : l.getLocantsList()) {
			res[n++] = getAtom(loc);
		}
		return res;
	}

	protected MolAtom getAtom(LocantList l) {
		// More than one locant throws, because the caller expects a single atom.
		if(l.size() > 1)
			throw new RuntimeException("Multiple locants unexpected");
		return getAtom(l.getSingleLocant());
	}

	public boolean hasLocantForSubstituent(Locant l) {
		return hasLocant(l, true);
	}

	@Override
	public final boolean hasLocant(Locant l) {
		return hasLocant(l, true);
	}

	public boolean hasLocant(Locant l, boolean strictGreek) {
		return getAtom(l, strictGreek) != null;
	}

	/**
	 * Shared sentinel returned for an ambiguous stereo atom; it is never added to a molecule.
	 */
	private static final MolAtom ambiguous = new MolAtom(0);

	public MolAtom getAtom(StereoNumber locant) {
		// For an empty locant, the candidates are parent atoms whose chirality is 3. None gives
		// null, equivalent candidates give the first one, and anything else gives the ambiguous
		// sentinel.
		if(!locant.empty)
			return getAtom(locant.getBasicLocant());
		ArrayList<MolAtom> candidates = new ArrayList<MolAtom>();
		for(MolAtom a : parentAtoms()) {
			boolean canBecomeChiral = canBecomeChiral(a);
			if(!canBecomeChiral)
				continue;
			candidates.add(a);
		}
		if(candidates.size() == 0)
			return null;
		if(allEquivalent(getParentMol(), candidates))
			return candidates.get(0);
		else
		    return ambiguous;
	}

	private boolean canBecomeChiral(MolAtom a) {
		// getMol can trigger generation when the molecule has not been generated yet.
		Molecule m = getMol();
		int index = m.indexOf(a);
		return m.getChirality(index) == 3;
	}

	public final MolAtom getAtom(Locant l) {
		return getAtom(l, false);
	}

	public MolAtom getAtom(Locant l, boolean strictGreek) {
		// Tries the core lookup first, then locants provided by suffixes, then atom locants, and
		// finally Greek letters here and in the parent.
		MolAtom res = getAtomInCore(l);
		if(res != null)
			return res;
		if(suffixes != null)
			for(Suffix s : suffixes) {
				res = s.getLocantFromParent(l);
				if(res != null)
					return res;
			}
		// An indexed atom locant returns the numbered atom when its element matches, or else a
		// neighbour of that element with a hydrogen. Otherwise it flags the locant as unmatched
		// and returns the numbered atom, so checkLocant can test the attached radical.
		if(l instanceof AtomLocant && ((AtomLocant) l).getLocantIndex() > 0) {
			AtomLocant al = (AtomLocant) l;
			al.atomUnmatched = false;
			Locant base = new SimpleLocant(al.getLocantIndex(), al.getParent());
			res = getAtom(base);
			if(res != null) {
				if(res.getAtno() == al.getAtno())
					return res;
				for(MolAtom a : res.getLigands())
					if(a.getAtno() == al.getAtno() && Util.getImplicitHcount(a) > 0)
						return a;
				al.atomUnmatched = true;
				return res;
			}
		}
		// An unindexed atom locant picks among substitutable parent atoms of that element only
		// when all are equivalent. A terminal S= on a root that also has a single-bonded oxygen
		// has the double bond moved to that oxygen, which frees the sulfur.
		if(l instanceof AtomLocant && l.getParent() == 0 && ((AtomLocant) l).getLocantIndex() <= 0) {
			AtomLocant al = (AtomLocant) l;
			ArrayList<MolAtom> candidates = new ArrayList<MolAtom>();
			for(MolAtom a : parentAtoms()) {
				if(a.getAtno() != al.getAtno() || !canSubstitute(a, false))
					continue;
				candidates.add(a);
			}
			if(allEquivalent(getParentMol(), candidates)) {
				res = candidates.get(0);
				if(res.getAtno() == 16 && res.getBondCount() == 1 && res.getBond(0).getType() == MolBond.DOUBLE) {
					MolBond b1 = res.getBond(0);
					MolAtom root = res.getLigand(0);
					for(MolAtom other : root.getLigands()) {
						int atno = other.getAtno();
						if(atno == 8) {
							MolBond b2 = root.getBondTo(other);
							if(b2.getType() == MolBond.SINGLE) {
								b1.setType(MolBond.SINGLE);
								b2.setType(MolBond.DOUBLE);
								if(other.getCharge() == -1)
									other.setCharge(0);
								return res;
							}
						}
					}
				}
				return res;
			}
		}
		res = getAtomGreek(l, strictGreek);
		if(res != null)
			return res;
		if(parent != null) {
			res = parent.getAtomGreek(l, strictGreek);
			if(res != null)
				return res;
		}
		return null;
	}

	private MolAtom getAtomGreek(Locant l, boolean strict) {
		// In strict mode Greek letters are not accepted on cyclic parts. The converted number is
		// raised by one when shiftGreekLocants says so.
		if(l != null && l.isGreekLetter()) {
			if(strict && isCyclic())
				return null;
			Locant asNumber = new SimpleLocant(UtilLegacy.greekLetterToNumbering(l.getValue()));
			if(shiftGreekLocants())
				asNumber.setValue(asNumber.getValue() + 1);
			return getAtom(asNumber);
		}
		return null;
	}

	boolean shiftGreekLocants() {
		// Cyclic parts shift only for "piperidine" and "pyridine". Acids, parts with oyl, nitrile,
		// aldehyde or al suffixes, and parts whose atom 1 has no implicit hydrogen also shift.
		if(isCyclic()) {
			if(is("piperidine") || is("pyridine"))
				return true;
			else
				return false;
		} else if(this.isAcid())
			return true;
		else if(getSuffix("oyl") != null || getSuffix("nitrile") != null || hasSuffixName("aldehyde") || hasSuffixName("al"))
			return true;
		MolAtom one = getAtom(Locant.One);
		if(one != null && Util.getImplicitHcount(one) == 0)
			return true;
		return false;
	}

	/** Looks up a locant in the core structure; without locant, the default radical or locant 1 is used. */
	public MolAtom getAtomInCore(Locant l) {
		// A given locant resolves itself through its own getAtom.
		if(l != null)
			return l.getAtom(this);
		MolAtom res = getLocantMap().get("defaultRadical");
		if(res != null)
			return res;
		res = getLocantMap().get("1");
		if(res != null)
			return res;
		return null;
	}

	private void setRadical(MolAtom radical, int bondType) {
		// Stores both properties directly, overwriting any earlier choice for this molecule.
		getParentMol().properties().setObject("radicalAtom", radical);
		getParentMol().properties().setObject("radicalBond", bondType);
	}

	/** This method has side-effects. */
	public void setRadical() {
		// An existing radical atom is kept. A Radical suffix supplies the bond, and its locant the
		// atom. A "ylene" needs a parent and sets a double bond. locantsBefore picks the atom with
		// bond 1 as the default. Otherwise the atom is tried from "defaultRadical", "def", locant
		// 1 and "defCon" in turn.
		Molecule m = getMol();
		if(getRadical(m) != null)
			return;
		if(radical != null) {
			m.properties().setObject("radicalBond", radical.getRadical());
			if(radical.hasLocant()) { /* 'acetylthio' */
				MolAtom radicalAtom = getAtom(radical.getLocant());
				m.properties().setObject("radicalAtom", radicalAtom);
				return;
			}
		}
		Suffix ylene = getSuffix("ylene");
		if(ylene != null) {
			if(parent == null)
				throw new RuntimeException("Ethylene and such not yet implemented");
			m.properties().setObject("radicalBond", 2);
			if(ylene.hasLocant()) {
				m.properties().setObject("radicalAtom", getAtom(ylene.getLocant()));
				return;
			}
		}
		if(this.locantsBefore != null && this.locantsBefore.hasLocant()) {
			m.properties().setObject("radicalAtom", getAtom(locantsBefore));
			if(m.properties().getObject("radicalBond") == null)
				m.properties().setObject("radicalBond", 1);
			return;
		}
		MolAtom a = getLocantMap().get("defaultRadical");
		if(a == null)
			a = getLocantMap().get("def");
		if(a == null)
			a = getAtom(Locant.One);
		if(a == null)
			a = getLocantMap().get("defCon");
		m.properties().setObject("radicalAtom", a);
		if(m.properties().getObject("radicalBond") == null) {
			int value;
			// An atom radical of 6 becomes a double radical bond and 3 a triple one, and the atom
			// radical is cleared; any other value gives a single bond.
			if(a != null && a.getRadical() == 6) {
				value = 2;
				a.setRadical(0);
				a.setValenceProp(-1);
			} else if(a != null && a.getRadical() == 3) {
				value = 3;
				a.setRadical(0);
				a.setValenceProp(-1);
			} else
				value = 1;
			m.properties().setObject("radicalBond", value);
		}
	}

	public void setRadicalBond(int type) {
		// getMol may trigger generation before the bond type is stored.
		Molecule m = getMol();
		m.properties().setObject("radicalBond", type);
	}

	private void connect(Molecule part) {
		getMol().fuse(part);
	}

	//************************* KEYWORDS ******************************************************************************

	public void replaceKeyword(MolAtom a, String key, String newKey) {
		// String.replace changes every occurrence of the key in the alias, and only the first
		// branch discards the map.
		String loc = getLocant(a);
		if(loc != null && loc.contains(key)) {
			setLocant(a, getLocant(a).replace(key, newKey));
			this._locantMap = null; /* too many things can happen */
			return;
		}
	}

	/**
	 * The match is a case-sensitive substring test, so "ESTERIFIED" does not match "ester".
	 */
	public static boolean hasKeyword(MolAtom a, String key) {
		if(a == null)
			return false;
		String locant = getLocant(a);
		if(locant == null)
			return false;
		return locant.contains(key);
	}

	//************************* VARIA ******************************************************************************

	public String toStringWithStructure() {
		// Shows "[]" when no molecule is cached and "[exn]" when conversion to cxsmiles fails.
		String repr;
		if(_mol == null)
			repr = "[]";
		else {
			try {
				repr = _mol.toFormat("cxsmiles");
			} catch (Exception e) {
				repr = "[exn]";
			}
		}
		return super.toString() + " " + repr;
	}

	public boolean isAcetate() {
		// Only the name ending is checked, unlike isAcid, which also looks at suffixes.
		return getName().endsWith("ate");
	}

	public int hydroCount() {
		// Counts all hydro modifiers, applied or not.
		return getHydros().size();
	}

	public List<Hydro> getHydros() {
		return modifiers.getAll(Hydro.class);
	}

	public void removeLocant(int i) {
		locantInParent.removeLocant(i);
	}

	public boolean isSeparate() {
		return false;
	}

	public boolean isSeparateFragment() {
		// These names are fused as separate pieces by getConnectionPoints(Suffix) instead of being
		// bonded.
		if(is("nitrate") || is("hemihydrate") || is("perchlorate"))
			return true;
		return false;
	}

	protected void changeAtom(MolAtom atom, int atno) {
		// The implicit hydrogen count is set to 0 when the element changes.
		atom.setAtno(atno);
		atom.setImplicitHcount(0);
	}

	protected void changeAtom(MolAtom atom, HeteroAtomStr into) {
		// A zero charge on the replacement leaves the atom's current charge in place.
		changeAtom(atom, into.getAtno());
		if(into.getCharge() != 0)
			atom.setCharge(into.getCharge());
	}

	public boolean consumeAtom(Str atom, boolean lonely) {
		// Only one-character values are consumed. In lonely mode an "ol" suffix takes over the
		// atom name and value, so the atom's name followed by "ol" becomes the suffix name.
		String a = atom.getValue();
		if(a.length() != 1)
			return false;
		if(lonely) {
			Suffix ol = getSuffix("ol");
			if(ol != null) {
				ol.setName(atom.getName() + "ol");
				ol.setValue(a);
				return true;
			}
		}
		return false;
	}

	public boolean consume(LocantList locants, int mul) {
		// Base parts consume no locants; subclasses override this.
		return false;
	}

	public boolean isModified() {
		return substituents != null || suffixes != null;
	}

	public boolean isSimpleEther() {
        return false;
    }

	public MolBond getSingleDoubleBond() {
		// Returns null when the parent has no double bond or more than one.
		MolBond res = null;
		for(MolBond b : getParentMol().getBondArray()) {
			if(b.getType() == MolBond.DOUBLE) {
				if(res != null)
					return null;
				else
					res = b;
			}
		}
		return res;
	}

	public void attachData(Molecule res, MolAtom a, String key, String value) {
		// The data group is added to the given molecule; STEREO_DELAYED and STEREO_CANDIDATE
		// groups are created this way.
		DataSgroup data = new DataSgroup(res);
		data.add(a);
		data.setFieldName(key);
		data.setData(value);
		res.addSgroup(data, false);
	}

	public void attachData(Molecule res, MolAtom a, String key, int value) {
		// Stores the integer as decimal text, which handleDelayedActions reads back with
		// Integer.parseInt.
		DataSgroup data = new DataSgroup(res);
		data.add(a);
		data.setFieldName(key);
		data.setData("" + value);
		res.addSgroup(data, false);
	}

	int getDefaultStereo() {
		// changeStereo reverses chirality whenever the requested configuration differs from this
		// value, so subclasses set their natural configuration here.
		return 0;
	}

	public boolean isMultipliedStructure() {
		// Tests the part's ending for "bis", the same ending that makes connect(Str, MolAtom) skip
		// the acid-merging path.
		return this.endsWith("bis");
	}

}
