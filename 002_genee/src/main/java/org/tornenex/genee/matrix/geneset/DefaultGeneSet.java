/*
 * Holds a named gene set with an optional description and a set of member ids. The set is stored
 * as passed in, so contains, size and getMembers all read that same set and see any later changes
 * to it. Sets order alphabetically by name, ignoring case.
 */
package org.tornenex.genee.matrix.geneset;

import java.util.Set;

import org.tornenex.genee.io.matrix.geneset.GeneSet;

public class DefaultGeneSet implements GeneSet {

    private String description;
    private Set<String> ids;
    private String name;


    public DefaultGeneSet(String name, Set<String> ids) {
        this(name, null, ids);
    }

    public DefaultGeneSet(String name, String description, Set<String> ids) {
        this.ids = ids;
        this.name = name;
        this.description = description;
    }

    /**
     * Orders by name ignoring case, so "abc" and "ABC" compare as 0; a null name on either side
     * throws.
     */
    public int compareTo(GeneSet o) {
        return name.compareToIgnoreCase(o.getName());
    }

    public boolean contains(String name) {
        return ids.contains(name);
    }

    public String getDescription() {
        return description;
    }

    public Set<String> getMembers() {
        return ids;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int size() {
        return ids.size();
    }

    @Override
    public String toString() {
        return name;
    }
}
