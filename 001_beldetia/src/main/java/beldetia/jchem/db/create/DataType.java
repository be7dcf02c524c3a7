package beldetia.jchem.db.create;

/**
 * A column type offered when a table is designed: its SQL name, whether a
 * column of it can be indexed, and its default size and scale.
 */
public class DataType {

    private final String name;
    private final boolean indexable;
    private final int defaultSize;
    private final int defaultScale;

    public DataType(String name, boolean indexable, int defaultSize, int defaultScale) {
        this.name = name;
        this.indexable = indexable;
        this.defaultSize = defaultSize;
        this.defaultScale = defaultScale;
    }

    public String getName() {
        return name;
    }

    public boolean isIndexable() {
        return indexable;
    }

    public int getDefaultSize() {
        return defaultSize;
    }

    public int getDefaultScale() {
        return defaultScale;
    }

    @Override
    public String toString() {
        return name;
    }
}
