/*
 * Loads a dataset through ProjectIO and writes it back out in the chosen format. Along the way it
 * can add class labels from a cls file as a column-metadata field and can swap rows and columns.
 * Running with no arguments prints usage, and bad arguments print jewel-cli's message to standard
 * error.
 */
package org.tornenex.genee.cmap.scripts;

import java.io.File;

import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.cls.ClsReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.DefaultClassVector;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;

public class ConvertDataset {

    @CommandLineInterface(application="convert-dataset")
    public interface DataConversionArgs {
        @Option(longName="input", shortName="i", description="the input file")
        String getInputFile();

        @Option(longName="format", shortName="f", description="the output file format. One of gct, gct#1.2, gctx, res", defaultValue="gct")
        String getOutputFileFormat();

        @Option(longName="output", shortName="o", description="the output file")
        File getOutputFile();
        /**
         * jewel-cli's is-methods tell whether the optional output and cls options were given.
         */
        boolean isOutputFile();

        @Option(longName="cls", description="cls file")
        File getClsFile();
        boolean isClsFile();

        @Option(longName="transpose", description="transpose the dataset")
        boolean isTranspose();
    }

    public static void main(String[] args) throws Exception {
        
        try{
            Cli<DataConversionArgs> cli = CliFactory.createCli(DataConversionArgs.class);
            if (args.length == 0) {
                System.out.println(cli.getHelpMessage());
                System.exit(0);
            }

            DataConversionArgs argsp = cli.parseArguments(args);
            String inputFile = argsp.getInputFile();
            Project p = ProjectIO.readProject(inputFile);
            
            if (argsp.isClsFile()) {
                File cls = argsp.getClsFile();
                DefaultClassVector classVector = new ClsReader().read(cls.getCanonicalPath());

                Vector v = MetadataUtil.addColumnVector(p.getOriginalDataset().getColumnMetadata(), classVector.getDescription(), String.class);
                for (int j = 0, length = classVector.size(); j < length; ++j) {
                    // Each column receives the class name for its class assignment; the cls file
                    // is expected to give one assignment per column, in column order.
                    v.setValue(j, classVector.getClassName(classVector.getAssignment(j)));
                }
            }

            // Without -o, the output path is the input's directory joined with its base file name;
            // a bare file name has a null parent, which File treats as a plain relative name.
            File outputfile = argsp.isOutputFile() ? argsp.getOutputFile() : new File(new File(argsp.getInputFile()).getParentFile(), IOUtil.getBaseFileName(inputFile));
            String format = argsp.getOutputFileFormat();

            if (argsp.isTranspose()) {
                // The cls labels were added before this step, so they sit on the original
                // dataset's columns when the transposed view replaces the dataset.
                p.setDataset(DatasetUtil.transposeView(p.getOriginalDataset()));
            }
            
            ProjectIO.writeProject(p, format, outputfile.getCanonicalPath(), true);
            
            
        }
        catch(ArgumentValidationException e){
            System.err.println(e.getMessage());
        }

    }

}
