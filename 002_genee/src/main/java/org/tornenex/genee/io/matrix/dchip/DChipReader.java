package org.tornenex.genee.io.matrix.dchip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.ProjectReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Reader for the dChip file format.
 */
public class DChipReader implements ProjectReader {


    public List<String> getFileSuffixes() {
        return Collections.unmodifiableList(Arrays.asList("dchip", "txt"));
    }


    public String getFormatName() {
        return "dchip";
    }

    //read .dchip file into genee project
    public Project read(String filePath) throws IOException{

        // Declared outside the try so the finally block can close whatever was opened, even when
        // parsing fails part way.
        BufferedReader reader = null;

        // If the first line starts with "[dchip", lines are skipped up to "[data]" and the next
        // line read is the header. Otherwise the first line itself is the header.
        try {

            //get reader for file
            reader = new BufferedReader(new InputStreamReader(IOUtil.getInputStream(filePath)));

            //read first line to see if there's a dchip header line
            String line = reader.readLine();

            //skip until we come to a '[data]' line
            if (line.trim().toLowerCase().startsWith("[dchip")) {

                while (!(line = reader.readLine().trim()).equalsIgnoreCase("[data]"));
                line = reader.readLine();
            }

            //we're now at the header line with the list of samples
            //split it into an array
            String[] headerTokens = IOUtil.split(line);

            //make sure there are values for at least one column header
            if (headerTokens == null || headerTokens.length == 0 || headerTokens.length == 1) {
                throw new IOException("Unable to parse line 1");
            }

            //num samples is number of tokens in headers minus 1 (first column is for probe names, results col heads begin on 2nd column)
            int columns = headerTokens.length - 1;

            if (columns <= 0) {
                throw new IOException("Number of samples must be greater than zero");
            }

            // Token 0 of every line is the probe name. For example, header "Probe\tS1\tS2" gives
            // columns = 2 and columnNames {S1, S2}.
            int dataColumnIdxBegin = 1;

            //column names
            String[] columnNames = new String[headerTokens.length - dataColumnIdxBegin];

            //add created column names
            int i = dataColumnIdxBegin;

            int columnIndex = 0;

            while (i < headerTokens.length) {
                columnNames[columnIndex] = headerTokens[i];
                i++;
                columnIndex++;
            }

            String s = null;

            //collect to a list of row names, dataset
            List<String> rowNames = new ArrayList<String>();

            //collect data
            List<float[]> dataList = new ArrayList<float[]>();

            // Counts data rows only, starting at 0, so error messages report the data-row index
            // rather than the file line.
            int lineNumber = 0;

            //read through data in file
            while ((s = reader.readLine()) != null) {

                // Only truly empty lines are skipped. A whitespace-only line is split and fails
                // the token-count check.
                if (s.equals("")) {
                    continue;
                }
                //split line up
                String tokens[] = IOUtil.split(s);

                int numTokens = tokens.length;

                int expectedTokens = columns + 1;

                // Every data row must have exactly columns + 1 tokens, one name plus one value per
                // sample.
                if (numTokens != expectedTokens) {
                    throw new IOException("Incomplete data on line " + lineNumber
                            + ". Expected " + expectedTokens + ", got " + numTokens + " tokens.");
                }

                //get name of row
                String rowName = tokens[0];

                rowNames.add(new String(rowName));

                //row data
                float[] array = new float[columns];
                int col = 0;

                //start at the first data token
                int tokenIndex = dataColumnIdxBegin;

                //loop through columns
                while (col < columns) {

                    try {
                        // A token that cannot be parsed is reported with its zero-based sample
                        // column.
                        float data = ParserHelper.parseFloatNaN(tokens[tokenIndex]);

                        array[col] = data;

                        col++;
                        tokenIndex++;

                    }
                    catch (NumberFormatException nfe) {
                        throw new IOException("Data at line number " + lineNumber + " and column " + col + " is not a number.");
                    }
                }
                dataList.add(array);
                lineNumber++;
            }

            // Rows keep file order, so row i of the dataset matches rowNames.get(i).
            float[][] array = new float[dataList.size()][];

            int size = dataList.size();

            for (int dataIndex = 0; dataIndex < size; dataIndex++) {
                array[dataIndex] = dataList.get(dataIndex);
            }

            //create dataset
            RowMajorArray2DDataset dataset = new RowMajorArray2DDataset(IOUtil.getName(filePath), array);

            //add column names
            Vector columnIds = dataset.getColumnMetadata().add("id", String.class);

            //number of columns
            int columnCount = columnIds.size();

            //assign names to index
            for (int j = 0; j < columnCount; j++) {
                columnIds.setValue(j, columnNames[j]);
            }

            //now add row names
            Vector rowIds = dataset.getRowMetadata().add("id", String.class);

            int rowCount = rowIds.size();

            //for all the rows
            for (int rowIdIndex = 0; rowIdIndex < rowCount; rowIdIndex++) {
                rowIds.setValue(rowIdIndex, rowNames.get(rowIdIndex));
            }

            //return genee project
            return new DefaultProject(dataset);
        }
        finally {
            //close reader
            if (reader != null) {
                // Closing the BufferedReader also closes the wrapped input stream.
                reader.close();
            }
        }
    }
}
