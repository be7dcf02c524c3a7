/*
 * Global naming switches kept as static fields, so every caller shares and sees the same settings.
 * The static initializer runs resetToDefault once at class load, which applies IUPAC() and then
 * turns off unicode, common, all and noDict. IUPAC() and traditional() each set the same seven
 * style flags and leave the other five untouched. NamingCentral reads common and noDict, and its
 * getNumbering sets numberingOnly only for the length of the call and then restores it.
 */
package beldetia.marvin.io.formats.name.nameexport;

public class Options {

  /** add (H) to preserve locants */
  public static boolean indicateSubstitutedHydrogens;

  /** do not truncate or extend locants */
  public static boolean strictLocants;

  public static boolean italicsSpecialForOrdering;

  public static boolean minimizeSaturatedAtomsFirst;

  public static boolean unicode;

  public static boolean traditionalGroups;

  public static boolean traditionalFullNames;

  public static boolean noDict;

  public static boolean minimizeBrackets;

  public static boolean common;

  public static boolean all;

  public static boolean numberingOnly = false;

  static {
    resetToDefault();
  }

  public static void resetToDefault() {
    IUPAC();
    unicode = false;
    common = false;
    all = false;
    noDict = false;
  }

  public static void IUPAC() {
    indicateSubstitutedHydrogens = true;
    strictLocants = true;
    italicsSpecialForOrdering = true;
    minimizeSaturatedAtomsFirst = true;
    traditionalGroups = false;
    traditionalFullNames = false;

    minimizeBrackets = false;
  }

  /**
   * Differs from IUPAC() in six of the seven flags; italicsSpecialForOrdering stays true in both.
   * traditionalGroups makes NamingCentral.rewrite also apply rewriteTraditional.
   */
  public static void traditional() {
    indicateSubstitutedHydrogens = false;
    strictLocants = false;
    italicsSpecialForOrdering = true;
    minimizeSaturatedAtomsFirst = false;
    traditionalGroups = true;
    traditionalFullNames = true;

    minimizeBrackets = true;
  }
}
