/*
 * Parses command-line options, loads only the class A and class B columns of the input dataset,
 * and runs the "Marker Selection" tool through ToolRunner. It then relabels the comparison column
 * and optionally trims or adds row metadata. Finally it optionally writes a gctx and always
 * renders a heat-map image. Row metadata names from the input are captured before the run, so the
 * simple heat-map mode can drop the vectors the tool added. Every later step mutates the one
 * project returned by the runner, so the saved file and image reflect all earlier edits.
 */
package org.tornenex.genee.cmdline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.tornenex.genee.gui.actions.ToolRunner;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.FloatRange;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.gctx.GctxReader;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowView;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;

/**
 * Executes the marker selection tool, potentially saves the resulting project as a gctx, and creates a view image.
 *
 */
public class MarkerSelectionTool {
    /**
     * jewel-cli builds the argument object from these annotated getters; options from
     * BasicCmdLineArgs and HeatMapImageArgs, including the input dataset, are inherited.
     */
    @CommandLineInterface(application = "marker-selection")
    public interface MarkerSelectionToolArgs extends BasicCmdLineArgs, HeatMapImage.HeatMapImageArgs {

        @Option(shortName = "a", description = "list of class A ids or one grp file of ids")
        List<String> getClassA();

        @Option(longName = "show-row-range", description = "Draw the row range")
        boolean isShowRange();

        @Option(longName = "a-name", description = "class a name", defaultValue = "A")
        String getClassAName();

        @Option(longName = "permutations", description = "Number of permutations", defaultValue = "1000")
        int getPermutations();

        @Option(shortName = "b", description = "list of class B ids or one grp file of ids")
        List<String> getClassB();

        @Option(longName = "b-name", description = "class b name", defaultValue = "B")
        String getClassBName();

        @Option(longName = "markers", description = "the number of markers to show in the heat map", defaultValue = "100")
        int getNumberOfMarkers();

        @Option(longName = "output-gctx", description = "the output gctx file")
        String getOutputGctx();

        /**
         * In jewel-cli an isX method paired with an optional getX reports whether that option was
         * given, so this is true only when --output-gctx was passed.
         */
        boolean isOutputGctx();

        @Option(longName = "simple-heat-map", description = "don't output marker selection statistics in heat map, such as s2n, p-value, FDR, etc.")
        boolean isBasic();
    }

    public static void main(String[] args) throws Exception {
        try {

            Cli<MarkerSelectionToolArgs> cli = CliFactory.createCli(MarkerSelectionToolArgs.class);
            // Running with no arguments prints the help text and exits with status 0.
            if (args.length == 0) {
                System.out.println(cli.getHelpMessage());
                System.exit(0);
            }

            MarkerSelectionToolArgs argsp = cli.parseArguments(args);

            List<String> aIds = CmdLineUtil.getIds(argsp.getClassA());
            List<String> bIds = CmdLineUtil.getIds(argsp.getClassB());

            // Class A ids come first, then class B; the combined list is given to the reader so
            // only these columns are loaded.
            List<String> allIds = new ArrayList<String>();
            allIds.addAll(aIds);
            allIds.addAll(bIds);


            Dataset inputDataset = GctxReader.read(argsp.getInputDataset(), null, allIds, true);
            // Copied into a set before the tool runs, so it holds only the names the input already
            // had.
            Collection<String> inputNames = new HashSet<String>(MetadataUtil.getNames(inputDataset.getRowMetadata()));
            ToolRunner runner = new ToolRunner("Marker Selection", new DefaultProject(inputDataset));
            runner.setParameterValue("Comparison(s)", CmdLineUtil.toComparisonString(aIds, bIds));
            runner.setParameterValue("Permutations", argsp.getPermutations());
            runner.setParameterValue("Markers", argsp.getNumberOfMarkers());
            // Only the first project returned by the tool is used.
            Project p = runner.execute()[0];


            // now change the values of comparison vector
            Vector comparisonVector = p.getOriginalDataset().getColumnMetadata().get("");
            // Makes the comparison column's colors visible in the heat map.
            comparisonVector.setProperty("Color Visible", true);
            final String aName = argsp.getClassAName();
            String bName = argsp.getClassBName();

            int size = comparisonVector.size();
            // Every value equal to "A" becomes the class A name and any other value becomes the
            // class B name. For example, with a-name treated and b-name control, labels A and B
            // become treated and control.
            for (int j = 0; j < size; j++) {
                if ("A".equals(comparisonVector.getValue(j))) {
                    comparisonVector.setValue(j, aName);
                } else {
                    comparisonVector.setValue(j, bName);
                }
            }

            // Ranks the class A name as 0 and everything else as 1, so class A columns sort before
            // class B whatever the names are; aName is final so the anonymous class can read it.
            comparisonVector.setComparator(new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    Integer s1 = o1.equals(aName) ? 0 : 1;
                    Integer s2 = o2.equals(aName) ? 0 : 1;

                    return s1.compareTo(s2);
                }
            });

            if (argsp.isBasic()) {
                // remove any vectors added since, except for the ones given by user
                Dataset dataset = p.getSortedFilteredDataset();

                // The name list is taken before the loop, and each removal looks up the current
                // index by name, so indices shifting after a removal do no harm.
                List<String> names = MetadataUtil.getNames(dataset.getRowMetadata());
                for (String name : names) {
                    if (!inputNames.contains(name)) {
                        dataset.getRowMetadata().remove(dataset.getRowMetadata().getColumnIndex(name));
                    }
                }
            }

            if (argsp.isShowRange()) {
                // add in min and max values, and the range of data in that row
                Dataset dataset = p.getSortedFilteredDataset();

                Vector range = dataset.getRowMetadata().add("range", FloatRange.class);
                Vector minVector = MetadataUtil.addRowVector(dataset.getRowMetadata(), "min", Float.class, true);
                Vector maxVector = MetadataUtil.addRowVector(dataset.getRowMetadata(), "max", Float.class, true);
                range.setProperty("Chart Style", MetadataUtil.STYLE_RANGE_HORIZONTAL);

                DatasetRowView rowView = new DatasetRowView(dataset);
                int nrows = dataset.getRowCount();
                // One row view is reused and moved to row i; min and max are computed over that
                // row's values and also stored together as a FloatRange for the horizontal range
                // chart.
                for (int i = 0; i < nrows; i++) {
                    rowView.setIndex(i);
                    float min = FloatListStatUtils.min(rowView);
                    minVector.setValue(i, min);
                    float max = FloatListStatUtils.max(rowView);
                    maxVector.setValue(i, max);
                    range.setValue(i, new FloatRange(min, max));
                }
            }


            if (argsp.isOutputGctx()) {
                // Written only when the option was given, and after the relabelling and metadata
                // edits, so the file includes them.
                ProjectIO.writeProject(p, "gctx", argsp.getOutputGctx(), false);
            }

            HeatMapImage.createImage(p, argsp);
        } catch (ArgumentValidationException e) {
            System.err.println(e.getMessage());
        }
    }
}
