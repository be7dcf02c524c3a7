package org.tornenex.genee.filter;

import java.awt.Component;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.matrix.Vector;

/**
 * Filter user interface for a numeric attribute: keeps the items whose value lies between a
 * minimum and a maximum, both included. The range starts as the attribute's full range.
 */
public class NumberFilterUI implements FilterUI {

    private final String filterName;

    private final JSpinner minSpinner;

    private final JSpinner maxSpinner;

    private final FormBuilder formBuilder = new FormBuilder();

    private float min;

    private float max;

    public NumberFilterUI(String filterName, float min, float max) {
        this.filterName = filterName;
        this.min = min;
        this.max = max;
        double step = max > min ? (max - min) / 100.0 : 1;
        minSpinner = new JSpinner(new SpinnerNumberModel((double) min, null, null, step));
        maxSpinner = new JSpinner(new SpinnerNumberModel((double) max, null, null, step));
        formBuilder.nextRow();
        formBuilder.addLabel("Minimum:");
        formBuilder.add(minSpinner);
        formBuilder.nextRow();
        formBuilder.addLabel("Maximum:");
        formBuilder.add(maxSpinner);
    }

    public IndexedFilter apply() {
        min = ((Number) minSpinner.getValue()).floatValue();
        max = ((Number) maxSpinner.getValue()).floatValue();
        final float low = min;
        final float high = max;
        return new IndexedFilter() {
            private Vector vector;

            public boolean accept(int index) {
                Object value = vector.getValue(index);
                if (!(value instanceof Number)) {
                    return false;
                }
                float f = ((Number) value).floatValue();
                return f >= low && f <= high;
            }

            public void setVector(Vector filterValueProvider) {
                this.vector = filterValueProvider;
            }
        };
    }

    public void cancel() {
        minSpinner.setValue((double) min);
        maxSpinner.setValue((double) max);
    }

    public String getFilterName() {
        return filterName;
    }

    public Component getUserInterfaceComponent() {
        return formBuilder.getPanel();
    }
}
