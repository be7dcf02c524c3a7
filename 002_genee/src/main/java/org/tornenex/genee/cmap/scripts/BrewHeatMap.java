/*
 * Command-line script that renders heat map images for a brew directory. The constructor checks
 * the directories, then createHeatMaps draws the composite score matrix. For each plate listed in
 * the directory's .grp file it then draws the plate's NORM matrix restricted to treatment columns.
 * createHeatMapInSpaceOf draws the QNORM and GEX matrices with their columns reordered to match
 * those NORM columns. Every panel goes through configure and is saved in outputFileFormat under
 * the output directory.
 */
package org.tornenex.genee.cmap.scripts;

import gnu.trove.list.array.TIntArrayList;

import java.awt.Color;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.tornenex.genee.cmap.L1000Util;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.io.matrix.geneset.GeneSetIO;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;

public class BrewHeatMap {

    @CommandLineInterface(application = "brew-heatmap")
    public static interface BrewHeatMapArgs {

        @Option(shortName = "d", longName = "dir", description = "The brew directory")
        String getBrewDir();

        @Option(shortName = "o", longName = "output", description = "The output directory (default is brew directory)")
        String getOutputDir();

        /**
         * Reports whether --output was given, per jewel-cli's is-prefix convention; without it
         * images go to the brew directory.
         */
        boolean isOutputDir();

    }

    /**
     * Image format passed to ImageUtil.saveImage for every heat map.
     */
    private static String outputFileFormat = "png";

    public BrewHeatMap(BrewHeatMapArgs argsp) throws IOException {
        UIUtil.verifyJideLicense();
        File brewDir = new File(argsp.getBrewDir());

        // A missing brew directory ends the process with status 1, whereas a missing output
        // directory is created.
        if (!brewDir.exists()) {
            System.err.println(brewDir.getName() + " not found.");
            System.exit(1);
        }
        File outputDir = argsp.isOutputDir() ? new File(argsp.getOutputDir()) : brewDir;
        if(!outputDir.exists()) {
            outputDir.mkdirs();
        }
        // Made absolute once, so every image file built from it below has an absolute path.
        outputDir = outputDir.getAbsoluteFile();
        createHeatMaps(outputDir, brewDir);
    }

    public static void main(String[] args) throws IOException {
        try {
            Cli<BrewHeatMapArgs> cli = CliFactory.createCli(BrewHeatMapArgs.class);
            if (args.length == 0) {
                System.out.println(cli.getHelpMessage());
                System.exit(0);
            }
            BrewHeatMapArgs argsp = cli.parseArguments(args);
            new BrewHeatMap(argsp);
        } catch (ArgumentValidationException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Gives every image the same look: no grid, legend hidden, rows and columns at size 6. It
     * returns the same panel so the call can wrap a constructor inline.
     */
    private static HeatMapPanel configure(HeatMapPanel heatMapPanel) {
        heatMapPanel.setDrawGrid(false);
        heatMapPanel.getColorSchemeLegend().setVisible(false);
        heatMapPanel.setRowSize(6f);
        heatMapPanel.setColumnSize(6f);
        return heatMapPanel;
    }

    /**
     * Draws dataFile for the plate with its columns picked and ordered by ids, so the image lines
     * up column for column with the NORM image; each id must be present in that file's first
     * column-metadata vector.
     */
    private static void createHeatMapInSpaceOf(Vector ids, L1000Util.DataFile dataFile, File plateDir,
                                               File outputDir) throws IOException {

        File gct = L1000Util.getGctFile(dataFile, plateDir, true);
        Dataset dataset = ProjectIO.readProject(gct.getCanonicalPath()).getOriginalDataset();
        Map<String, Integer> idToIndex = VectorUtil.createValueToIndexMap(dataset.getColumnMetadata().get(0));
        int[] indices = new int[ids.size()];
        int ncols = ids.size();
        for(int j = 0; j < ncols; j++) {
            indices[j] = idToIndex.get(ids.getValue(j));
        }
        dataset = DatasetUtil.sliceView(dataset, null, indices);

        ImageUtil.saveImage(configure(new HeatMapPanel(new DefaultProject(dataset))), outputFileFormat,
                            new File(outputDir, IOUtil.getBaseFileName(gct.getName())), true);
    }

    private static void createHeatMaps(File outputDir, File brewDir) throws IOException {
        File compZScore = L1000Util.getGctFile(L1000Util.DataFile.COMPZ_MODZ_SCORE, brewDir, false);
        Dataset compzDataset = ProjectIO.readProject(compZScore.getCanonicalPath()).getOriginalDataset();
        // Keeps the rows given by IOUtil.seqInt(978) and all columns.
        compzDataset = DatasetUtil.sliceView(compzDataset, IOUtil.seqInt(978), null);
        HeatMapPanel heatMapPanel = configure(new HeatMapPanel(new DefaultProject(compzDataset)));
        // With the scale fixed to -10..10 and the stops read as fractions of that range, 0 is -10
        // (blue), 0.4 is -10+0.4*20 = -2 and 0.6 is 2 (both white), and 1 is 10 (red), so values
        // from -2 to 2 draw white.
        heatMapPanel.getColorScheme().setGlobalMax(10f);
        heatMapPanel.getColorScheme().setGlobalMin(-10f);
        heatMapPanel.getColorScheme().setColors(new Color[]{Color.BLUE, Color.WHITE, Color.WHITE, Color.RED},
                new float[] { 0, 0.4f, 0.6f, 1f });
        ImageUtil.saveImage(heatMapPanel, outputFileFormat,
                new File(outputDir, IOUtil.getBaseFileName(compZScore.getName())), true);

        // Only the first .grp file is read, and only its first gene set, whose members are plate
        // directory names under L1000Util.PLATE_DIR.
        File[] grpFile = brewDir.listFiles(new FileFilter() {
            @Override public boolean accept(File pathname) {  return pathname.getName().endsWith(".grp");  }
        });
        Collection<String> plateNames = GeneSetIO.readGeneSetMatrix(grpFile[0]).get(0).getMembers();
        for (String plate : plateNames) {
            File plateDir = new File(L1000Util.PLATE_DIR, plate);
            File norm = L1000Util.getGctFile(L1000Util.DataFile.NORM, plateDir, true);
            Dataset normDataset = ProjectIO.readProject(norm.getCanonicalPath()).getOriginalDataset();
            // filter for treatment
            Vector pertType = normDataset.getColumnMetadata().get("pert_type");
            // Holds the indices of columns whose pert_type starts with trt, ignoring case, e.g.
            // trt_cp or TRT_SH; all other types are dropped.
            TIntArrayList normIndices = new TIntArrayList();
            int ncols = pertType.size();
            for(int j = 0; j < ncols; j++) {
                String type = (String)pertType.getValue(j);
                type = type.toLowerCase();
                if(type.startsWith("trt")) {
                    normIndices.add(j);
                }
            }
            normDataset = DatasetUtil.sliceView(normDataset, null, normIndices.toArray());
            // The kept columns' ids, in order, are the reference the QNORM and GEX images are
            // aligned to.
            Vector ids = normDataset.getColumnMetadata().get(0);

            ImageUtil.saveImage(configure(new HeatMapPanel(new DefaultProject(normDataset))), outputFileFormat,
                                new File(outputDir, IOUtil.getBaseFileName(norm.getName())), true);
            
            createHeatMapInSpaceOf(ids, L1000Util.DataFile.QNORM, plateDir, outputDir);
            createHeatMapInSpaceOf(ids, L1000Util.DataFile.GEX, plateDir, outputDir);
        }
    }

}
