/*
 * A combo box listing the metadata field names of a project's row or column metadata, serving
 * directly as its own input component. init refills the items from the project, applies an
 * optional class filter and keeps the prior selection where it still exists. setValueFromString
 * selects an item by exact text first, then by containment.
 */
package org.tornenex.genee.gui.parameters;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;

public class MetadataComboBoxInputParameter extends JComboBox implements InputParameter<String> {
    protected boolean rows;
    private Class<?> classFilter = null;

    public MetadataComboBoxInputParameter(boolean rows) {
        super();
        this.rows = rows;
    }

    public MetadataComboBoxInputParameter(boolean rows, Class<?> classFilter) {
        super();
        this.rows = rows;
        this.classFilter = classFilter;
    }

    public JComponent getJComponent() {
        return this;
    }

    public String getParameterValue() {
        // A disabled combo reports null, which InputPanelBuilder treats as a missing value.
        return (String) (isEnabled() ? getSelectedItem() : null);
    }

    public void setSelection(Object[] values) {
        if (values != null && values.length == 1) {
            setSelectedItem(values[0]);
        }
    }

    /**
     * Out-of-range indices, including -1, are ignored, so the current selection stays as it is.
     */
    public void setSelectedIndex(int index) {
        if (index>=0 && index < getItemCount())
        super.setSelectedIndex(index);
    }

    public Class<?> getValueClass() {
        return String.class;
    }

    public void init(Object value) {
		Project p = (Project)value;
		if (p == null) {
			System.err.println("Project is null.");
			return;
		}
        // Saved before the items are cleared, so a field that is still present after the refill
        // stays selected.
        Object selected = getSelectedItem();
        removeAllItems();
        addMetadata(
          rows ? 
          p.getOriginalDataset().getRowMetadata() :
          p.getOriginalDataset().getColumnMetadata()
        );
        if (selected != null) setSelectedItem(selected);
    }

    /**
     * Like setRows, this takes effect only at the next init call, which rebuilds the items.
     */
    public void setClassFilter(Class<?> classFilter) {
        this.classFilter = classFilter;
    }

    public void setRows(boolean rows) {
        this.rows = rows;
    }

    public void setValueFromString(String s) {
        setValueFromString(s, true);
    }

    /**
     * An exact match wins. Otherwise the first item whose text occurs inside s is chosen; for
     * example, s "treatment group" selects an item "group" when no item equals s. With matchCase
     * false, both sides are lowercased. If neither pass matches, the selection is unchanged.
     */
    public void setValueFromString(String s, boolean matchCase) {
        boolean found = false;
        if (!matchCase) {
          s = s.toLowerCase();
        }
        for (int i = 0, cc = getItemCount(); i < cc; i++) {
            String itemText = Formatter.toString(getItemAt(i));
            if (!matchCase && itemText != null) itemText = itemText.toLowerCase();
            if (s.equals(itemText)) {
                setSelectedIndex(i);
                found = true;
                break;
            }
        }
        if (!found) {
          for (int i = 0, cc = getItemCount(); i < cc; i++) {
            String itemText = Formatter.toString(getItemAt(i));
            if (!matchCase && itemText != null) itemText = itemText.toLowerCase();
            if (s.contains(itemText)) {
              setSelectedIndex(i);
              break;
            }
          }
        }
    }


    /**
     * A null model adds nothing. The items are the filtered model's column names, in model order.
     */
    private void addMetadata(MetadataModel m) {
        if (m != null) {
            MetadataModel filtered = classFilter == null ? m : MetadataUtil.getColumns(m, classFilter);

            int cols = filtered.getMetadataCount();
            for (int i = 0; i < cols; i++) {
                this.addItem(filtered.getColumnName(i));
            }
        }
    }
}
