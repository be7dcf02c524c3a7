package org.tornenex.genee.clustering.hierarchical;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Leaf ids and saving, computed from the root nodes.
 */
public abstract class AbstractDendrogram implements Dendrogram {

    public String[] getLeafNodeIds() {
        List<String> ids = new ArrayList<String>();
        for (Node root : getRootNodes()) {
            addLeafIds(root, ids);
        }
        return ids.toArray(new String[0]);
    }

    public void save(OutputStream os, String type) throws IOException {
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, Charset.forName("UTF-8")));
        for (Node root : getRootNodes()) {
            write(root, pw);
        }
        pw.flush();
    }

    private static void addLeafIds(Node node, List<String> ids) {
        if (node.isLeaf()) {
            ids.add(node.getId());
        } else {
            addLeafIds(node.getLeft(), ids);
            addLeafIds(node.getRight(), ids);
        }
    }

    private static void write(Node node, PrintWriter pw) {
        if (!node.isLeaf()) {
            write(node.getLeft(), pw);
            write(node.getRight(), pw);
            pw.print(node.getId());
            pw.print('\t');
            pw.print(node.getLeft().getId());
            pw.print('\t');
            pw.print(node.getRight().getId());
            pw.print('\t');
            pw.println(1 - node.getDistance());
        }
    }
}
