/*
 * Supplies two-class comparisons, either from the interactive ClassInputPanel or from a
 * command-line string. setValueFromString builds comparisons from a gene-set file or from an
 * index-range string and stores them. Once stored, they are returned instead of the panel's
 * selection. init must give the panel a Project before a file is parsed, because file members are
 * mapped to that project's column indices.
 */
package org.tornenex.genee.gui.parameters;

import gnu.trove.list.array.TIntArrayList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.tornenex.genee.gui.ClassInputPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.geneset.GeneSet;
import org.tornenex.genee.io.matrix.geneset.GeneSetIO;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;
import org.tornenex.genee.matrix.geneset.GeneSetMatrix;

public class TwoClassComparisonInputParameter implements InputParameter<TwoClassComparison[]> {
  private ClassInputPanel classInputPanel = new ClassInputPanel();
  /**
   * Stays null until setValueFromString builds a value, and is never cleared afterwards.
   */
  private TwoClassComparison[] comparisonForCommandLineUsage;

  public JComponent getJComponent() {
    return classInputPanel.getJComponent();
  }

  public TwoClassComparison[] getParameterValue() {
    return
      comparisonForCommandLineUsage != null?
      comparisonForCommandLineUsage :
      classInputPanel.getTwoClassComparison();
  }

  public Class<?> getValueClass() {
    return TwoClassComparison[].class;
  }

  public void init(Object value) {
    if (value instanceof Project) {
      Project project = (Project) value;
      classInputPanel.setProject(project);
    }
  }

  public void setValueFromString(String text) {
    // An existing file path is read as a gene-set matrix; any other text is parsed as two index
    // ranges.
    if (new File(text).exists()) {
      try {
        GeneSetMatrix m = GeneSetIO.readGeneSetMatrix(text);
        Project project = classInputPanel.getProject();
        Dataset dataset = project.getOriginalDataset();
        // Sample ids come from the column metadata field "id", then "Id", then the first
        // column-metadata field.
        Vector ids = dataset.getColumnMetadata().get("id");
        if (ids == null) ids = dataset.getColumnMetadata().get("Id");
        if (ids == null) ids = dataset.getColumnMetadata().get(0);
        Map<Object, TIntArrayList> idToIndices =
          VectorUtil.createValueToIndicesMap(ids);
        List<TwoClassComparison> comparisons =
          new ArrayList<TwoClassComparison>();
        // Gene sets are paired in order: sets 0 and 1 form the first comparison, and sets 2 and 3
        // the second. With 5 sets the last one is ignored, since at i=4 the test 4+1<5 fails.
        for (int i=0;i+1<m.getNumGeneSets();i+=2) {
          GeneSet up = m.get(i);
          // Ids missing from the dataset are skipped, and one id may map to several columns. The
          // LinkedHashSet keeps first-seen order and drops repeated indices.
          Set<Integer> upIndices = new LinkedHashSet<Integer>();
          for (String id: up.getMembers()) {
            TIntArrayList indices = idToIndices.get(id);
            if (indices != null) {
              int size = indices.size();
              for (int j=0;j<size;j++) {
                upIndices.add(indices.getQuick(j));
              }
            }
          }
          GeneSet dn = m.get(i+1);
          Set<Integer> dnIndices = new LinkedHashSet<Integer>();
          for (String id: dn.getMembers()) {
            TIntArrayList indices = idToIndices.get(id);
            if (indices != null) {
              int size = indices.size();
              for (int j=0;j<size;j++) {
                dnIndices.add(indices.getQuick(j));
              }
            }
          }
          comparisons.add(
            new TwoClassComparison(
              up.getName() + " vs. " + dn.getName(),
              upIndices,
              dnIndices
            )
          );
        }
        comparisonForCommandLineUsage = comparisons.toArray(new TwoClassComparison[0]);
      } catch (IOException e) {
        // A read failure prints the stack trace and keeps any previous value.
        e.printStackTrace();
      }
    } else {
      // Splits at the first 'B' and drops everything up to the first ':' in each half. For
      // example, "A:xB:y" gives "x" and "y" for the two classes. Text without a 'B' leaves the
      // value unchanged.
      int bIndex = text.indexOf('B');
      if (bIndex != -1) {
        String first = text.substring(0, bIndex);
        int index = first.indexOf(':');
        if (index != -1) {
          first = first.substring(index + 1);
        }
        String second = text.substring(bIndex + 1);
        index = second.indexOf(':');
        if (index != -1) {
          second = second.substring(index + 1);
        }
        comparisonForCommandLineUsage = new TwoClassComparison[]{
          new TwoClassComparison("", toSet(first), toSet(second))
        };
      }
    }
  }

  /**
   * Expands a range string with IOUtil.rangeToIntArray, keeping the order and dropping repeated
   * indices.
   */
  private static Set<Integer> toSet(String text) {
    int[] indices = IOUtil.rangeToIntArray(text);
    Set<Integer> set = new LinkedHashSet<Integer>();
    for (int idx: indices) set.add(idx);
    return set;
  }
}
