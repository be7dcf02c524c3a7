/*
 * Lays out labelled parameter inputs in a form and keeps a registry of them by name, which is used
 * to enable, hide, fill and read them back. Each add method places the label and input component
 * through a FormBuilder. It then records a ParameterWrapper under the label's name and notes the
 * name as optional when the parameter is not required. The registry keeps insertion order, so
 * getParameterValueMap returns values in the order parameters were added. It also reports missing
 * required values and validation failures into a caller-supplied error list.
 */
package org.tornenex.genee.gui.parameters;

import com.jidesoft.swing.StyledLabel;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.tornenex.genee.application.History;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.Dataset;

public class InputPanelBuilder {

    private FormBuilder formBuilder;

    /**
     * Holds names added with required set to false. Entries are never removed, so a name stays
     * optional even if it is later added again as required.
     */
    private Set<String> optionalParameters;

    /**
     * Keyed by InputLabel.getName(). Adding a second parameter with the same name replaces the
     * wrapper, while the earlier components stay in the form.
     */
    private Map<String, ParameterWrapper> parameterNameToParameterInput;

    /**
     * Groups a parameter's label, input and optional description so setEnabled and setVisible can
     * act on all of them together.
     */
    private static class ParameterWrapper {
        private InputLabel inputLabel;
        private JComponent descriptionComponent;
        private InputParameter<?> inputParameter;

        public ParameterWrapper(InputParameter<?> inputParameter, InputLabel inputLabel, JComponent descriptionComponent) {
            this.inputParameter = inputParameter;
            this.inputLabel = inputLabel;
            this.descriptionComponent = descriptionComponent;
        }
    }

    public InputPanelBuilder() {
        this.optionalParameters = new HashSet<>();
        this.formBuilder = new FormBuilder();
        this.parameterNameToParameterInput = new LinkedHashMap<>();
        // Opens the first row so the first added parameter lands in a fresh row.
        this.formBuilder.nextRow();
    }

    public void add(InputLabel inputLabel, InputParameter<?> input, boolean required) {
        add(inputLabel, input, null, required, false);
    }

    public void add(InputLabel inputLabel, InputParameter<?> input, String description, boolean required) {
        add(inputLabel, input, description, required, false);
    }

    /**
     * Places the label in the first column and the input beside it or across all columns. A
     * non-null description becomes a line-wrapping label on the next row with no extra spacing. A
     * new row is then opened for the next parameter.
     */
    public void add(InputLabel inputLabel, InputParameter<?> input, String description, boolean required, boolean spanAllColumns) {

        Component inputLabelComponent = inputLabel.getComponent();
        // A label with no component leaves the first column empty, so the input still goes into
        // the following cell.
        if (inputLabelComponent != null) {
            this.formBuilder.addFirstColumn(inputLabelComponent);
        }

        if (spanAllColumns) {
            formBuilder.addSpanned(input.getJComponent());
        } else {
            formBuilder.add(input.getJComponent());
        }

        JComponent descriptionComponent = null;
        if (description != null) {
            StyledLabel descriptionLabel = new StyledLabel(description);
            descriptionLabel.setLineWrap(true);
            descriptionComponent = descriptionLabel;
        }

        this.parameterNameToParameterInput.put(inputLabel.getName(),
                new ParameterWrapper(input, inputLabel, descriptionComponent));

        if (!required) {
            this.optionalParameters.add(inputLabel.getName());
        }

        // The description row sits directly under the input; the nextRow call below then ends it.
        if (descriptionComponent != null) {
            this.formBuilder.nextRowNoSpace();
            this.formBuilder.add(descriptionComponent);
        }

        this.formBuilder.nextRow();
    }


    /**
     * Builds a separate nested form with an indented border for the given level and adds it as a
     * single cell of the main form. This path takes no description.
     */
    public void addIndentedParameter(InputLabel inputLabel, InputParameter<?> input, boolean required, int level) {
        FormBuilder builder = new FormBuilder();
        builder.setIndentedBorder(level);
        builder.nextRow();

        Component inputLabelComponent = inputLabel.getComponent();
        if (inputLabelComponent != null) {
            builder.addFirstColumn(inputLabelComponent);
        }
        builder.add(input.getJComponent());

        parameterNameToParameterInput.put(inputLabel.getName(), new ParameterWrapper(input, inputLabel, null));

        if (!required) {
            this.optionalParameters.add(inputLabel.getName());
        }

        this.formBuilder.add(builder.getPanel());
        this.formBuilder.nextRow();
    }

    /**
     * Registers a parameter for value collection, enabling and visibility without placing anything
     * in the form.
     */
    public void addToParameterMap(InputLabel inputLabel, InputParameter<?> inputParameter, boolean required) {

        this.parameterNameToParameterInput.put(inputLabel.getName(), new ParameterWrapper(inputParameter, inputLabel, null));

        if (!required) {
            this.optionalParameters.add(inputLabel.getName());
        }
    }

    public FormBuilder getFormBuilder() {
        return this.formBuilder;
    }

    /**
     * Builds a History named by the "Operation" entry and records the remaining entries as
     * strings, in the iteration order of the given map.
     */
    public History createHistory(Map<String, Object> nameToValue) {
        History history = new History((String) nameToValue.get("Operation"));

        // These context keys are not recorded as parameters.
        Set<String> skip = new HashSet<>(Arrays.asList(
                new String[]{"active.node", "Operation", "dataset", "project", "project.info.group"}));

        for (String name : nameToValue.keySet()) {
            if (!skip.contains(name)) {

                Object value = nameToValue.get(name);
                // Null values and whole Dataset or Project objects are dropped rather than
                // converted to text.
                if ((value == null) || (value instanceof Dataset) || (value instanceof Project)) {
                    continue;
                }

                String stringValue = InputParameterUtils.toStringValue(value);
                history.add(name, stringValue);
            }
        }


        return history;
    }

    public InputParameter<?> getInputParameter(String name) {
        ParameterWrapper wrapper = this.parameterNameToParameterInput.get(name);
        return wrapper != null ? wrapper.inputParameter : null;
    }

    /**
     * Returns a new HashSet copy, so registration order is lost and changes to the result do not
     * touch the registry.
     */
    public Collection<String> getParameterNames() {
        return new HashSet<>(this.parameterNameToParameterInput.keySet());
    }

    /**
     * Appends one message per problem to errors and returns only non-null values. A parameter that
     * fails validation is left out of the map.
     */
    public Map<String, Object> getParameterValueMap(List<String> errors) {
        Map<String, Object> map = new LinkedHashMap<>();

        for (String name : this.parameterNameToParameterInput.keySet()) {
            try {
                Object value = getParameterValue(name);
                // For example, a required parameter named "k" whose input returns null adds
                // "Please provide a value for k." and is omitted from the map. An optional
                // parameter with a null value is omitted without a message.
                if ((value == null) && !this.optionalParameters.contains(name)) {
                    errors.add("Please provide a value for " + name + ".");
                }
                if (value != null) {
                    map.put(name, value);
                }

            } catch (ValidationException e) {
                errors.add(e.getMessage());
            }
        }

        return map;
    }

    /**
     * Unknown names are ignored. Child components of the input and description are toggled too, so
     * composite inputs change as a whole.
     */
    public void setEnabled(String name, boolean enabled) {
        ParameterWrapper wrapper = this.parameterNameToParameterInput.get(name);
        if (wrapper != null) {
            if (wrapper.inputLabel.getComponent() != null) {
                wrapper.inputLabel.getComponent().setEnabled(enabled);
            }

            if (wrapper.inputParameter.getJComponent() != null) {
                wrapper.inputParameter.getJComponent().setEnabled(enabled);
                UIUtil.setChildrenEnabledRecursively(wrapper.inputParameter.getJComponent(), enabled);
            }

            if (wrapper.descriptionComponent != null) {
                wrapper.descriptionComponent.setEnabled(enabled);
                UIUtil.setChildrenEnabledRecursively(wrapper.descriptionComponent, enabled);
            }
        }
    }

    /**
     * An array value first repopulates a combo-box input with the array items and selects the
     * first one. The same value is then passed to init. The name must already be registered.
     */
    @SuppressWarnings({"unchecked"})
    public void setParameterValue(String parameter, Object value) {
        if (value instanceof Object[]) {
            _setParameterValue(parameter, (Object[]) value);
        }

        ParameterWrapper wrapper = this.parameterNameToParameterInput.get(parameter);
        wrapper.inputParameter.init(value);
    }

    /**
     * Unknown names are ignored. Unlike setEnabled, this changes only the top-level components.
     */
    public void setVisible(String name, boolean visible) {
        ParameterWrapper wrapper = this.parameterNameToParameterInput.get(name);
        if (wrapper != null) {
            if (wrapper.inputLabel.getComponent() != null) {
                wrapper.inputLabel.getComponent().setVisible(visible);
            }

            if (wrapper.inputParameter.getJComponent() != null) {
                wrapper.inputParameter.getJComponent().setVisible(visible);
            }

            if (wrapper.descriptionComponent != null) {
                wrapper.descriptionComponent.setVisible(visible);
            }
        }
    }

    /**
     * Affects only inputs that are themselves JComboBox instances, such as
     * MetadataComboBoxInputParameter. A null array leaves the combo empty.
     */
    private void _setParameterValue(String parameter, Object[] choices) {
        InputParameter<?> component = this.parameterNameToParameterInput.get(parameter).inputParameter;
        if (component instanceof JComboBox) {
            JComboBox combo = (JComboBox) component;

            combo.removeAllItems();
            if (choices != null) {
                for (Object value : choices) {
                    combo.addItem(value);
                }
            }
            // Selecting index 0 needs at least one item.
            if (combo.getItemCount() > 0) {
                combo.setSelectedIndex(0);
            }
        }
    }

    /**
     * Callers pass only registered names, taken from the registry's own keys.
     */
    private Object getParameterValue(String parameter) {
        InputParameter<?> c = this.parameterNameToParameterInput.get(parameter).inputParameter;
        return c.getParameterValue();
    }

}
