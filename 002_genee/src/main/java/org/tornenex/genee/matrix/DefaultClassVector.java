package org.tornenex.genee.matrix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Classes made from the values of a list; each distinct value is one class, in order of first
 * appearance unless the class names are given.
 */
public class DefaultClassVector implements ClassVector {
    private int[] assignments;
    private List<String> classNames;
    private String description = "";

    public DefaultClassVector(Object[] values) {
        this(values, null);
    }

    /**
     * @param classNames the class names in order; a value that is not among them gets a new class
     */
    public DefaultClassVector(Object[] values, String[] classNames) {
        Map<String, Integer> nameToIndex = new LinkedHashMap<String, Integer>();
        if (classNames != null) {
            for (String name : classNames) {
                if (!nameToIndex.containsKey(name)) {
                    nameToIndex.put(name, nameToIndex.size());
                }
            }
        }
        assignments = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            String name = String.valueOf(values[i]);
            Integer index = nameToIndex.get(name);
            if (index == null) {
                index = nameToIndex.size();
                nameToIndex.put(name, index);
            }
            assignments[i] = index;
        }
        this.classNames = new ArrayList<String>(nameToIndex.keySet());
    }

    public int getAssignment(int index) {
        return assignments[index];
    }

    public String getClassName(int classIndex) {
        return classNames.get(classIndex);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int size() {
        return assignments.length;
    }

    public String toString() {
        return description;
    }
}
