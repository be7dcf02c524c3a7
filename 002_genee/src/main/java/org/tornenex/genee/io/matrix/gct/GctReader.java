package org.tornenex.genee.io.matrix.gct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.ProjectReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

public class GctReader implements ProjectReader {

    private List<String> suffixes = Collections.unmodifiableList(Arrays.asList("gct"));


    public List<String> getFileSuffixes() {
        return suffixes;
    }


    public String getFormatName() {
        return "gct";
    }


    /**
     * The dataset name comes from the file path, and the reader is closed here even on failure.
     */
    public Project read(String file) throws IOException {
        BufferedReader br = null;
        try {
            br = IOUtil.getBufferedReader(file);
            return new DefaultProject(read(IOUtil.getName(file), br));
        }
        finally {
            if (br != null)
                br.close();
        }
    }


    /**
     * The caller's stream is not closed by this method.
     */
    public Dataset read(String datasetName, InputStream is) throws IOException {
        return read(datasetName, new BufferedReader(new InputStreamReader(is)));
    }


    protected String getColumnString(int cols) {
        if (cols == 1)
            return "column";
        else
            return "columns";
    }


    protected String getRowString(int rows) {
        if (rows == 1)
            return "row";
        else
            return "rows";
    }


    private Dataset read(String datasetName, BufferedReader br) throws IOException {
        // Tracks line numbers so error messages can point at the offending file line.
        LineNumberReader reader = new LineNumberReader(br);

        //get first line
        String versionLine = reader.readLine();

        //no version line
        if (versionLine == null) {
            throw new IOException("Missing version line");
        }

        versionLine = versionLine.trim();

        //dimension line has number of rows and number of columns
        String dimensionsLine = reader.readLine().trim();

        //column header line
        String columnNamesLine = reader.readLine().trim();

        //assume 1.2 version by default.
        int version = 2;

        // Any version line other than "#1.3" is parsed as version 1.2.
        if ("#1.2".equals(versionLine)) {
            version = 2;
        }
        else if ("#1.3".equals(versionLine)) {
            version = 3;
        }

        String[] dimensions = IOUtil.split(dimensionsLine);

        //most of the gct files have only one column of row metadata.
        int numRowAnnotations = 1;
        int numColumnAnnotations = 0;

        //number of rows & columns
        int nrows;
        int ncols;
        Dataset dataset;

        try {
            //number of rows
            nrows = Integer.parseInt(dimensions[0]);

            //number of columns
            ncols = Integer.parseInt(dimensions[1]);

            //in-memory dataset holding the values
            dataset = new RowMajorArray2DDataset(datasetName, nrows, ncols);

            if (version == 3) {
                // A 1.3 dimension line with only two numbers keeps the defaults of one row
                // annotation and no column annotations.
                if (dimensions.length > 2) {
                    //number of rows metadata
                    numRowAnnotations = Integer.parseInt(dimensions[2]);

                    //number of column metadata
                    numColumnAnnotations = Integer.parseInt(dimensions[3]);
                }
            }
        }
        catch (NumberFormatException nfe) {
            if (version == 2) {
                throw new IOException("The second line should contain " +
                        "the number of rows and the number of columns separated by a tab.");
            }
            else {
                throw new IOException("The second line should contain " +
                        "the number of rows, the number of columns, the number of row annotations, " +
                        "and the number of column annotations separated by a tab.");
            }
        }

        //Make sure there is at least 1 row and 1 column
        if (nrows <= 0 || ncols <= 0) {
            throw new IOException("Number of rows and columns must be greater than 0.");
        }

        //split column names into array, each element corresponds to a column name
        String[] columnNamesArray = IOUtil.split(columnNamesLine);

        // In 1.2 the header must be Name, Description and then one name per column, so ncols = 3
        // needs exactly 5 tokens. Version 1.3 has no such check, and missing names become null
        // below.
        if (version == 2) {
            //number of column names must match the number of columns plus name and description
            int expectedColumns = ncols + 2;

            //if it does not, ERROR!
            if (columnNamesArray.length != expectedColumns) {
                throw new IOException("Expected " + (expectedColumns - 2) + " column names, but read " +
                        (columnNamesArray.length - 2) + " column names on line " +
                        reader.getLineNumber() + ".");
            }
        }

        //PROCESS ROW AND COLUMN IDENTIFIERS------------------------------------------------------/
        //row id field name
        String rowIdFieldName;

        //column id field name
        String columnIdFieldName;

        //first header name, ex: [Name, Description] or [u134a_sm/U133A_sm, Description] or [geneID/categoryID...]
        String name = columnNamesArray[0];

        //find last '/' in name
        int slashIndex = name.lastIndexOf('/');

        // "u134a_sm/U133A_sm" gives row field "u134a_sm" and column field "U133A_sm". With no
        // slash, or a slash as the last character, both fields are named "id".
        if (slashIndex == -1 || slashIndex >= name.length() - 1) {
            rowIdFieldName = "id";
            columnIdFieldName = "id";
        }
        else {
            rowIdFieldName = name.substring(0, slashIndex).trim();
            columnIdFieldName = name.substring(slashIndex + 1).trim();
        }

        //add column headers as metadata
        Vector columnIds = MetadataUtil.addRowVector(dataset.getColumnMetadata(), columnIdFieldName, String.class);

        //get column names from header line
        if (version == 3) {
            for (int j = 0; j < ncols; j++) {

                //the header line may have fewer names than expected
                int index = j + numRowAnnotations + 1;

                // Header names after the id and the row annotation names map to columns. With 2
                // row annotations, column 0 comes from token 3.
                String columnName = index < columnNamesArray.length ? columnNamesArray[index] : null;

                columnIds.setValue(j, columnName);
            }
        }
        else {
            for (int j = 0; j < ncols; j++) {
                // In 1.2 numRowAnnotations stays 1, so column names start at token 2.
                String columnName = columnNamesArray[j + numRowAnnotations + 1];
                columnIds.setValue(j, columnName);
            }
        }

        //add row metadata for in-memory dataset
        MetadataUtil.addRowVector(dataset.getRowMetadata(), rowIdFieldName, String.class);

        //add row metadata for in-memory dataset
        if (version == 3) {
            for (int j = 0; j < numRowAnnotations; j++) {

                String rowMetadataName = "".equals(columnNamesArray[j + 1]) ? "Description" : columnNamesArray[j + 1];

                rowMetadataName = MetadataUtil.createUniqueName(dataset.getRowMetadata(), rowMetadataName);

                MetadataUtil.addRowVector(dataset.getRowMetadata(), rowMetadataName, String.class);
            }
        }
        else {
            //set [ 'Descriptions' ] or based on what column header specified for second column
            MetadataUtil.addRowVector(dataset.getRowMetadata(), columnNamesArray[1], String.class);
        }

        //column offset for each line
        int dataColumnStart = numRowAnnotations + 1;

        //number of tokens = number of columns + number of row annotations + row id
        int ntokens = ncols + numRowAnnotations + 1;

        //make array for tokenized lines
        String[] tokens = new String[ntokens];

        // Column annotation lines come before the data rows. Each one holds a name,
        // numRowAnnotations filler tokens, then ncols values.
        if (numColumnAnnotations > 0) {

            for (int columnAnnotationIndex = 0; columnAnnotationIndex < numColumnAnnotations; columnAnnotationIndex++) {
                //read column annotation line
                String line = reader.readLine();

                //split line
                IOUtil.split(line, tokens, '\t');

                String metadataName = MetadataUtil.createUniqueName(dataset.getColumnMetadata(), tokens[0]);

                //add attribute vector to column metadata
                Vector v = MetadataUtil.addRowVector(dataset.getColumnMetadata(), metadataName, String.class);

                //values start after the row annotation columns
                for (int j = 0; j < ncols; j++) {
                    v.setValue(j, tokens[j + dataColumnStart]);
                }
            }
        }

        int rowIndex = 0;

        //read every line in input stream
        String s = reader.readLine();

        //read all the rows of data...
        while (s != null) {

            //make sure we haven't read too many rows
            if (rowIndex >= nrows) {
                //if it's not a blank line...
                if (!(s.trim().equals(""))) {
                    //show how many we read and how many we expected
                    int rowsRead = rowIndex + 1;
                    throw new IOException("More data rows than expected on line " + reader.getLineNumber() +
                            ". Read " + rowsRead + ", expected " + nrows + ".");
                }
                else {
                    // Trailing blank lines past the last row are allowed. This cancels the
                    // increment below so the final count still equals nrows.
                    rowIndex -= 1;
                }
            }
            else {
                //split line
                IOUtil.split(s, tokens, '\t');

                if (version == 2) {
                    // Version 1.2 always has exactly two row fields, the id and the description.
                    dataset.getRowMetadata().get(0).setValue(rowIndex, new String(tokens[0]));
                    dataset.getRowMetadata().get(1).setValue(rowIndex, new String(tokens[1]));
                }
                else {
                    int length = numRowAnnotations + 1;
                    for (int rowAnnotationIndex = 0; rowAnnotationIndex < length; rowAnnotationIndex++) {
                        String rowMetadataValue = tokens[rowAnnotationIndex];

                        // Empty annotation cells are not set and keep the dataset's default value.
                        if (rowMetadataValue != null && !rowMetadataValue.equals("")) {
                            dataset.getRowMetadata().setValue(rowIndex, rowAnnotationIndex, new String(rowMetadataValue));
                        }
                    }
                }

                int columnIndex = 0;

                while (columnIndex < ncols) {

                    String token = tokens[columnIndex + dataColumnStart];

                    try {
                        dataset.setValue(rowIndex, columnIndex, ParserHelper.parseFloatNaN(token));

                        columnIndex++;
                    }
                    catch (NumberFormatException nfe) {
                        throw new IOException(token + " at line number " + reader.getLineNumber() +
                                " and column " + columnIndex + " is not a number.");
                    }

                }
            }

            //read in next data row
            s = reader.readLine();

            //increment row index into in-memory dataset
            rowIndex++;
        }
        // Fewer data rows than the dimension line declared is an error.
        if (rowIndex != nrows) {
            throw new IOException("Missing data rows. Read " + rowIndex + " " + getRowString(rowIndex) +
                    ", expected " + nrows);
        }
        return dataset;
    }
}
