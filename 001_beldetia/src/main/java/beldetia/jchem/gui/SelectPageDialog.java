package beldetia.jchem.gui;

import beldetia.common.util.IntVector;

/**
 * Lets the user jump to a hit list page by page number or by the ID of a
 * hit; the dialog of Java versions after 1.3, the same as
 * {@link SelectPageDialog13}.
 */
public class SelectPageDialog extends SelectPageDialog13 {

    public SelectPageDialog(IntVector hits, int cellPerPage, int currentPage) {
        super(hits, cellPerPage, currentPage);
    }
}
