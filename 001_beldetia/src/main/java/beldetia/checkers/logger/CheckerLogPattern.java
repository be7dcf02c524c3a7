package beldetia.checkers.logger;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>A <code>SimplePattern</code> subclass that describes the log format of a
 * Structure Checker result.</p>
 *
 * <p>The pattern can contain all of the keywords of <code>SimplePattern</code>.
 * In addition, there are several keywords, that describe a checker result in
 * the format string, as well.</p>
 *
 * <p>At least one of the following keywords should appear in the pattern;
 * these allow multiple rows per result:</p>
 * <ul>
 * <li>%c - The checker(s)</li>
 * <li>%f - The applied fixer(s)</li>
 * <li>%r - The applied fixer(s),
 * and the checker(s)</li>
 * </ul>
 *
 * <p>NOTE: You can use only one of the following keywords, and not together
 * with the ones above!</p>
 * <ul>
 * <li>%C - The checker(s)</li>
 * <li>%F - The applied fixer(s)</li>
 * <li>%R - The applied fixer(s),
 * and the checker(s)</li>
 * </ul>
 *
 * <p>The <code>CheckerLogPattern</code> class provides several predefined
 * pattern.</p>
 *
 * {@link #CSV CSV}, {@link #CSV_FULL CSV_FULL}, {@link #DEFAULT DEFAULT},
 * {@link #ERRORS ERRORS}, {@link #FIXES FIXES}, {@link #DEFAULT_MULTILINED
 * DEFAULT_MULTILINED}, {@link #ERRORS_MULTILINED ERRORS_MULTILINED},
 * {@link #FIXES_MULTILINED FIXES_MULTILINED}, {@link #DEFAULT_OLD
 * DEFAULT_OLD}.
 */
public class CheckerLogPattern extends SimplePattern {
  /**
   * The format of the logged structures
   */
  private String moleculeFormat = "smiles";

  /**
   * This list is static and returned as-is, so every caller shares and can change it.
   */
  private static List<Character> listEscapeSequences = new ArrayList<>();
  private String entrySeparator = ",";
  private String fixerSeparator = "->";
  private String lineSeparator = "\n";

  private final boolean allowsMultiline;

  private String title = "Structure Checker Results";

  private String header;

  private SimplePattern summary = new SimplePattern("Analized structures: %s, in %i files.\nErrors found: %c, in %a structures, in %d files.\nFixed errors: %f, in %b structures, in %e files. \nError count after fixes: %n, in %x structures, in %y files.\n");

  static {
    listEscapeSequences.add('C'); listEscapeSequences.add('F'); listEscapeSequences.add('R');
  }

  /**
   * Only the lowercase keys enable multiple rows. %C, %F and %R alone give single-row output.
   */
  public CheckerLogPattern(final String pattern) {
    super(pattern);

    boolean c = getRepresentation().contains("%c");
    boolean f = getRepresentation().contains("%f");
    boolean r = getRepresentation().contains("%r");

    this.allowsMultiline = c || f || r;
  }

  /**
   * The fixer separator keeps its default "->", and a null summary is stored as given.
   */
  public CheckerLogPattern(final String pattern, final String entrySeparator, final String lineSeparator, final String title, final String header, final SimplePattern summary) {
    this(pattern);

    this.entrySeparator = entrySeparator;
    this.lineSeparator = lineSeparator;
    this.title = title;
    this.header = header;
    this.summary = summary;
  }

  public void setFormat(final String format) {
    this.moleculeFormat = format;
  }

  public String getFormat() {
    return moleculeFormat;
  }

  public String getEntrySeparator() {
    return entrySeparator;
  }

  public void setEntrySeparator(String entrySeparator) {
    this.entrySeparator = entrySeparator;
  }

  public String getFixerSeparator() {
    return fixerSeparator;
  }

  public void setFixerSeparator(String fixerSeparator) {
    this.fixerSeparator = fixerSeparator;
  }

  public String getLineSeparator() {
    return lineSeparator;
  }

  public void setLineSeparator(String lineSeparator) {
    this.lineSeparator = lineSeparator;
  }

  /**
   * Valid needs parts and at least one key. Uppercase keys may not mix with lowercase ones, and no
   * two uppercase keys may appear together. For example, "%i. %c %F" is invalid.
   */
  public boolean isValid() {
    boolean result = true;

    if (getParts() == null || getParts().isEmpty()) result = false;

    boolean c = getRepresentation().contains("%c");
    boolean f = getRepresentation().contains("%f");
    boolean r = getRepresentation().contains("%r");

    boolean C = getRepresentation().contains("%C");
    boolean F = getRepresentation().contains("%F");
    boolean R = getRepresentation().contains("%R");

    if (!c && !f && !r && !C && !F && !R) result = false;
    if ((C || F || R) && (c || f || r)) result = false;
    if ((C && R) || (F && R) || (C && F)) result = false;

    return result;
  }

  public boolean allowsMultipleRows() {
    return allowsMultiline;
  }

  public static List<Character> getListEscapeSequences() {
    return listEscapeSequences;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getHeader() {
    return header;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  public SimplePattern getSummary() {
    return summary;
  }

  public void setSummary(SimplePattern summary) {
    this.summary = summary;
  }


  /**
   * <p>Parses the given pattern string and returns a <code>CheckerLogPattern</code>
   * as a result.</p>
   *
   * <p>Compares the given value case-insensitively with the names
   * "csv", "csv_full", "default", "errors", "fixes", "default_multi",
   * "errors_multi", "fixes_multi" and "old", and returns the matching predefined
   * {@link #CSV CSV}, {@link #CSV_FULL CSV_FULL}, {@link #DEFAULT DEFAULT},
   * {@link #ERRORS ERRORS}, {@link #FIXES FIXES}, {@link #DEFAULT_MULTILINED
   * DEFAULT_MULTILINED}, {@link #ERRORS_MULTILINED ERRORS_MULTILINED},
   * {@link #FIXES_MULTILINED FIXES_MULTILINED} or {@link #DEFAULT_OLD
   * DEFAULT_OLD} object.
   * <br/>If there is no such name, it constructs a new
   * <code>CheckerLogPattern</code> instance from the given pattern.</p>
   *
   * @param logPattern the pattern that defines the log format
   * @return the parsed <code>CheckerLogPattern</code> object
   */
  public static CheckerLogPattern parse(final String logPattern) {
    CheckerLogPattern result = null;
    // Lowercasing is only for matching names. A custom pattern gets the original string because %c
    // and %C differ. A null argument throws.
    String pattern = logPattern.toLowerCase();

    if ("csv".equals(pattern)) {
      // Named patterns return the shared static instance, so setters on it affect every holder.
      // CSV_SMILES has no name here.
      result = CheckerLogPattern.CSV;
    } else if ("csv_full".equals(pattern)) {
      result = CheckerLogPattern.CSV_FULL;
    } else if ("default".equals(pattern)) {
      result = CheckerLogPattern.DEFAULT;
    } else if ("errors".equals(pattern)) {
      result = CheckerLogPattern.ERRORS;
    } else if ("fixes".equals(pattern)) {
      result = CheckerLogPattern.FIXES;
    } else if ("default_multi".equals(pattern)) {
      result = CheckerLogPattern.DEFAULT_MULTILINED;
    } else if ("errors_multi".equals(pattern)) {
      result = CheckerLogPattern.ERRORS_MULTILINED;
    } else if ("fixes_multi".equals(pattern)) {
      result = CheckerLogPattern.FIXES_MULTILINED;
    } else if ("old".equals(pattern)) {
      result = CheckerLogPattern.DEFAULT_OLD;
    } else {
      result = new CheckerLogPattern(logPattern);
    }

    return result;
  }

  /**
   * Default <code>SimplePattern</code> object for the summary part of the output.
   */
  public final static SimplePattern DEFAULT_SUMMARY = new SimplePattern("Summary:\n\nStructures checked: %s\n" +
                                                      "Structures with problems: %a\n" +
                                                      "Structures fixed automatically: %b");

  /**
   * Tab separated <code>CheckerLogPattern</code> object with a title, a header
   * and the default summary.
   */
  public final static CheckerLogPattern DEFAULT_OLD = new CheckerLogPattern("%i\t%c\t%f\t%x",",",
                                                                    "\n",
                                                                    "Structure Checker Report",
                                                                    "Structure\tProblem\tApplied fix\tFixed",
                                                                    DEFAULT_SUMMARY);

  /**
   * Default <code>CheckerLogPattern</code> object, which contains the following
   * data about a result: "index R".
   */
  public final static CheckerLogPattern DEFAULT = new CheckerLogPattern("%i. %R");
  /**
   * <code>CheckerLogPattern</code> object, which contains the following
   * data about only error results: "index C".
   */
  public final static CheckerLogPattern ERRORS = new CheckerLogPattern("%i. %C");
  /**
   * <code>CheckerLogPattern</code> object, which contains the following
   * data about a fixed results: "index F".
   */
  public final static CheckerLogPattern FIXES = new CheckerLogPattern("%i. %F");


  /**
   * Default <code>CheckerLogPattern</code> object in multiline format, which
   * contains the following data about a result: "index r".
   */
  public final static CheckerLogPattern DEFAULT_MULTILINED = new CheckerLogPattern("%i. %r");
  /**
   * <code>CheckerLogPattern</code> object in multiline format, which contains
   * the following data about only error results: "index c".
   */
  public final static CheckerLogPattern ERRORS_MULTILINED = new CheckerLogPattern("%i. %c");
  /**
   * <code>CheckerLogPattern</code> object in multiline format, which contains
   * the following data about a fixed results: "index f".
   */
  public final static CheckerLogPattern FIXES_MULTILINED = new CheckerLogPattern("%i. %f");


  /**
   * Summary in semicolon-separated CSV rows, used by CSV_FULL.
   */
  public final static SimplePattern CSV_SUMMARY_FULL = new SimplePattern("\n\"Summary\"\n;\"Error\";\"Structure\";\"File\"\n\"Analized\";;%s;%i\n\"Found\";%c;%a;%d\n\"Fixed\";%f;%b;%e\n\"Still exists\";%n;%x;%y");

  /**
   * <code>CheckerLogPattern</code> object, which contains the following
   * data about a result: index, checkers and applied fixers, in semicolon
   * separated columns.
   */
  public final static CheckerLogPattern CSV = new CheckerLogPattern("%i;\"%c\";\"%f\"", ",", "\n","Structure checker report", "\"Index\";\"Checker\";\"Fixer\"", null);

  /**
   * Like CSV, plus input and output structure columns. It cannot be reached through parse.
   */
  public final static CheckerLogPattern CSV_SMILES = new CheckerLogPattern("%i;\"%c\";\"%f\";\"%s\";\"%o\"", ",", "\n","Structure Checker Report", "\"Index\";\"Checker\";\"Fixer\";\"Input\";\"Output\"", null);

  public final static CheckerLogPattern CSV_FULL = new CheckerLogPattern("\"%p\";%l;\"%c\";\"%f\";\"%s\";\"%o\"", ",", "\n", "Structure Checker Report", "\"File\";\"Index\";\"Checker\";\"Fixer\";\"Input\";\"Output\"", CSV_SUMMARY_FULL);


}
