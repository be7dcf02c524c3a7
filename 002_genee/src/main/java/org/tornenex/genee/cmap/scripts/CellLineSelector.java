/*
 * Picks a set of columns (cell lines) that together cover as many rows (genes) as possible. A row
 * counts as covered when some chosen column holds a value strictly above the expression cutoff.
 * main reads options with jewel-cli, loads the dataset and hands it to one of four searches:
 * seeded random sampling, two greedy set-cover passes, or a scan of every combination. Each search
 * returns a Selection with its best column sets. main then slices the loaded dataset to each set,
 * recounts coverage, adds Y/N expression flags to row metadata and writes one GCT file per set.
 * The greedy passes zero rows in a DatasetUtil.deepCopy of their input, not in the dataset passed
 * to them.
 */
package org.tornenex.genee.cmap.scripts;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.marker.permutation.CombinationGenerator;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowView;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.stats.Sorting;

import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;

public class CellLineSelector {

    /**
     * Result of a search: each array in columnIndices is one column set, and several arrays mean
     * several sets tied for the best coverage; both greedy methods return exactly one array.
     */
    private static class Selection {
        private List<int[]> columnIndices;

        public Selection(List<int[]> columnIndices) {
            this.columnIndices = columnIndices;
        }
    }

    // Exhaustive search over all column combinations of size r
    public static Selection combo(Dataset d, int r, float cutoffForExpressed) throws Exception {
        // Visits every r-subset of the column indices, so the work is C(columns, r) coverage
        // scans; for example 20 columns and r = 5 give 15504 combinations.
        CombinationGenerator gen = new CombinationGenerator(d.getColumnCount(), r);

        // best starts at 0, so if no combination covers any row, every combination is kept as a
        // tie.
        int best = 0;
        List<int[]> theBest = new ArrayList<int[]>();
        while (gen.hasMore()) {
            int[] columnIndices = gen.getNext();

            Dataset subset = DatasetUtil.sliceView(d, null, columnIndices);

            int numFound = getNumGenesExpressedInAtLeastOneCellLine(subset, cutoffForExpressed);

            if (numFound > best) {
                best = numFound;
                theBest.clear();
                // Cloned so later getNext calls cannot change a stored combination, whatever array
                // the generator hands back; a strictly higher count first discards all earlier
                // ties.
                theBest.add(columnIndices.clone());
            }
            else if (numFound == best) {
                theBest.add(columnIndices.clone());
            }
        }

        Selection result = new Selection(theBest);
        return result;
    }

    /**
     * Rewrites the dataset in place to 1 where a value is strictly above cutoff and to 0
     * otherwise, so a value equal to the cutoff becomes 0.
     */
    public static void discretize(Dataset dataset, float cutoff) {
        for (int i = 0, nrows = dataset.getRowCount(); i < nrows; ++i) {
            for (int j = 0, ncols = dataset.getColumnCount(); j < ncols; ++j) {
                float value = dataset.getValue(i, j);
                dataset.setValue(i, j, value > cutoff ? 1 : 0);
            }
        }
    }

    /**
     * True when every value in the row is strictly above cutoff; the loop stops at the first value
     * at or below it, and an empty row gives true.
     */
    public static boolean isExpressedInAll(DatasetRowView dataset, float cutoff) {
        boolean result = true;
        for (int j = 0, ncols = dataset.size(); j < ncols && result; ++j) {
            float value = dataset.getValue(j);
            if (value <= cutoff) {
                result = false;
            }
        }
        return result;
    }

    /**
     * True when no value in the row exceeds cutoff; an empty row gives true, so for an empty row
     * both this and isExpressedInAll hold.
     */
    public static boolean isNotExpressed(DatasetRowView dataset, float cutoff) {
        boolean result = true;
        for (int j = 0, ncols = dataset.size(); j < ncols && result; ++j) {
            float value = dataset.getValue(j);
            if (value > cutoff) {
                result = false;
            }
        }

        return result;
    }

    /**
     * nsamples is the set size for every method; permutations and seed are read only when the
     * method is random.
     */
    @CommandLineInterface(application="cls")
    public interface CellLineSelectorArgs {
        @Option(longName="file", description="input dataset")
        String getFile();

        @Option(longName="nsamples", description="number of samples to select", defaultValue="10")
        int getNSamplesToChoose();

        @Option(longName="method", description="random, greedy1, greedy2, or complete", defaultValue="greedy1")
        String getMethod();

        @Option(longName="permutations", description="number of permutations when random", defaultValue="10000")
        int getNumPermutations();

        @Option(longName="seed", description="seed for rng", defaultValue="1234567")
        long getSeed();
    }

    public static void main(String[] args) throws Exception {
        Cli<CellLineSelectorArgs> cli = CliFactory.createCli(CellLineSelectorArgs.class);

        // With no arguments, prints usage and exits before any file is read.
        if (args.length == 0) {
            System.out.println(cli.getHelpMessage());
            System.exit(0);
        }

        CellLineSelectorArgs argsp = cli.parseArguments(args);

        String method = argsp.getMethod();
        int nsamples = argsp.getNSamplesToChoose();
        // Fixed threshold: a value counts as expressed only when it is strictly greater than 6.
        float cutoffForExpressed = 6f;

        Dataset originalDataset = ProjectIO.readProject(argsp.getFile()).getOriginalDataset();
        Dataset d = originalDataset;
        Selection selection;
        if (method.equalsIgnoreCase("random")) {
            selection = pickBestRandom(d, nsamples, cutoffForExpressed, argsp.getNumPermutations(), argsp.getSeed());
        }
        else if (method.equalsIgnoreCase("greedy1")) {
            selection = pickBestGreedy1(d, nsamples, cutoffForExpressed);
        }
        else if (method.equalsIgnoreCase("greedy2")) {
            selection = pickBestGreedy2(d, nsamples, cutoffForExpressed);
        }
        else if (method.equalsIgnoreCase("complete")) {
            selection = combo(d, nsamples, cutoffForExpressed);
        }
        else {
            // An unknown method name ends the run before any output is written.
            throw new IllegalArgumentException();
        }

        System.out.println(selection.columnIndices.size() + " solutions found.");
        int size = selection.columnIndices.size();
        for (int datasetIndex = 0; datasetIndex < size; ++datasetIndex) {
            int[] columnIndices = selection.columnIndices.get(datasetIndex);
            // d is rebound to a view of just the chosen columns, taken from the loaded dataset
            // rather than from any copy a greedy search zeroed.
            d = DatasetUtil.sliceView(originalDataset, null, columnIndices);

            int numFound = getNumGenesExpressedInAtLeastOneCellLine(d, cutoffForExpressed);
            System.out.println(numFound + " = " + ToStringUtil.toString(columnIndices, ", "));

            // The name records the coverage: for 812 covered rows out of 1000 with 15 samples it
            // is the base file name plus _812_out_of_1000_genes_15_samples. Random runs append the
            // seed, and tied solutions get -1, -2 and so on.
            String name = IOUtil.getBaseFileName(argsp.getFile()) + "_" + numFound + "_out_of_" + originalDataset.getRowCount() + "_genes" +
                    "_" + nsamples + "_samples";
            if (method.equalsIgnoreCase("random")) {
                name += "_" + argsp.getSeed() + "_seed";
            }

            if (size > 1) {
                name += "-" + (datasetIndex + 1);
            }

            // Flags rows over three column sets: a fixed ten-index slice, the chosen columns and
            // all columns. Arrays.copyOf always yields ten indices, padding with index 0 when
            // fewer were chosen and truncating when more were.
            addExpressionInfo(DatasetUtil.sliceView(originalDataset, null, Arrays.copyOf(columnIndices, 10)), 10, cutoffForExpressed);
            addExpressionInfo(d, nsamples, cutoffForExpressed);
            addExpressionInfo(originalDataset, originalDataset.getColumnCount(), cutoffForExpressed);

            // Only the sliced view d is written, in GCT format, under the name built above.
            ProjectIO.writeProject(new DefaultProject(d), "gct", name, true);
        }
    }

    /**
     * Draws nperms random column sets of size maxSamples. Because the Random is seeded, the same
     * seed repeats the same draws. Every set that ties the best coverage is kept.
     */
    public static Selection pickBestRandom(Dataset dataset, int maxSamples, float cutoff, int nperms, long seed) throws IOException {
        Random rnd = new Random(seed);
        int bestNumGenes = 0;
        List<int[]> bestIndicesList = new ArrayList<int[]>();
        for (int i = 0; i < nperms; ++i) {
            TIntHashSet set = new TIntHashSet();
            // The set drops repeated draws, so this keeps drawing until maxSamples distinct
            // indices are held; it can end only when maxSamples is at most the column count.
            while (set.size() < maxSamples) {
                int index = rnd.nextInt(dataset.getColumnCount());
                set.add(index);
            }

            // Ties are compared by count alone, so a set drawn in two different permutations is
            // stored twice.
            int[] indices = set.toArray();
            Dataset subset = DatasetUtil.sliceView(dataset, null, indices);
            int numGenes = getNumGenesExpressedInAtLeastOneCellLine(subset, cutoff);
            if (numGenes > bestNumGenes) {
                bestNumGenes = numGenes;
                bestIndicesList.clear();
                bestIndicesList.add(indices);
            }
            else if (numGenes == bestNumGenes) {
                bestIndicesList.add(indices);
            }
        }

        return new Selection(bestIndicesList);
    }

    /**
     * Runs main on a fixed input file with 15 samples; method, permutations and seed keep their
     * defaults (greedy1, 10000, 1234567).
     */
    public static void runDefault() throws Exception {
        String[] args = {"--file", "/Users/someuser/datasets/CCLE_Expression_Entrez_2010-09-29.res", "--nsamples", "15"};
        CellLineSelector.main(args);
    }

    /**
     * Adds two String row-metadata fields whose names carry nsamples, such as Expressed In All 15
     * and Not Expressed In Any 15. Each holds Y or N per row, judged only over the columns of the
     * given dataset.
     */
    private static void addExpressionInfo(Dataset dataset, int nsamples, float cutoff) {

        Vector isExpressedInAll = dataset.getRowMetadata().add("Expressed In All " + nsamples, String.class);
        Vector notExpressed = dataset.getRowMetadata().add("Not Expressed In Any " + nsamples, String.class);

        // A single row view is reused and pointed at each row in turn with setIndex.
        DatasetRowView rowView = new DatasetRowView(dataset);
        for (int i = 0, nrows = dataset.getRowCount(); i < nrows; ++i) {
            rowView.setIndex(i);
            boolean expressedInAll = isExpressedInAll(rowView, cutoff);
            boolean isNotExpressed = isNotExpressed(rowView, cutoff);
            isExpressedInAll.setValue(i, expressedInAll ? "Y" : "N");
            notExpressed.setValue(i, isNotExpressed ? "Y" : "N");
        }
    }

    /**
     * For each column, counts the rows whose value is strictly above cutoff. The counts are floats
     * so they can go straight to Sorting.index. Example: column values 7, 6 and 9 with cutoff 6
     * give a count of 2.
     */
    private static float[] getCountsPerSample(Dataset dataset, float cutoff) {
        float[] countsPerSample = new float[dataset.getColumnCount()];
        for (int j = 0; j < countsPerSample.length; ++j) {
            for (int i = 0, nrows = dataset.getRowCount(); i < nrows; ++i) {
                float value = dataset.getValue(i, j);
                if (value > cutoff) {
                    countsPerSample[j] += 1;
                }
            }
        }
        return countsPerSample;
    }

    /**
     * Counts rows with at least one value strictly above cutoff, stopping each row's scan at the
     * first such value. This is the coverage score that every search maximises. Example: rows [7,
     * 2] and [1, 6] with cutoff 6 give 1.
     */
    private static int getNumGenesExpressedInAtLeastOneCellLine(Dataset dataset, float cutoff) {
        int numFound = 0;
        for (int i = 0, nrows = dataset.getRowCount(); i < nrows; ++i) {
            boolean geneFound = false;
            for (int j = 0, ncols = dataset.getColumnCount(); j < ncols && !geneFound; ++j) {
                float value = dataset.getValue(i, j);
                if (value > cutoff) {
                    geneFound = true;
                }
            }
            if (geneFound) {
                ++numFound;
            }
        }
        return numFound;
    }

    /**
     * Greedy set cover: each round picks the column that covers the most rows not yet covered,
     * then zeroes those rows so the next round counts only the rest. Ties are broken by an
     * unseeded Random, so repeated runs can return different sets.
     */
    private static Selection pickBestGreedy1(Dataset originalDataset, int nsamples, float cutoff) {
        // All zeroing happens on this copy; main later recounts coverage from the loaded dataset.
        Dataset dataset = DatasetUtil.deepCopy(originalDataset);

        TIntArrayList bestIndices = new TIntArrayList();
        Random random = new Random();
        while (bestIndices.size() < nsamples) {
            float[] countsPerSample = getCountsPerSample(dataset, cutoff);
            // Chosen columns get -1 so they sort below every unchosen column, whose count is at
            // least 0.
            for (int k = 0; k < bestIndices.size(); ++k) {
                countsPerSample[bestIndices.getQuick(k)] = -1;
            }

            int[] indexTable = Sorting.index(countsPerSample, false);
            // The code relies on Sorting.index with false to order counts from highest to lowest,
            // so indexTable[0] holds the top count and any ties follow it directly.
            int index = indexTable[0];
            float count = countsPerSample[index];

            TIntArrayList matches = new TIntArrayList();
            matches.add(index);

            // collect all samples tied with the highest count
            for (int i = 1; i < indexTable.length && countsPerSample[indexTable[i]] == count; ++i) {
                matches.add(indexTable[i]);
            }

            int indexToAdd;
            if (matches.size() > 1) {
                int rnd = random.nextInt(matches.size());
                indexToAdd = matches.getQuick(rnd);
                System.out.println(matches.size() + " ties for " + bestIndices.size() + " selected " + rnd);
            }
            else {
                indexToAdd = matches.getQuick(0);
            }

            countsPerSample[indexToAdd] = 0;
            bestIndices.add(indexToAdd);

            // Zeroing the rows covered by the new column makes the next round's counts count only
            // new coverage, since 0 is not above the cutoff of 6. Example: A and B each cover rows
            // 1 to 3 and C covers row 4. Picking A zeroes rows 1 to 3, so B then counts 0 and C
            // counts 1.
            zeroCountsForSample(dataset, indexToAdd, cutoff);
        }

        int[] selection = bestIndices.toArray();
        // Arrays.asList of one int[] yields a one-element List<int[]>, so the Selection holds
        // exactly one column set.
        return new Selection(Arrays.asList(selection));
    }

    /**
     * Walks genes from most to least widely expressed. For each gene not yet covered by the chosen
     * columns, it adds the column that covers the most remaining rows. Genes are examined until
     * nsamples columns are chosen, so fewer can be returned only when the genes run out.
     */
    private static Selection pickBestGreedy2(Dataset originalDataset, int nsamples, float cutoff) {
        // Column counts are taken from this copy as rows are zeroed; the coverage checks below
        // read the unmodified input.
        Dataset dataset = DatasetUtil.deepCopy(originalDataset);

        // Per-row count of columns strictly above cutoff. It is computed once, before any zeroing,
        // and is used only to order the rows.
        float[] countsPerGene = new float[dataset.getRowCount()];
        for (int i = 0, nrows = dataset.getRowCount(); i < nrows; ++i) {
            for (int j = 0, ncols = dataset.getColumnCount(); j < ncols; ++j) {
                float value = dataset.getValue(i, j);
                if (value > cutoff) {
                    countsPerGene[i] += 1;
                }
            }
        }

        TIntArrayList bestIndices = new TIntArrayList();
        Random random = new Random();

        // The code relies on Sorting.index with false to put the most widely expressed rows first;
        // the loop also stops once nsamples columns are chosen.
        int[] geneIndexTable = Sorting.index(countsPerGene, false);
        for (int i = 0; i < geneIndexTable.length && bestIndices.size() < nsamples; ++i) {
            int geneIndex = geneIndexTable[i];

            // Rebuilt on every pass from the current choice. Before the first pick it has no
            // columns, so the first row visited always counts as uncovered.
            Dataset currentSelection = DatasetUtil.sliceView(originalDataset, null, bestIndices.toArray());
            boolean found = false;
            for (int j = 0; j < currentSelection.getColumnCount(); ++j) {
                float value = currentSelection.getValue(geneIndex, j);
                if (value > cutoff) {
                    found = true;
                    break;
                }
            }

            // only add a sample when the gene is not yet covered by the current selection
            if (!found) {
                // Same choice rule as pickBestGreedy1: the highest remaining count among unchosen
                // columns, with a random pick among ties.
                float[] countsPerSample = getCountsPerSample(dataset, cutoff);
                for (int k = 0; k < bestIndices.size(); ++k) {
                    countsPerSample[bestIndices.getQuick(k)] = -1;
                }

                int[] sampleIndexTable = Sorting.index(countsPerSample, false);
                int sampleIndex = sampleIndexTable[0];
                float count = countsPerSample[sampleIndex];

                TIntArrayList matches = new TIntArrayList();
                matches.add(sampleIndex);

                for (int j = 1; j < sampleIndexTable.length && countsPerSample[sampleIndexTable[j]] == count; ++j) {
                    matches.add(sampleIndexTable[j]);
                }

                int indexToAdd;
                if (matches.size() > 1) {
                    indexToAdd = matches.getQuick(random.nextInt(matches.size()));
                    System.out.println(matches.size() + " ties for " + bestIndices.size() + " selected " + indexToAdd);
                }
                else {
                    indexToAdd = matches.getQuick(0);
                }

                countsPerSample[indexToAdd] = 0;
                bestIndices.add(indexToAdd);

                // Zeroing the covered rows in the copy keeps later column counts limited to rows
                // that are still uncovered.
                zeroCountsForSample(dataset, indexToAdd, cutoff);
            }
        }

        int[] selection = bestIndices.toArray();
        return new Selection(Arrays.asList(selection));
    }

    /**
     * Zeroes, across all columns, every row whose value in column sampleIndex is strictly above
     * cutoff. When cutoff is at least 0, such a row then adds nothing to any column count. Rows at
     * or below cutoff in that column stay as they are.
     */
    private static void zeroCountsForSample(Dataset dataset, int sampleIndex, float cutoff) {
        for (int i = 0, nrows = dataset.getRowCount(); i < nrows; ++i) {
            float value = dataset.getValue(i, sampleIndex);
            if (value > cutoff) {
                for (int j = 0, ncols = dataset.getColumnCount(); j < ncols; ++j) {
                    dataset.setValue(i, j, 0);
                }
            }
        }
    }
}
