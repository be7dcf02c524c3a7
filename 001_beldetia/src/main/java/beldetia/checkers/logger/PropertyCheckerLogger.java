/*
 * Records, as molecule properties, the names of the problems found, the fixers applied and the
 * problems still left for one molecule. onFirstCheck must come first: it clears the fixer set and
 * stores the joined names of the initial results. Each onFix adds a fixer name, and onLastCheck
 * then writes up to three properties onto the molecule it is given. Each list is joined with
 * resultSeparator, and a property is set only when its list is non-empty.
 */
package beldetia.checkers.logger;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * The <code>PropertyCheckerLogger</code> class stores the checker results and applied fixes in separate molecule
 * properties list.
 * </p>
 */
public class PropertyCheckerLogger implements StructureCheckerLogger {

  private static final String DEFAULT_MANUAL_FIX_ENTRY = "[manual]";
  private static final String DEFAULT_ORIGINAL_RESULT_LIST_PROPERTY = "Problems Found";
  private static final String DEFAULT_APPLIED_FIXES_LIST_PROPERTY = "Fixes Applied";
  private static final String DEFAULT_FINAL_RESULT_LIST_PROPERTY = "Problems Remaining";
  private static final String DEFAULT_RESULT_SEPARATOR = ", ";

  /**
   * A HashSet, so a fixer applied twice is listed once, and the written order follows the set's
   * iteration rather than the order of the fixes.
   */
  private final Set<String> appliedFixers = new HashSet<String>();
  private final String manualFixEntry;

  private final String originalResultListPropery;
  private final String finalResultListProperty;
  private final String resultSeparator;
  private final String appliedFixesListProperty;
  private String originalResults = null;


  public PropertyCheckerLogger() {
    this(DEFAULT_RESULT_SEPARATOR);
  }

  public PropertyCheckerLogger(final String separator) {
    this(separator, DEFAULT_MANUAL_FIX_ENTRY);
  }

  public PropertyCheckerLogger(final String separator, final String manualFixEntry) {
    this(separator, manualFixEntry, DEFAULT_ORIGINAL_RESULT_LIST_PROPERTY,
        DEFAULT_APPLIED_FIXES_LIST_PROPERTY, DEFAULT_FINAL_RESULT_LIST_PROPERTY);
  }

  public PropertyCheckerLogger(final String originalResultsPropertyName,
                               final String appliedFixesPropertyName, final String remainingIssuesPropertyName) {
    this(DEFAULT_RESULT_SEPARATOR, DEFAULT_MANUAL_FIX_ENTRY, originalResultsPropertyName,
        appliedFixesPropertyName, remainingIssuesPropertyName);
  }

  public PropertyCheckerLogger(final String separator, final String manualFixEntry,
                               final String originalResultsPropertyName, final String appliedFixesPropertyName,
                               final String remainingIssuesPropertyName) {
    this.resultSeparator = separator;
    this.manualFixEntry = manualFixEntry;
    this.originalResultListPropery = originalResultsPropertyName;
    this.appliedFixesListProperty = appliedFixesPropertyName;
    this.finalResultListProperty = remainingIssuesPropertyName;
  }

  @Override
  public void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
    final StringBuilder builder = new StringBuilder();
    appliedFixers.clear();
    // resultList must be non-null here. An empty list clears originalResults, so names from an
    // earlier molecule are not written again.
    if(resultList.isEmpty()) {
      originalResults = null;
    } else {
      for(StructureCheckerResult result : resultList) {
      builder.append(result.getName());
        // The separator is skipped by identity with the last element, so results A, B give "A, B".
        // An object that appears more than once, including in last place, gets no separator after
        // any of its appearances.
        if(result != resultList.get(resultList.size() - 1)) {
          builder.append(resultSeparator);
        }
      }
      originalResults = builder.toString();
    }
  }

  @Override
  public void onFix(Molecule originalMolecule, Molecule fixedMolecule, StructureCheckerResult checkerResult,
                    StructureFixer appliedFixer, boolean fixResult) {
    // A null fixer stands for a manual fix and records manualFixEntry; a fixer without a
    // descriptor is recorded as "Unnamed Fixer".
    appliedFixers.add(appliedFixer == null ? manualFixEntry :
                          appliedFixer.getDescriptor() == null ? "Unnamed Fixer" : appliedFixer.getDescriptor().getName());
  }

  @Override
  public void onLastCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
    // Neither originalResults nor appliedFixers is reset here; the next onFirstCheck does that.
    if(originalResults != null) {
      molecule.setProperty(originalResultListPropery, originalResults);
    }

    if (!appliedFixers.isEmpty()) {
      final StringBuilder fixesBuilder = new StringBuilder();
      final String[] entries = appliedFixers.toArray(new String[appliedFixers.size()]);

      for (int i = 0; i < entries.length; i++) {
        fixesBuilder.append(entries[i]);

        if ((i + 1) < entries.length) {
          fixesBuilder.append(resultSeparator);
        }
      }
      molecule.setProperty(appliedFixesListProperty, fixesBuilder.toString());
    }

    // Unlike onFirstCheck, this method accepts a null list and then writes no remaining-problems
    // property.
    if(resultList != null && !resultList.isEmpty()) {
      final StringBuilder finalResultsBuilder = new StringBuilder();
      for(StructureCheckerResult result : resultList) {
        finalResultsBuilder.append(result.getName());
        if(result != resultList.get(resultList.size() - 1)) {
          finalResultsBuilder.append(resultSeparator);
        }
      }
      molecule.setProperty(finalResultListProperty, finalResultsBuilder.toString());
    }
  }
}
