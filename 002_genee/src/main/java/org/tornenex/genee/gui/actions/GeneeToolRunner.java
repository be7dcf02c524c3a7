package org.tornenex.genee.gui.actions;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.cmdline.BasicCmdLineArgs;
import org.tornenex.genee.cmdline.CmdLineUtil;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.geneset.GeneSetIO;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Vector;

import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;
import uk.co.flamingpenguin.jewel.cli.Unparsed;

/**
 * This class has two different use cases: command-line, and non-command-line.
 */
public class GeneeToolRunner {

    static {
        // This runs when the class loads, before main or either execute method. So the headless
        // flag is already set before any AWT code reads it.
        setHeadless(true);

        // Marks the process as running in command-line mode.
        System.setProperty("org.tornenex.genee.commandLine", "true");
    }

    /**
     * Runs the requested tool on the project read from the input dataset, restricted to the
     * given row and column IDs.
     */
    public static Project[] execute(GeneeToolRunnerArgs argsp) throws Exception {

        final Project p = ProjectIO.readProject(argsp.getInputDataset());

        List<String> rowIds = argsp.getRowIds();
        int[] rowIndices = null;
        if (rowIds != null) {
            // A single ID that names an existing file is read as a gene set file. Only the members
            // of its first gene set are used.
            if (rowIds.size() == 1 && new File(rowIds.get(0)).exists()) {
                // If the 'row id' parameter is actually a file, infer that it is a gene set file and use it accordingly.
                rowIds = new ArrayList<String>(GeneSetIO.readGeneSetMatrix(rowIds.get(0)).get(0).getMembers());
            }
            // The row ID field is looked up as "id" first, then as "Id".
            Vector ids = p.getOriginalDataset().getRowMetadata().get("id");
            if (ids == null) {
                ids = p.getOriginalDataset().getRowMetadata().get("Id");
            }
            rowIndices = CmdLineUtil.getIndicesForValues(ids, rowIds, true);
        }

        List<String> columnIds = argsp.getColumnIds();
        int[] columnIndices = null;
        if (columnIds != null) {
            if (columnIds.size() == 1 && new File(columnIds.get(0)).exists()) {
                // If the 'column id' parameter is actually a file, infer that it is a gene set file and use it accordingly.
                columnIds = new ArrayList<String>(GeneSetIO.readGeneSetMatrix(columnIds.get(0)).get(0).getMembers());
            }
            // Column IDs use the same "id" then "Id" lookup as rows.
            Vector ids = p.getOriginalDataset().getColumnMetadata().get("id");
            if (ids == null) {
                ids = p.getOriginalDataset().getColumnMetadata().get("Id");
            }
            columnIndices = CmdLineUtil.getIndicesForValues(ids, columnIds, true);
        }

        p.setDataset(DatasetUtil.sliceView(p.getOriginalDataset(), rowIndices, columnIndices));

        ToolRunner runner = new ToolRunner(argsp.getTool(), p);

        //
        // Populate the parameters specified on the command line as key=value pairs.
        //
        if (argsp.getUnparsed() != null) {
            for (String arg : argsp.getUnparsed()) {
                // Each argument must have the form key=value, split at its last '=', so a key
                // may hold one ("... p-value <==0.05"). An argument with no '=' throws
                // StringIndexOutOfBoundsException.
                int equals = arg.lastIndexOf('=');
                runner.setParameterValue(arg.substring(0, equals), arg.substring(equals + 1));
            }
        }

        return runner.execute();
    }


    /**
     * Runs the tool on a new project that wraps the given dataset as is, with no row or column
     * slicing.
     */
    public static Project[] execute(
            String toolName,
            Dataset dataset,
            Map.Entry<String, String>... parameters
    ) throws Exception {

        ToolRunner runner = new ToolRunner(toolName, new DefaultProject(dataset));

        //
        // Populate the given parameters before running the tool.
        //
        if (parameters != null) {
            for (Map.Entry<String, String> e : parameters) {
                runner.setParameterValue(e.getKey(), e.getValue());
            }
        }

        return runner.execute();
    }


    /**
     * With no arguments this prints the help text and exits with status 0. Otherwise each
     * resulting project is written as gctx into the output directory, under its original dataset's
     * name.
     */
    public static void main(String argv[]) {
        File dir = null;
        try {
            Cli<GeneeToolRunnerArgs> cli = CliFactory.createCli(GeneeToolRunnerArgs.class);
            if (argv.length == 0) {
                System.out.println(cli.getHelpMessage());
                System.exit(0);
            }

            GeneeToolRunnerArgs argsp = cli.parseArguments(argv);
            dir = new File(argsp.getOutputDir());
            dir.mkdirs();

            Project[] projects = execute(argsp);
            for (int i = 0; i < projects.length; i++) {
                Project p = projects[i];
                File f = new File(dir, p.getOriginalDataset().getName());
                ProjectIO.writeProject(p, "gctx", f.getCanonicalPath(), true);
                System.out.println("Wrote " + f);
            }
        }
        catch(Exception x) {
            x.printStackTrace();
            // dir is still null if the failure came before the output directory was known. In that
            // case the stack trace goes only to the console. Otherwise a copy is also written to a
            // new stderr file in that directory.
            if (dir != null) {
                try {
                    File f = IOUtil.getUniqueFile(dir.getCanonicalPath(), "stderr", ".txt");
                    Files.write(ToStringUtil.toString(x), f, Charset.defaultCharset());
                } catch (IOException ignored){}
            }
            System.exit(1);
        }
    }

    public static void setHeadless(boolean b) {
        System.setProperty("java.awt.headless", String.valueOf(b));
    }

    @CommandLineInterface(application = "genee_tool_runner")
    public static interface GeneeToolRunnerArgs extends BasicCmdLineArgs {

        @Option(longName = "tool", description = "GENE-E tool (e.g. \"Hierarchical Clustering\"")
        public String getTool();

        @Option(longName = "output", shortName = "o", description = "Output directory")
        public String getOutputDir();

        @Unparsed(name = "unparsed")
        public List<String> getUnparsed();
    }
}
