package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;
import beldetia.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NamingCentral {

  public NamingCentral() {

  }

  /**
   * Guards the static state that naming and numbering share: relativeStereoSwapRS,
   * topologyAnalyser, SubmoleculeBuilder.globalMolecule, foreignCall and Options.numberingOnly.
   * Calls that touch any of it must hold this lock.
   */
  static final Object lock = new Object();
  static int relativeStereoSwapRS = 0;

  static TopologyAnalyser topologyAnalyser;


  /**
   * Reads SubmoleculeBuilder.globalMolecule, so it is only meaningful after analyse() has run
   * under the lock. It returns true when every chiral atom has stereo group type 2, and also when
   * no atom is chiral.
   */
  static boolean isAllRelativeStereo() {
    for (int i = SubmoleculeBuilder.globalMolecule.getAtomCount(); --i >= 0;){
      MolAtom a = SubmoleculeBuilder.globalMolecule.getAtom(i);
      if (Chem.getChirality(a) != 0 && a.getStereoGroupType() != MolAtom.STGRP_OR) {
        return false;
      }
    }
    return true;
  }

  String getName(Molecule m) throws IUPACNamer.Error {
    String name = getNameCore(m);
    name = NameTranslator.translate(name);
    return name;
  }

  String getNameCore(Molecule m) throws IUPACNamer.Error {
    // The common-name option is checked before the empty test, so an empty molecule still goes to
    // the traditional dictionary.
    if (Options.common) {
      return TraditionalDictionaryFromStructure.getTraditionalName(m);
    }
    if (m.getAtomCount() == 0) {
      return "";
    }
    try {
      m = Canonicalizer.prepareForS2N(m);

      checkSupport(m);

      synchronized (lock) {
        // This counter is static, so it must be cleared before each analysis. Otherwise a swap
        // from a previous molecule would add "rel-" to this one.
        relativeStereoSwapRS = 0;
        GroupSearch.resetStats();
        Compound compound = new Compound(analyse(m));
        String res = compound.getName();
        if (relativeStereoSwapRS != 0) {
          if (isAllRelativeStereo()) {
            res = "rel-" + res;
          }
        }
        return res;
      }
    } catch (RuntimeException e) {
      // m here is the prepared molecule if prepareForS2N succeeded. The SMILES dictionary is tried
      // before the failure is reported, and a null lookup falls through to the wrapped error.
      if (!Options.noDict) {
        String name = nameFromSmiles(m);
        if (name != null) {
          return name;
        }
      }
      throw new IUPACNamer.Error("Name generation failed", e);
    } catch (Error e) {
      // rethrow as the same Error subclass, with the SMILES of the molecule in the message
      try {
        // The new error is thrown from inside the try block, and the catch clauses only take
        // reflection exceptions, so it propagates. The original is rethrown only when the subclass
        // has no (String, Throwable) constructor or cannot be built.
        throw (Error) e.getClass().
            getConstructor(new Class[]{String.class, Throwable.class}).
                newInstance("java.lang.Error thrown while generating name for " +
                    Util.getDictionarySmiles(m), e);
      } catch (InstantiationException e1) { // just rethrow the original
      } catch (IllegalAccessException e1) {
      } catch (InvocationTargetException e1) {
      } catch (NoSuchMethodException e1) {
      }
      throw e;
    }
  }

  /**
   * Returns null when the dictionary has no entry for the SMILES. Callers must check for null.
   */
  static String nameFromSmiles(Molecule m) {
    String smiles = Util.getDictionarySmiles(m);
    String name = TraditionalDictionary.getTraditionalName(smiles);
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest(smiles + " -> " + name);
    }
    return name;
  }

  void checkSupport(Molecule m) {
    if (multipleRadicals(m)) {
      throw new IUPACNamer.UnsupportedError("Multiple radicals are not supported");
    }

  }

  /**
   * Stops at the second atom that carries radicals. One atom with several radical electrons counts
   * only once.
   */
  private boolean multipleRadicals(Molecule m) {
    boolean found = false;
    for (int i = m.getAtomCount(); --i>=0;) {
      MolAtom a = m.getAtom(i);
      if (a.getRadicalCount() > 0) {
        if (found) {
          return true;
        } else {
          found = true;
        }
      }
    }
    return false;
  }

  static Part[] analyse(Molecule m) {
    // The global molecule must be set before the analyser runs, because SubmoleculeBuilder.indexOf
    // later maps part atoms back to indices in this molecule.
    SubmoleculeBuilder.globalMolecule = m;
    topologyAnalyser = new TopologyAnalyser(m);
    return topologyAnalyser.analyse();
  }

  static String rewrite(String name) { // simple rewrites that do not depend on the context
    // Order matters: "ethanoic acid" is a substring of "methanoic acid". If the ethan- rules ran
    // first, "methanoic acid" would become "macetic acid". Each methan- rule therefore precedes
    // its ethan- rule.
    name = StringUtil.replaceAll(name, "methanoic acid", "formic acid");
    name = StringUtil.replaceAll(name, "ethanoic acid", "acetic acid");
    name = StringUtil.replaceAll(name, "methanoate", "formate");
    name = StringUtil.replaceAll(name, "ethanoate", "acetate");
    name = StringUtil.replaceAll(name, "methanamid", "formamid");
    name = StringUtil.replaceAll(name, "ethanamid", "acetamid");
    name = StringUtil.replaceAll(name, "methanenitrile", "formonitrile");
    name = StringUtil.replaceAll(name, "ethanenitrile", "acetonitrile");
    name = StringUtil.replaceAll(name, "methanehydrazid", "formohydrazid");
    name = StringUtil.replaceAll(name, "ethanehydrazid", "acetohydrazid");
    name = StringUtil.replaceAll(name, "methanal", "formaldehyde");
    name = StringUtil.replaceAll(name, "ethanal", "acetaldehyde");
    name = StringUtil.replaceAll(name, "phenylcarbonyl", "benzoyl");
    name = StringUtil.replaceAll(name, "benzenecarbonyl", "benzoyl");
    name = StringUtil.replaceAll(name, "benzene-1-carbonyl", "benzoyl");
    name = StringUtil.replaceAll(name, "-1,4-oxazine", "-oxazine");
    if (Options.traditionalGroups) {
      name = rewriteTraditional(name);
    }
    // The lookup uses the whole name after rewriting, and a retained full name replaces it
    // entirely.
    String traditionalName = RetainedFullName.get(name);
    if (traditionalName != null) {
      return traditionalName;
    }
    return name;
  }

  static String rewriteTraditional(String name) {
    name = StringUtil.replaceAll(name, "benzene-1,2-dicarboxylate", "phthalate");
    return name;
  }

  static boolean foreignCall = false;

  /**
   * Determines the IUPAC numbering of the atoms of a molecule.
   *
   * @param      m a molecule.
   * @return     an array holding the number of each atom, indexed by atom index, or
   *             null if the numbering cannot be determined for the molecule.
   */
  public static int[] getNumbering(Molecule m) {
    return getNumbering(m, false);
  }

  public static int[] getNumbering(Molecule m, boolean onlyFused) {
    // Both flags are saved and restored in finally, so an exception or a nested call leaves them
    // as they were.
    synchronized (lock) {
      boolean oldNumberingOnly = Options.numberingOnly;
      Options.numberingOnly = true;
      boolean oldForeignCall = foreignCall;
      foreignCall = true;
      try {
        Part[] parts = analyse(m);
        if (onlyFused) {
          for (Part p : parts) {
            // With onlyFused, a single part that is neither a general fused ring system nor a
            // benzoheterocycle makes the whole result null.
            if (!(p instanceof GeneralFusedRingSystem) && !(p instanceof BenzoHeterocycle)) {
              return null;
            }
          }
        }
        // Indices match m because analyse() made m the global molecule. Atoms not covered by any
        // part keep 0.
        int[] res = new int[m.getAtomCount()];
        for (int p = parts.length; --p >= 0;) {
          if (!setAtomNumbering(parts[p], res)) {
            return null;
          }
        }
        return res;
      } finally {
        foreignCall = oldForeignCall;
        Options.numberingOnly = oldNumberingOnly;
      }
    }
  }

  /**
   * Assigns numbering to the atoms of a part and its substituents.
   *
   * @param p   a part
   * @param globalNumbering array of atom numbers, indexed by atom index in the global molecule
   * @return    <tt>true</tt> if the numbering could be determined for the part and has been assigned.
   */
  private static boolean setAtomNumbering(Part p, int[] globalNumbering) {
    if (!(p instanceof SimplePart)) {
      return false;
    }
    SimplePart part = (SimplePart)p;
    // Only the first of the best numberings is used. Its element [1] is indexed by the part's own
    // atom index.
    int[][][] numberings = part.bestNumberings(true);
    if (numberings == null || numberings.length == 0) {
      return false;
    }
    int[] numbering = numberings[0][1];
    for (int i = part.getAtomCount(); --i >= 0;) {
      MolAtom a = part.getAtom(i);
      globalNumbering[SubmoleculeBuilder.indexOf(a)] = numbering[i];
    }
    if (part.modifiers.substituents != null) {
      for (Substituent s : part.modifiers.substituents) {
        setAtomNumbering(s.part, globalNumbering);
      }
    }
    return true;
  }

  /**
   * Sets the numbering on a molecule.
   * If a numbering cannot be determined, this method returns false.
   *
   * @param      m a molecule.
   * @param      asAlias  if <tt>true</tt>, the number will be assigned as an atom alias or an extra label otherwise
   * @return     <tt>true</tt> if the numbering has been determined and set, <tt>false</tt> if the numbering could not be determined.
   *
   */
  public static boolean numberMolecule(Molecule m, boolean asAlias) {
    // Numbering index i is atom i of m, since getNumbering analysed m itself.
    int[] numbering = getNumbering(m);
    if (numbering == null) {
      return false;
    }
    for (int i = numbering.length; --i >= 0;) {
      String locant = Util.locant(numbering[i]);
      MolAtom a = m.getAtom(i);
      if (asAlias) {
        a.setAliasstr(locant);
      } else {
        a.setExtraLabel(locant);
      }
    }
    return true;
  }

  private static final Logger logger = LoggingUtil.getLogger(NamingCentral.class);
}
