/*
 * Writes one tab-separated summary row per Luminex CSV export found under a directory, with an
 * optional filter on file modification date. The constructor does all the work. It collects the
 * matching files, parses the analyte list, writes the header, and then for each file reads its
 * metadata, its "Median" dataset and its "Count" dataset to fill one row. main builds the
 * arguments from the command line with CsvSummaryArgs and runs the constructor.
 */
package org.tornenex.genee.cmap.scripts;

import gnu.trove.list.array.TIntArrayList;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.tornenex.genee.gui.NullProgressNotifier;
import org.tornenex.genee.io.luminex.LuminexCsvParser;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;

public class CsvSummary
{

    public CsvSummary(CsvSummaryArgs argsp) throws Exception
    {
        // The date is parsed as MM/dd/yyyy, so "03/15/2012" becomes midnight local time on that
        // day. A malformed value throws ParseException before any file is touched.
        final Date date = argsp.isDate() ? new SimpleDateFormat("MM/dd/yyyy").parse(argsp.getDate()) : null;

        File[] csvs = IOUtil.listFiles(new File(argsp.getDir()), new FileFilter()
                {
                    public boolean accept(File pathname)
                    {
                        // Date.after is strict, so a file last modified exactly at the cutoff
                        // instant is skipped.
                        return pathname.getName().toLowerCase().endsWith(".csv") &&
                                (date == null || new Date(pathname.lastModified()).after(date));
                    }
                }, new FileFilter()
                {
                    public boolean accept(File pathname) { return true; }
                }, new NullProgressNotifier(), true);

        // The default name has an .xls extension, but the content is plain tab-separated text.
        File outputFile = argsp.isOutputFile() ? argsp.getOutputFile() :
                new File(ScriptUtil.getOutputDir(argsp), IOUtil.getBaseFileName(argsp.getDir()) + ".xls");
        PrintWriter pw = new PrintWriter(outputFile);
        // The finally block closes the writer even when parsing a CSV throws partway through,
        // which keeps the rows already written.
        try
        {

        // Analytes are 1-based numbers such as "3, 17". Whitespace around each one is trimmed, and
        // any non-integer entry throws NumberFormatException.
        String[] analytesArray = argsp.isAnalytes() ? argsp.getAnalytes().split(",") : new String[0];
        TIntArrayList tmp = new TIntArrayList();
        for (String s : analytesArray)
        {
            s = s.trim();
            tmp.add(Integer.parseInt(s));
        }

        int[] analytes = tmp.toArray();

        pw.print("Plate\tScanner\tDate\tBatch\tRange\tSpan\tLevel One\tLevel Ten\tMedian Intensity\tMedian Count\tQ25 Count");
        // One extra count column per requested analyte, in the order given. The same order is used
        // for each data row below.
        for (int s : analytes)
        {
            pw.print("\t");
            pw.print(s + " Count");
        }
        pw.println("\tQC Report");

        for (File csv : csvs)
        {
            Map<String, String> map = LuminexCsvParser.getMetadata(csv.getCanonicalPath());

            Dataset medians = new LuminexCsvParser(csv.getCanonicalPath(), "Median").getDataset();

            pw.print(IOUtil.getBaseFileName(csv));
            pw.print("\t");
            pw.print(map.get("SN"));
            pw.print("\t");
            pw.print(map.get("Date"));
            pw.print("\t");
            pw.print(map.get("Batch"));

            // The median is taken over column index 0 of the median dataset (Level One), and the
            // next statement takes column index 9 (Level Ten).
            float levelOne = FloatListStatUtils.median(DatasetUtil.floatListView(
                    DatasetUtil.sliceView(medians, null, new int[] {0})));
            float levelTen = FloatListStatUtils.median(DatasetUtil.floatListView(
                    DatasetUtil.sliceView(medians, null, new int[] {9})));
            pw.print("\t");
            // Range is the ratio and Span is the difference. For example, levelOne 50 and levelTen
            // 1000 give Range 20 and Span 950. Because this is float division, a levelOne of 0
            // yields Infinity or NaN rather than an exception.
            pw.print(Formatter.format(levelTen / levelOne));
            pw.print("\t");
            pw.print(Formatter.format(levelTen - levelOne));
            pw.print("\t");
            pw.print(Formatter.format(levelOne));
            pw.print("\t");
            pw.print(Formatter.format(levelTen));
            pw.print("\t");
            // Median Intensity is the 50th percentile over every value in the median dataset, not
            // over a single column.
            pw.print(Formatter.format(FloatListStatUtils.percentile(DatasetUtil.floatListView(medians), 50)));
            Dataset counts = new LuminexCsvParser(csv.getCanonicalPath(), "Count").getDataset();
            pw.print("\t");
            pw.print(Formatter.format(FloatListStatUtils.percentile(DatasetUtil.floatListView(counts), 50)));
            pw.print("\t");
            pw.print(Formatter.format(FloatListStatUtils.percentile(DatasetUtil.floatListView(counts), 25)));
            // Analyte n reads column n-1 of the counts, so analyte 5 uses column 4.
            for (int analyte : analytes)
            {
                pw.print("\t");
                pw.print(Formatter.format(FloatListStatUtils.percentile(DatasetUtil.floatListView(
                        DatasetUtil.sliceView(counts, null, new int[] {analyte - 1})), 50)));
            }
            pw.print("\t");
            // The QC report link is keyed by the plate's base file name, the same value written in
            // the Plate column.
            pw.print("http://qc.example/lims/qc.html#plate=" + IOUtil.getBaseFileName(csv));
            pw.println();
        }

        }
        finally
        {
            pw.close();
        }
    }

    public static void main(String[] args) throws Exception
    {
        try
        {
            Cli<CsvSummaryArgs> cli = CliFactory.createCli(CsvSummaryArgs.class);

            // Running with no arguments prints usage and exits with status 0.
            if (args.length == 0)
            {
                System.out.println(cli.getHelpMessage());
                System.exit(0);
            }

            CsvSummaryArgs argsp = cli.parseArguments(args);

            new CsvSummary(argsp);
        }
        catch (ArgumentValidationException e)
        {
            // Only argument validation errors are reported this way. Any other exception, such as
            // a bad date or a parse failure, propagates out of main.
            System.err.println(e.getMessage());
        }
    }

    @CommandLineInterface(application = "csv_summary")
    public static interface CsvSummaryArgs
    {
        @Option(shortName = "a", longName = "analytes", description = "Comma separated list of counts to report for analytes")
        String getAnalytes();
        /**
         * Reports whether -a was supplied. The constructor reads getAnalytes only when this is
         * true; the same pattern holds for isDate and isOutputFile.
         */
        boolean isAnalytes();

        @Option(shortName = "d", longName = "dir", description = "the root directory to search from")
        String getDir();

        @Option(shortName = "o", longName = "output", description = "the output file")
        File getOutputFile();

        @Option(longName = "date", description = "date to look after")
        String getDate();
        boolean isDate();

        boolean isOutputFile();
    }
}
