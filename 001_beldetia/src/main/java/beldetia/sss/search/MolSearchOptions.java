package beldetia.sss.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of {@link MolSearch}: the common search options and the comparators that check
 * every hit further.
 */
public class MolSearchOptions extends SearchOptions {

    private List<DataSgroupComparator> userComparators = new ArrayList<DataSgroupComparator>();

    /**
     * Creates options of the given search type.
     *
     * @param searchType one of the search types in {@link beldetia.sss.SearchConstants}
     */
    public MolSearchOptions(int searchType) {
        super(searchType);
    }

    /**
     * Adds a comparator that each hit must pass.
     */
    public void addUserComparator(DataSgroupComparator comparator) {
        userComparators.add(comparator);
    }

    /**
     * Returns the comparators added.
     */
    public List<DataSgroupComparator> getUserComparators() {
        return userComparators;
    }

    @Override
    public void clonecopy(SearchOptions target) {
        super.clonecopy(target);
        if (target instanceof MolSearchOptions) {
            copyFields(MolSearchOptions.class, this, target);
        }
    }
}
