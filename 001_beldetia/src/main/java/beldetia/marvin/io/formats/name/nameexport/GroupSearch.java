package beldetia.marvin.io.formats.name.nameexport;

/**
 * Counts the structure searches of one naming run.
 */
class GroupSearch {

    static int searches;

    private GroupSearch() {
    }

    static void resetStats() {
        searches = 0;
    }
}
