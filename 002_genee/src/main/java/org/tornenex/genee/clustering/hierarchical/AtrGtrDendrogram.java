package org.tornenex.genee.clustering.hierarchical;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.genee.clustering.hierarchical.algorithm.LinkageMethod;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.io.util.IOUtil;

/**
 * A dendrogram read from gtr or atr text. Each line joins two children (leaf ids or earlier node
 * ids) into a node: node id, left id, right id, similarity; the distance is 1 - similarity. A
 * leaf's index is its position in the given ids plus the offset.
 */
public class AtrGtrDendrogram extends AbstractDendrogram {
    private Node[] rootNodes;
    private DistanceFunction distanceFunction;
    private LinkageMethod linkageMethod;

    public AtrGtrDendrogram(String[] ids, String file) throws IOException {
        this(ids, new BufferedReaderDendrogramReader(IOUtil.getBufferedReader(file)), 0, null, null);
    }

    public AtrGtrDendrogram(String[] ids, BufferedReaderDendrogramReader reader, int offset,
            DistanceFunction distanceFunction, LinkageMethod linkageMethod) throws IOException {
        this.distanceFunction = distanceFunction;
        this.linkageMethod = linkageMethod;
        Map<String, Integer> idToIndex = new HashMap<String, Integer>();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != null) {
                idToIndex.put(ids[i], i + offset);
            }
        }
        Map<String, Node> idToNode = new HashMap<String, Node>();
        Set<Node> roots = new LinkedHashSet<Node>();
        try {
            String[] tokens;
            while ((tokens = reader.next()) != null) {
                if (tokens.length < 4) {
                    throw new IOException("Expected node id, two children and a similarity, but read " + tokens.length + " fields.");
                }
                Node left = getChild(tokens[1], idToNode, idToIndex);
                Node right = getChild(tokens[2], idToNode, idToIndex);
                Node node = new Node(tokens[0], left, right, 1 - Float.parseFloat(tokens[3]));
                roots.remove(left);
                roots.remove(right);
                roots.add(node);
                idToNode.put(node.getId(), node);
            }
        } catch (NumberFormatException e) {
            throw new IOException(e);
        } finally {
            reader.close();
        }
        rootNodes = roots.toArray(new Node[0]);
    }

    public DistanceFunction getDistanceFunction() {
        return distanceFunction;
    }

    public LinkageMethod getLinkageMethod() {
        return linkageMethod;
    }

    public Node[] getRootNodes() {
        return rootNodes;
    }

    private static Node getChild(String id, Map<String, Node> idToNode, Map<String, Integer> idToIndex) throws IOException {
        Node node = idToNode.get(id);
        if (node == null) {
            Integer index = idToIndex.get(id);
            if (index == null) {
                throw new IOException(id + " not found.");
            }
            node = new Node(id);
            node.setIndex(index);
            idToNode.put(id, node);
        }
        return node;
    }

    /**
     * Gives the tab-separated fields of each non-blank line.
     */
    public static class BufferedReaderDendrogramReader {
        private BufferedReader reader;

        public BufferedReaderDendrogramReader(BufferedReader reader) {
            this.reader = reader;
        }

        /**
         * @return the fields of the next non-blank line, or null at the end
         */
        public String[] next() throws IOException {
            String s;
            while ((s = reader.readLine()) != null) {
                s = s.trim();
                if (!s.equals("")) {
                    return s.split("\t");
                }
            }
            return null;
        }

        public void close() throws IOException {
            reader.close();
        }
    }
}
