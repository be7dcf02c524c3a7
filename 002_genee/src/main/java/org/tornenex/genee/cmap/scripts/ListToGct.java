/*
 * Builds a GCT matrix from a long-format spreadsheet where each line holds one value. The
 * constructor reads the sheet and takes the first row as the header. The header names passed as
 * --rows and --columns are combined into row and column identifiers, and the --data column gives
 * the value. Each line becomes an IdPair. Distinct identifiers are numbered in first-seen order
 * and become the dataset's rows and columns, and their parts become metadata. All values that land
 * in one cell are collected and reduced to a single number before the project is written out.
 */
package org.tornenex.genee.cmap.scripts;

import gnu.trove.list.array.TFloatArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Identifier;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.TroveFloatList;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;

public class ListToGct {

    /**
     * Does the whole conversion inside the constructor, so building the object reads the input and
     * writes the output. Read and write failures surface as exceptions.
     */
    public ListToGct(ListToGctArgs args) throws Exception {
        final ExcelReader e = new ExcelReader(args.getFile(), new Array2DContentHandler());
        // Row 0 of the sheet is the header, and every later row is one data line.
        final String[][] data = ((Array2DContentHandler) e.getContentHandler()).getData();

        final List<String> header = Arrays.asList(data[0]);

        final List<String> rowHeaders = args.getRows();
        final List<String> columnHeaders = args.getColumns();
        final int[] rows = new int[rowHeaders.size()];
        final int nrows = rows.length;

        // rows[i] holds the header position of the i-th name given with --rows, so the order of
        // the option values sets the order of the identifier parts and of the metadata.
        for (int i = 0; i < nrows; ++i) {
            rows[i] = header.indexOf(rowHeaders.get(i));
        }

        final int[] columns = new int[columnHeaders.size()];
        final int ncolumns = columns.length;

        for (int i = 0; i < ncolumns; ++i) {
            columns[i] = header.indexOf(columnHeaders.get(i));
        }

        final int dataIndex = header.indexOf(args.getDataColumn());

        final List<IdPair> pairs = new ArrayList<IdPair>();

        // Starts at 1 to skip the header. Each remaining line yields exactly one IdPair, whatever
        // its value.
        for (int rowIndex = 1, length = data.length; rowIndex < length; ++rowIndex) {

            final String[] array = data[rowIndex];

            final String[] rowArray = new String[rows.length];
            final String[] columnArray = new String[columns.length];
            for (int i = 0; i < nrows; ++i) {
                rowArray[i] = array[rows[i]];
            }
            for (int i = 0; i < ncolumns; ++i) {
                columnArray[i] = array[columns[i]];
            }

            // The identifiers are used as map keys below, so lines whose selected fields match, as
            // judged by Identifier's equals and hashCode, fall into the same row or column.
            final Identifier rowId = new Identifier(rowArray);
            final Identifier columnId = new Identifier(columnArray);

            final String s = array[dataIndex];
            final float value = ParserHelper.parseFloatNaN(s);

            pairs.add(new IdPair(rowId, columnId, value));
        }

        final Map<Identifier, Integer> rowIdToIndex = new HashMap<Identifier, Integer>();
        final Map<Identifier, Integer> columnIdToIndex = new HashMap<Identifier, Integer>();

        {
            // Indices follow first appearance. For example, lines with row ids A, B, A give A=0
            // and B=1, so the dataset has two rows and A's two lines share row 0.
            int maxRowIndex = 0;
            int maxColumnIndex = 0;
            for (final IdPair pair : pairs) {
                Integer rowIndex = rowIdToIndex.get(pair.row);
                if (rowIndex == null) {
                    rowIndex = maxRowIndex++;
                }
                rowIdToIndex.put(pair.row, rowIndex);

                Integer columnIndex = columnIdToIndex.get(pair.column);
                if (columnIndex == null) {
                    columnIndex = maxColumnIndex++;
                }
                columnIdToIndex.put(pair.column, columnIndex);
            }
        }

        // The size is the number of distinct row identifiers by the number of distinct column
        // identifiers, not the number of input lines.
        final RowMajorArray2DDataset dataset = new RowMajorArray2DDataset("", rowIdToIndex.size(), columnIdToIndex.size());

        // One String metadata vector is added per requested header, in option order, so metadata
        // vector i matches identifier part i.
        for (final String name : rowHeaders) {
            dataset.getRowMetadata().add(name, String.class);
        }
        for (final String name : columnHeaders) {
            dataset.getColumnMetadata().add(name, String.class);
        }

        DatasetUtil.fill(dataset, Float.NaN);

        // Every cell gets its own list, empty or not, so later lookups never hit null.
        final TFloatArrayList[][] floatListArray = new TFloatArrayList[dataset.getRowCount()][dataset.getColumnCount()];

        for (int i = 0, rowCount = dataset.getRowCount(); i < rowCount; ++i) {
            for (int j = 0, columnCount = dataset.getColumnCount(); j < columnCount; ++j) {
                floatListArray[i][j] = new TFloatArrayList();
            }
        }

        // Values are appended in input order. The metadata is written once per line, and repeated
        // writes to an index store the same identifier parts again.
        for (final IdPair pair : pairs) {
            final Integer rowIndex = rowIdToIndex.get(pair.row);
            final Integer columnIndex = columnIdToIndex.get(pair.column);
            floatListArray[rowIndex][columnIndex].add(pair.value);

            for (int i = 0; i < nrows; ++i) {
                dataset.getRowMetadata().get(i).setValue(rowIndex, pair.row.get(i));
            }
            for (int i = 0; i < ncolumns; ++i) {
                dataset.getColumnMetadata().get(i).setValue(columnIndex, pair.column.get(i));
            }
        }

        for (int i = 0, rowCount = dataset.getRowCount(); i < rowCount; ++i) {
            for (int j = 0, columnCount = dataset.getColumnCount(); j < columnCount; ++j) {
                final TFloatArrayList list = floatListArray[i][j];
                if (list.size() > 1) {
                    System.out.println("ASD");
                }

                // duplicate entries for a cell are reduced to their median; cells without entries stay NaN
                final float value = (list.size() > 1) ? FloatListStatUtils.median(new TroveFloatList(list))
                        : (list.isEmpty() ? Float.NaN : list.getQuick(0));

                dataset.setValue(i, j, value);
            }
        }

        // The output is written in gct format and named after the input file's base name.
        ProjectIO.writeProject(new DefaultProject(dataset), "gct", IOUtil.getBaseFileName(args.getFile()), true);
    }

    /**
     * With no arguments, prints the help and exits with status 0. Invalid arguments print the
     * validation message to stderr instead of a stack trace.
     */
    public static void main(String[] args) throws Exception {

        try {
            final Cli<ListToGctArgs> cli = CliFactory.createCli(ListToGctArgs.class);

            if (args.length == 0) {
                System.out.println(cli.getHelpMessage());
                System.exit(0);
            }

            final ListToGctArgs argsp = cli.parseArguments(args);
            new ListToGct(argsp);
        } catch (ArgumentValidationException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Holds the row identifier, column identifier and parsed value of a single input line, between
     * parsing and placement into the matrix.
     */
    private static class IdPair {
        private Identifier row;
        private Identifier column;
        private float value;

        public IdPair(final Identifier row, final Identifier column, final float value) {
            this.row = row;
            this.column = column;
            this.value = value;
        }
    }

    /**
     * Options for the converter: rows and columns each take a list of header names, and data names
     * the single value column.
     */
    @CommandLineInterface(application = "list-to-gct")
    public interface ListToGctArgs {

        @Option(shortName = "i", longName = "input", description = "the input list file")
        public String getFile();

        @Option(shortName = "r", longName = "rows", description = "the rows")
        public List<String> getRows();

        @Option(shortName = "c", longName = "columns", description = "the columns")
        public List<String> getColumns();

        @Option(shortName = "d", longName = "data", description = "the data")
        public String getDataColumn();
    }
}
