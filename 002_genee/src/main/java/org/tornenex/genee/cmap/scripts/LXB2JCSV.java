/*
 * Command-line entry point that converts a directory of Luminex LXB files into one JCSV file. main
 * parses the options with JewelCli and resolves the output file name. It optionally writes a
 * report for that file, then passes the canonical output path and the input directory to
 * LuminexCsvWriter.
 */
package org.tornenex.genee.cmap.scripts;

import java.io.File;

import org.tornenex.genee.io.luminex.LuminexCsvWriter;
import org.tornenex.genee.io.util.IOUtil;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;

public class LXB2JCSV {

    public static void main(String[] args) throws Exception {

        try {
            Cli<Lxb2CsvArgs> cli = CliFactory.createCli(Lxb2CsvArgs.class);
            if (args.length == 0) {
                System.out.println(cli.getHelpMessage());
                System.exit(0);
            }

            Lxb2CsvArgs argsp = cli.parseArguments(args);

            // Without -o, the output goes in ScriptUtil's output directory and is named after the
            // input directory's base name; for example, input plate7 gives plate7.jcsv.
            File outputFile = argsp.isOutputFile() ?
                    argsp.getOutputFile() :
                    new File(ScriptUtil.getOutputDir(argsp), IOUtil.getBaseFileName(argsp.getDirectory()) + ".jcsv");

            // A name not ending in .jcsv gets the extension appended rather than replaced, so
            // out.csv becomes out.csv.jcsv.
            if (! outputFile.getName().endsWith(".jcsv")) {
                outputFile = new File(outputFile.getParentFile(), outputFile.getName() + ".jcsv");
            }

            // The report is created before conversion, so it exists even if the conversion then
            // fails.
            if (! argsp.isNoReport()) {
                ScriptUtil.createReport(outputFile, argsp);
            }

            LuminexCsvWriter.write(outputFile.getCanonicalPath(),
                    new File(argsp.getDirectory()), null);

        } catch (ArgumentValidationException e) {
            System.err.println(e.getMessage());
        }
    }
    @CommandLineInterface(application = "lxb2jcsv")
    public static interface Lxb2CsvArgs {

        @Option(
                shortName = "i",
                longName = "input",
                description = "Directory containing LXB files"
        )
        String getDirectory();

        @Option(
                shortName = "o",
                longName = "output",
                description = "JCSV output file"
        )
        File getOutputFile();

        /**
         * JewelCli answers through this is-prefixed method whether the optional output option was
         * given.
         */
        boolean isOutputFile();

        @Option(
                longName = "no-report",
                description = "Don't create report"
        )
        boolean isNoReport();

        @Option(
                shortName = "h",
                longName = "help",
                description = "display help",
                helpRequest = true
        )
        boolean getHelp();

    }

}
