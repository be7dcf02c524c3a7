/*
 * Offers a checklist of metadata field names from a project's original dataset, using either its
 * row or its column metadata, and returns the checked names as strings. Display, selection and
 * string parsing are delegated to a wrapped CheckBoxListParameter; this class only fills it and
 * converts its value.
 */
package org.tornenex.genee.gui.parameters;

import javax.swing.JComponent;

import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;

public class MetadataCheckBoxListParameter implements InputParameter<String[]> {
  private CheckBoxListParameter parameter = new CheckBoxListParameter();
  private Class<?> classFilter;
  private boolean rows;

  public MetadataCheckBoxListParameter(boolean rows, Class<?> classFilter) {
    this.rows = rows;
    this.classFilter = classFilter;
  }

  public void setSelection(Object[] values) {
    parameter.setSelection(values);
  }

  @Override
  public JComponent getJComponent() {
    return parameter.getJComponent();
  }

  @Override
  public String[] getParameterValue() {
    Object[] tmp = parameter.getParameterValue();
    String[] array = new String[tmp.length];
    // Each checked item is cast to String; the items are the metadata names set in init.
    for (int i=0;i<tmp.length;i++) array[i] = (String) tmp[i];
    return array;
  }

  @Override
  public Class<?> getValueClass() {
    return String[].class;
  }

  /**
   * Expects a Project. A null value prints a message and leaves the list as it was. A non-null
   * classFilter keeps only the metadata fields matching that class before their names are listed.
   */
  @Override
  public void init(Object value) {
    Project p = (Project)value;
    if (p == null) {
      System.err.println("Project is null.");
      return;
    }
    MetadataModel m =
      rows?
      p.getOriginalDataset().getRowMetadata() :
      p.getOriginalDataset().getColumnMetadata();
    m = classFilter == null? m : MetadataUtil.getColumns(m, classFilter);
    parameter.init(
      MetadataUtil.getNames(m).toArray()
    );
  }

  @Override
  public void setValueFromString(String string) {
    parameter.setValueFromString(string);
  }
}
