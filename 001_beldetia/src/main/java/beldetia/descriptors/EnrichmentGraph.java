package beldetia.descriptors;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Enrichment of a virtual screen: the scores of known actives and inactives (decoys) are ranked
 * together, and the curve tells which share of the actives is found in each leading share of
 * the ranked list. The input files are screen outputs (_screenOut.txt): a header line, then one
 * line per molecule whose whitespace separated columns are the sequence number followed by the
 * scores; a larger score ranks higher.
 */
public class EnrichmentGraph {

    private static class Entry implements Comparable<Entry> {

        final double[] scores;
        final boolean active;
        double key;

        Entry(double[] scores, boolean active) {
            this.scores = scores;
            this.active = active;
        }

        public int compareTo(Entry o) {
            return Double.compare(o.key, key);
        }
    }

    private final List<Entry> entries = new ArrayList<Entry>();
    private double[][] curve = new double[0][];
    private int scoreColumn = 0;

    /**
     * Reads the scores of one screen output, as actives or as inactives. Lines that do not hold
     * numbers are skipped.
     */
    public void readFile(String fileName, boolean actives) {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(fileName));
            String line;
            while ((line = r.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 2) {
                    continue;
                }
                try {
                    double[] s = new double[f.length - 1];
                    for (int i = 1; i < f.length; i++) {
                        s[i - 1] = Double.parseDouble(f[i].replace(',', '.'));
                    }
                    entries.add(new Entry(s, actives));
                } catch (NumberFormatException e) {
                    // header or comment line
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + fileName, e);
        } finally {
            try {
                if (r != null) {
                    r.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ranks the molecules by the score in the given column (0 is the first score after the
     * sequence number) and prints the enrichment curve: per line the share of the list screened
     * and the share of the actives found, both in percent.
     */
    public void graph(int scoreColumn) {
        this.scoreColumn = scoreColumn;
        for (Entry e : entries) {
            e.key = scoreColumn < e.scores.length ? e.scores[scoreColumn] : Double.NEGATIVE_INFINITY;
        }
        Collections.sort(entries);
        int actives = getActiveCount();
        curve = new double[entries.size() + 1][];
        curve[0] = new double[] {0, 0};
        int found = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).active) {
                found++;
            }
            curve[i + 1] = new double[] {100.0 * (i + 1) / entries.size(), actives == 0 ? 0 : 100.0 * found / actives};
        }
        System.out.println("screened% actives%");
        for (double[] p : curve) {
            System.out.println(String.format(Locale.ENGLISH, "%.2f %.2f", p[0], p[1]));
        }
    }

    public int getActiveCount() {
        int n = 0;
        for (Entry e : entries) {
            if (e.active) {
                n++;
            }
        }
        return n;
    }

    public int getInactiveCount() {
        return entries.size() - getActiveCount();
    }

    /**
     * The share of actives found (percent) within the given leading share (percent) of the list.
     */
    public double getActivesFoundAt(double screenedPercent) {
        double found = 0;
        for (double[] p : curve) {
            if (p[0] <= screenedPercent + 1e-9) {
                found = p[1];
            }
        }
        return found;
    }

    /**
     * Enrichment factor at the given share: actives found there over the share screened.
     */
    public double getEnrichmentFactor(double screenedPercent) {
        return screenedPercent <= 0 ? 0 : getActivesFoundAt(screenedPercent) / screenedPercent;
    }

    /**
     * Area under the enrichment curve, 0 to 1 (0.5 for a random ranking).
     */
    public double getAUC() {
        double a = 0;
        for (int i = 1; i < curve.length; i++) {
            a += (curve[i][0] - curve[i - 1][0]) * (curve[i][1] + curve[i - 1][1]) / 2;
        }
        return a / 10000;
    }

    /**
     * Prints the counts, the enrichment factors at 1, 5 and 10 percent and the area under the
     * curve of the last graph.
     */
    public void writeGeneralInfo() {
        System.out.println("Score column: " + scoreColumn);
        System.out.println("Actives: " + getActiveCount());
        System.out.println("Inactives: " + getInactiveCount());
        for (double p : new double[] {1, 5, 10}) {
            System.out.println(String.format(Locale.ENGLISH, "Actives found at %.0f%%: %.2f%% (enrichment factor %.2f)", p,
                    getActivesFoundAt(p), getEnrichmentFactor(p)));
        }
        System.out.println(String.format(Locale.ENGLISH, "AUC: %.3f", getAUC()));
    }
}
