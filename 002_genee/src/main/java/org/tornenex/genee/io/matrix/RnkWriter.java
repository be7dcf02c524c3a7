/*
 * Writes ranked ids and scores as "id<TAB>score" lines to a file with the rnk extension, skipping
 * entries whose id is null or empty. One method walks a RankedList in its own order. The other
 * walks an id vector and a score vector in the order given by an index table.
 */
package org.tornenex.genee.io.matrix;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.rankedlist.RankedList;

public class RnkWriter {

    public void write(String file, RankedList rankedList) throws IOException {
        // Appends ".rnk" unless the name already ends with it in any case, so "out.RNK" is kept as
        // is and "out" becomes "out.rnk".
        if (!file.toLowerCase().endsWith(".rnk")) {
            file += ".rnk";
        }
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            for (int i = 0, size = rankedList.size(); i < size; i++) {
                Object id = rankedList.getId(i);
                if (id != null) {
                    id = id.toString();
                    // The empty check is applied to the id's string form, so an object whose
                    // toString is empty is also skipped.
                    if (!id.equals("")) {
                        pw.print(id);
                        pw.print("\t");
                        pw.println(Formatter.format(rankedList.getScore(i)));
                    }
                }
            }
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * indexTable[i] is the row written in position i, so it needs at least ids.size() entries, and
     * every score it points to must be a Number.
     */
    public void write(String file, Vector ids, Vector s2n, int[] indexTable) throws IOException {
        if (!file.toLowerCase().endsWith(".rnk")) {
            file += ".rnk";
        }
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            for (int i = 0, nrows = ids.size(); i < nrows; i++) {
                int index = indexTable[i];
                Object id = ids.getValue(index);
                if (id != null) {
                    id = id.toString();
                    if (!id.equals("")) {
                        pw.print(id);
                        pw.print("\t");
                        pw.println(Formatter.format((Number) s2n.getValue(index)));
                    }
                }
            }
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

}
