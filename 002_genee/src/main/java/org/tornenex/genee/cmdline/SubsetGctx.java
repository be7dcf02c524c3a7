/*
 * Copies a gctx dataset restricted to the row and column ids listed in two grp files and writes
 * the result as gctx. Each id set is the member set of the first gene set read from its file. A
 * null option leaves its set null when it is passed to the reader.
 */
package org.tornenex.genee.cmdline;

import java.util.Set;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.io.matrix.gctx.GctxReader;
import org.tornenex.genee.io.matrix.geneset.GeneSetIO;
import org.tornenex.genee.io.util.ProjectIO;

import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;

public class SubsetGctx {

    @CommandLineInterface(application = "subset-gctx")
    public interface SubsetGctxArgs {

        @Option(shortName = "o", longName = "output", description = "the output file name")
        String getOutputFile();

        @Option(shortName = "i", longName = "input", description = "the input gctx")
        String getInput();

        /**
         * Both defaults are fixed absolute paths, so omitting an option still requires that
         * default file to be readable.
         */
        @Option(shortName = "columns", description = "Subset of columns to keep",
                defaultValue = "/xchip/cogs/data/vdb/summly/sigspace_n69762.grp")
        String getColumnSpace();


        @Option(shortName = "rows", description = "Subset of rows to keep",
                defaultValue = "/xchip/cogs/data/vdb/spaces/bing_n10638.grp")
        String getRowSpace();

        /**
         * helpRequest makes jewel-cli treat -h or --help as a request for the help text.
         */
        @Option(helpRequest = true, description = "display help", shortName = "h", longName = "help")
        boolean getHelp();
    }

    public static void main(String[] args) throws Exception {

        Cli<SubsetGctxArgs> parser = CliFactory.createCli(SubsetGctxArgs.class);

        // With no arguments the help text is printed and the program exits with status 0.
        if (args.length == 0) {
            System.out.println(parser.getHelpMessage());
            System.exit(0);
        }

        SubsetGctxArgs argsp = parser.parseArguments(args);

        Set<String> columnIds = null;
        if (argsp.getColumnSpace() != null) {
            columnIds = GeneSetIO.readGeneSetMatrix(argsp.getColumnSpace()).get(0).getMembers();
        }
        Set<String> rowIds = null;
        if (argsp.getRowSpace() != null) {
            rowIds = GeneSetIO.readGeneSetMatrix(argsp.getRowSpace()).get(0).getMembers();
        }

        // Row ids are passed before column ids; the output is written in gctx format to the given
        // file name.
        ProjectIO.writeProject(new DefaultProject(GctxReader.read(argsp.getInput(), rowIds, columnIds)),
                "gctx", argsp.getOutputFile());
    }
}
