package org.tornenex.genee.clustering.cc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.tornenex.genee.clustering.hierarchical.algorithm.HCLCluster;
import org.tornenex.genee.clustering.hierarchical.algorithm.LinkageMethod;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Correlation;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.matrix.Dataset;

/**
 * Clusters by hierarchical clustering, cutting the tree where it has k branches.
 */
public class HCLClusterer extends AbstractClusteringAlgorithm {

    private DistanceFunction distanceFunction;

    private LinkageMethod linkageMethod = LinkageMethod.AVERAGE_LINKAGE;

    public void setLinkageMethod(LinkageMethod linkageMethod) {
        if (linkageMethod != null) {
            this.linkageMethod = linkageMethod;
        }
    }

    @Override
    public void setDistanceFunction(DistanceFunction distanceFunction) {
        this.distanceFunction = distanceFunction;
    }

    @Override
    public void setIterations(int iterations) {
    }

    @Override
    public int[] cluster(Dataset dataset, int k, Random random) {
        int n = dataset.getRowCount();
        HCLCluster hcl = new HCLCluster(dataset, linkageMethod, distanceFunction != null ? distanceFunction : new Correlation());
        StringWriter sw = new StringWriter();
        hcl.writeAtrGtr(new PrintWriter(sw));
        // the first n - k joins, in the order they were made, leave k clusters
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        Map<String, Integer> idToItem = new HashMap<String, Integer>();
        for (int i = 0; i < n; i++) {
            idToItem.put("GENE" + i + "X", i);
        }
        try (BufferedReader br = new BufferedReader(new StringReader(sw.toString()))) {
            String line;
            int joins = 0;
            while ((line = br.readLine()) != null && joins < n - k) {
                String[] tokens = line.split("\t");
                int a = find(parent, idToItem.get(tokens[1]));
                int b = find(parent, idToItem.get(tokens[2]));
                parent[b] = a;
                idToItem.put(tokens[0], a);
                joins++;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        int[] assignments = new int[n];
        Map<Integer, Integer> rootToCluster = new HashMap<Integer, Integer>();
        for (int i = 0; i < n; i++) {
            int root = find(parent, i);
            Integer cluster = rootToCluster.get(root);
            if (cluster == null) {
                cluster = rootToCluster.size();
                rootToCluster.put(root, cluster);
            }
            assignments[i] = cluster;
        }
        return assignments;
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }
}
