package org.tornenex.genee.application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records one operation on the data: its name and the parameters it was run with, in the order
 * they were added. A parameter may have no value.
 */
public class History {

    private final String name;

    private final List<HistoryParameter> parameters = new ArrayList<HistoryParameter>();

    public History(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void add(String key, String value) {
        parameters.add(new HistoryParameter(key, value));
    }

    public List<HistoryParameter> getParameters() {
        return Collections.unmodifiableList(parameters);
    }

    /**
     * The latest operation of this trail. A history records a single operation, so that is itself.
     */
    public History last() {
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
