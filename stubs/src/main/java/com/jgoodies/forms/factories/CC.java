/*
 * Stand-in for JGoodies Forms' com.jgoodies.forms.factories.CC (newer Forms releases only; the served
 * com.jgoodies:forms:1.2.1 lacks it): the cell-constraints factory the code calls, over 1.2.1's CellConstraints.
 */
package com.jgoodies.forms.factories;

import com.jgoodies.forms.layout.CellConstraints;

public final class CC {

    private CC() {
    }

    public static CellConstraints xy(int col, int row) {
        return new CellConstraints().xy(col, row);
    }
}
