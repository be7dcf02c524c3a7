/*
 * Five cache kinds, each with a predicate that holds only for itself; isAny is true only for ANY,
 * not for every constant.
 */
package beldetia.jchem.db;

public enum CacheType {
    STRUCTURE, REACTION, QUERY, MARKUSH, ANY;

    public boolean isStructure() {
        return this == STRUCTURE;
    }

    public boolean isReaction() {
        return this == REACTION;
    }

    public boolean isQuery() {
        return this == QUERY;
    }

    public boolean isMarkush() {
        return this == MARKUSH;
    }

    public boolean isAny() {
        return this == ANY;
    }

}
