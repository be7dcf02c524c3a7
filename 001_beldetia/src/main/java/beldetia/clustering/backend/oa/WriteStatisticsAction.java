package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.ClusterNode;
import beldetia.clustering.backend.Clustor;
import beldetia.clustering.backend.HC;
import beldetia.clustering.scaffolding.logging.VLog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes cluster statistics: <code>wrstat[:&lt;format&gt;[:&lt;location&gt;]]</code>
 * with format "brief" (counts and coverage per level), "normal" (the
 * default; also the cluster size frequencies of level 1), "full" (the size
 * frequencies of every level) or "xml".
 */
public class WriteStatisticsAction extends OutputAction {

    private final String format;
    private final String location;

    public WriteStatisticsAction(String param) throws OAException {
        super(param);
        String[] p = (param == null ? "" : param).split(":", 2);
        format = p[0].length() == 0 ? "normal" : p[0];
        if (!format.equals("brief") && !format.equals("normal") && !format.equals("full")
                && !format.equals("xml")) {
            throw new OAException("Unknown statistics format: " + format);
        }
        location = p.length > 1 ? p[1] : "-";
    }

    public String getShortName() {
        return "wrstat";
    }

    private static Map<Integer, Integer> sizeFrequencies(List<ClusterNode> group) {
        Map<Integer, Integer> f = new TreeMap<Integer, Integer>();
        for (ClusterNode n : group) {
            Integer v = f.get(n.getSize());
            f.put(n.getSize(), v == null ? 1 : v + 1);
        }
        return f;
    }

    public void perform(Clustor c, VLog vlog) throws IOException {
        HC hc = c.getHC();
        int total = hc.getLeaves().size();
        OutputStream os = open(location);
        PrintStream out = new PrintStream(os, true);
        try {
            if (format.equals("xml")) {
                out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                out.println("<clusterstatistics method=\"" + c.getShortName()
                        + "\" structures=\"" + total + "\">");
            } else {
                out.println("Clustering method: " + c.getShortName());
                out.println("Structures: " + total);
                out.println("Levels: " + hc.getLevelCount());
            }
            for (int l = 1; l <= hc.getLevelCount(); l++) {
                List<ClusterNode> group = hc.getLevelGroup(l);
                int singletons = 0;
                for (ClusterNode n : group) {
                    if (n.getSize() == 1) {
                        singletons++;
                    }
                }
                double coverage = total == 0 ? 0 : 100.0 * (total - singletons) / total;
                Map<Integer, Integer> freq = sizeFrequencies(group);
                if (format.equals("xml")) {
                    out.println("  <level index=\"" + l + "\" clusters=\"" + group.size()
                            + "\" singletons=\"" + singletons + "\" coverage=\""
                            + String.format(java.util.Locale.US, "%.2f", coverage) + "\">");
                    for (Map.Entry<Integer, Integer> e : freq.entrySet()) {
                        out.println("    <size value=\"" + e.getKey() + "\" count=\""
                                + e.getValue() + "\"/>");
                    }
                    out.println("  </level>");
                    continue;
                }
                out.println("Level " + l + ": " + group.size() + " clusters, " + singletons
                        + " singletons, coverage "
                        + String.format(java.util.Locale.US, "%.2f", coverage) + "%");
                if (format.equals("full") || (format.equals("normal") && l == 1)) {
                    out.println("  size\tclusters");
                    for (Map.Entry<Integer, Integer> e : freq.entrySet()) {
                        out.println("  " + e.getKey() + "\t" + e.getValue());
                    }
                }
            }
            if (format.equals("xml")) {
                out.println("</clusterstatistics>");
            }
            out.flush();
        } finally {
            os.close();
        }
    }
}
