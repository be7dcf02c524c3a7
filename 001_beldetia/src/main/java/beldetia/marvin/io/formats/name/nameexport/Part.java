package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

abstract class Part {
  
  private Part parent;

  MolAtom root;

  MolAtom radical;

  protected Molecule originalMolecule;
  
  /**
   * Array of primes associated with the atoms in <tt>originalMolecule</tt>.
   * It is initialized at creation and <b>not reset</b>, therefore its sole
   * purpose is only for the nomenclature algorithm to maintain stable order
   * during processing such that the result is deterministic (the prime values
   * themselves do not carry any useful information). In different phases of 
   * processing different numbers may represent the same atom in <tt>
   * originalMolecule</tt> due to the fact that <tt>originalMolecule</tt> itself
   * is changing.
   */
  int[] primes;

  String cachedPrefixName;

  /**
   * Allocates one prime slot per atom. The root-only constructor leaves originalMolecule null, so
   * getAtomCount returns -1 for such parts.
   */
  Part(Molecule m) {
    originalMolecule = m;
    primes = new int[m.getAtomCount()];
  }

  Part(MolAtom root) {
    this.root = root;
  }

  void setParent(Part parent) {
    this.parent = parent;
  }

  Part getParent() {
    return parent;
  }

  int getRadicalIndex() {
    return originalMolecule.indexOf(radical);
  }

  int getAtomCount() {
    return originalMolecule == null ? -1 : originalMolecule.getAtomCount();
  }

  MolAtom getAtom(int i) {
    return originalMolecule.getAtom(i);
  }

  int indexOf(MolAtom a) {
    return originalMolecule.indexOf(a);
  }
  
  /**
   * Returns the total charge of the original molecule.
   * @return <ul><li><tt>Integer.MAX_VALUE</tt>: the charge is ill-defined or 
   * not applicable for this object</li>
   * <li>given value otherwise.</li></ul>
   */
  int getCharge() {
    // Integer.MAX_VALUE is the "no defined charge" sentinel, and hasCharge treats it like 0.
    return Integer.MAX_VALUE; //child classes that can have some charge should override this
  }

  boolean hasCharge() {
    int charge = getCharge();
    return charge != 0 && charge != Integer.MAX_VALUE;
  }

  boolean isSalt() {
    return false;
  }

  abstract String getName();

  String getRewrittenName() {
    return NamingCentral.rewrite(getName());
  }

  @Override
  public String toString() {
    try {
    // Never lets a RuntimeException escape. It prints the stack trace and returns "?".
    return getName();
    } catch (RuntimeException e) {
      e.printStackTrace(System.out);
      return "?";
    }
  }

  void resetPrefixName() {
    // Clearing walks up through every ancestor, so each one recomputes its cached prefix name on
    // next use.
    cachedPrefixName = null;
    if (parent != null) {
      parent.resetPrefixName();
    }
  }

  final String getPrefixName() {
    if (cachedPrefixName == null) {
      cachedPrefixName = computePrefixName();
    }
    return cachedPrefixName;
  }

  /**
   * If <code>ending</code> is not null, then the name-part's class is
   * treated as a class whose prefix names can be modified by a suffix
   * with the given ending.
  */
  
  String ending = null;

  void setEnding(String ending) {
    this.ending = ending;
  }

  String computePrefixName() {
    return getName();
  }

  int suffixJuniority() {
    return -1;
  }

  /**
<pre>
 * a) simple, linear chains;
 * b) branched chains and rings containing heteroatoms;
 * c) rings and ring systems containing only carbon atoms;
 * d) spiro compounds.
</pre>
  */
  int parentSeniority() {
    // This is the default seniority. canBeParent is false only when a subclass returns
    // Integer.MAX_VALUE.
    return 0x30000000;
  }

  boolean canBeParent() {
    return parentSeniority() != Integer.MAX_VALUE;
  }

  /**
   * Compares the seniorities of two objects. It is assumed that both
   * subjects belong to the same seniority class. Structure class-specifc
   * rules apply. For example, alkanes only differ by the number of carbon
   * atoms.
   * @param other      an object
   * @return           a positive value if this is more senior than
   *                   <code>other</code>, zero if this and <code>other</code>
   *                   are theoretically equivalent or negative otherwise.
   */
  int compareSeniority(Part other) {
    return 0;
  }

  boolean complex() {
    return false;
  }

  boolean cyclic() {
    return false;
  }

  boolean isBenzene() {
    return false;
  }

  boolean isMethane() {
    return false;
  }

  boolean isAmine() {
    return false;
  }

  boolean isAminoAcid() {
    return false;
  }

  boolean isHydroxy() {
    return false;
  }

  boolean isHydrogen() {
    if (originalMolecule == null) {
      return false;
    }
    return originalMolecule.getAtomCount() == 1 &&
      originalMolecule.getAtom(0).getAtno() == 1;
  }

  int getSeniorityClass() {
    // Smaller classes are more senior. Two "ide" suffixes give 400 + 98 = 498 and one "ium" suffix
    // gives 699, so more charged suffixes rank higher within each band. A part with none of these
    // gets Integer.MAX_VALUE.
    if (hasRadical()) {
      return 100; // kind of suffix
    }
    int anionCount = getAnionCount();
    if (anionCount > 0) {
      return 400 + (100 - anionCount);
    }
    int cationCount = getCationCount();
    if (cationCount > 0) {
      return 600 + (100 - cationCount);
    }
    return Integer.MAX_VALUE;
  }

  private int getAnionCount() {
    int res = suffixCount("ide");
    return res;
  }

  private int getCationCount() {
    int res = suffixCount("ium");
    return res;
  }

  Modifiers getModifiers() {
    return null;
  }

  boolean noBrackets() {
    Modifiers mods = getModifiers();
    if (mods == null) {
      return false;
    }
    return mods.noBrackets;
  }

  private int suffixCount(String suffix) {
    Modifiers modifiers = getModifiers();
    if (modifiers == null) {
      return 0;
    }
    if (modifiers.suffixes.isEmpty()) {
      return 0;
    }
    int res = 0;
    for (Iterator it = modifiers.suffixes.iterator(); it.hasNext();) {
      Modifiers.Suffix s = (Modifiers.Suffix)it.next();
      // Matches on the ending of each suffix text, so any suffix ending in "ium" counts as a
      // cation.
      if (s.suffix.endsWith(suffix)) {
        res++;
      }
    }
    return res;
  }

  boolean hasRadical() {
    if (radical == null) {
      return false;
    }
    return Chem.isRadical(SubmoleculeBuilder.originalAtom(this.radical));
  }

  void addSubstituent(Part substituent) {
    substituent.setParent(this);
    int root = Integer.MAX_VALUE;

    // A non-empty extra label gives the locant directly. Otherwise the locant is the atom's index
    // in this part's molecule, with an encoded negative hetero locant as fallback. If
    // originalMolecule is null and there is no label, root stays Integer.MAX_VALUE.
    String label = substituent.root.getExtraLabel();
    if (label == null || label.length() == 0) {
      if (originalMolecule != null) {
        MolAtom a = SubmoleculeBuilder.localAtom(substituent.root, originalMolecule);
        if (a != null) {
          root = originalMolecule.indexOf(a);
        }
        if (root == Integer.MAX_VALUE) {
          root = heteroLocant(substituent.root);
        }
      }
    } else {
      root = Util.groupLocant(label);
    }

    addSubstituent(substituent, root);
    resetPrefixName();
  }
  
  static int heteroLocant(MolAtom a) {
    String sym = a.getSymbol();
    if (sym.length() != 1) {
      throw new IUPACNamer.Failure(sym);
    }
    // Encodes -(1000000000 + index*100000 + symbol char). For example, index 3 with "N" (78) gives
    // -1000300078. Indices above 11474 overflow int.
    int res = 1000000000 + SubmoleculeBuilder.indexOf(a) * 100000 + (int)sym.charAt(0);
    return -res;
  }

  /**
   * Inverse of heteroLocant. -1 is treated as "N", and values between -1000000000 and -1 throw.
   * For -1000300078, 300078 % 100000 = 78 gives 'N'.
   */
  static char heteroSymbol(int locant) { // not a locant actually, just second order of ordering
    if (locant == -1) {
      return 'N';
    }
    locant = -locant;
    if (locant < 1000000000) {
      throw new IUPACNamer.Failure("" + locant);
    }
    locant -= 1000000000;
    return (char)(locant % 100000);
  }

  /**
   * Only implemented for domain-compatible parts.
  */
  void addSubstituent(Part substituent, int root) {
    throw new IUPACNamer.Failure("Not supported");
  }

  /**
   * Ad hoc implementation for substituent parent relationship.
   */
  HashMap owners;

  void makeOwner(MolAtom a) {
    // owners must already be non-null. The key is the original atom, matching what getRealParent
    // looks up.
    owners.put(SubmoleculeBuilder.originalAtom(a), this);
  }

  Part getRealParent(Part substituent) {
    MolAtom root = SubmoleculeBuilder.originalAtom(substituent.root);
    return getRealParent(root);
  }

  Part getRealParent(MolAtom atom) {
    if (owners == null) {
      return null;
    }
    return (Part)owners.get(atom);
  }

  void removeSubstituents(ArrayList substituents) {
    // no-op by default
  }

  int getParentRootBondStereo() {
    return 0;
  }

  boolean noHydro() {
    return false;
  }

  boolean needsLocants() {
    return true;
  }

  /**
   * Returns <tt>true</tt> if any of the locants is special. Otherwise returns
   * <tt>false</tt> if <tt>needsLocants()</tt> is <tt>false</tt>, <tt>true</tt>
   * if <tt>substituents</tt> is <tt>false</tt>, and the result of
   * <tt>hasSubstituablePosition()</tt> otherwise.
   * @param substituents  if <tt>false</tt>, it is assumed that the part does 
   * not have substituents.
   * @param locants       the array of locants before getLocants adjustments 
   * @return              <tt>true</tt> if these locants must be shown, <tt>
   *                      false</tt> if not.
   */
  boolean needsLocants(int[] locants, boolean substituents) {
    // A special locant forces locants to be shown even when needsLocants() returns false.
    for (int i = locants.length; --i >= 0;) {
      if (Util.isSpecialLocant(locants[i])) {
        return true;
      }
    }
    if (!needsLocants()) {
      return false;
    }
    if (!substituents) {
      return true;
    }
    if (hasSubstituablePosition()) {
      return true;
    }
    return false;
  }

  boolean hasSubstituablePosition() {
    return true;
  }

  /**
   * Penta-2,3-diene is numbered as  1,2-propadiene moiety, so connectivity is ignored.
  */
  boolean ignoreBonds() {
    return false;
  }

  boolean canHaveSuffix() {
    return true;
  }

  public boolean isShortRing() {
    return false;
  }

  public void glueToSuffix() {

  }

}
