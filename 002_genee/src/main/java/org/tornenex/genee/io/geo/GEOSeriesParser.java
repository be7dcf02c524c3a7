package org.tornenex.genee.io.geo;

import com.google.common.collect.HashBasedTable;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Identifier;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Reads a GEO SOFT series file: the platform table gives the row ids, the "!Series_sample_id"
 * lines give the columns, and each ^SAMPLE block fills one column.
 */
public class GEOSeriesParser {

    /**
     * Thrown when no "!Platform_data_row_count" appears before the platform table; the constructor
     * then rereads the file as a plain tab table.
     */
    private static class SoftException extends Exception {

    }

    private BufferedReader br;

    private Dataset dataset;
    private String file;
    private String[] platformHeaders;
    private String[] rowIds;
    private Map<String, Integer> rowIdToIndex;
    private String[] sampleIds;
    private HashMap<String, Integer> sampleIdToIndex;

    /**
     * With headerOnly true, rows and columns are set up but every value stays NaN.
     */
    public GEOSeriesParser(String file, boolean headerOnly) throws IOException {

        try {
            this.file = file;
            br = new BufferedReader(new InputStreamReader(IOUtil.getInputStream(file)));

            parsePlatformTable(IOUtil.getName(file));

            if(!headerOnly) {
                while(parseSamples());
            }


        }
        catch(SoftException e) {
            // Malformed SOFT file
            parseMalformed();
            // finally still runs close(), which closes the reader parseMalformed opened, since br
            // was replaced.
            return;
        }
        finally {
            close();
        }
    }

    public Project createProject() {
        Project p = new DefaultProject(dataset);
        return p;
    }

    public String[] getSampleIds() {
        return sampleIds;
    }

    private void close() {
        if(br != null) {
            try {
                br.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Rereads from the start. The first non-empty line not starting with '!', '#' or '^' is the
     * header. Rows are keyed by the compound fields, columns by the cell line fields, and cells
     * hold AUC.
     */
    private void parseMalformed() throws IOException {

        close();

        br = new BufferedReader(new InputStreamReader(IOUtil.getInputStream(file)));

        //  column identifiers

        String line;
        while((line=br.readLine()) != null) {
            line = line.trim();
            if(line.length() > 0 && line.charAt(0) != '!' && line.charAt(0) != '#' && line.charAt(0) != '^') break;
        }

        String header = line;
        List<String> tokens = Arrays.asList(IOUtil.split(header));


        // Insertion order is kept so position i of each identifier matches the i-th metadata
        // vector added later.
        Set<String> columnFields = new LinkedHashSet<String>(Arrays.asList("CELL_LINE" , "CELL_LINEAGE" , "CellsPerWell" , "CultureMedia"));
        TIntArrayList columnIndices = new TIntArrayList();
        for (String field : columnFields) {
            int index = tokens.indexOf(field);
            if(index != -1) {
                columnIndices.add(index);
            }
        }

        Set<String> rowFields = new LinkedHashSet<String>(Arrays.asList("CPD_NAME", "BROAD_CPD_ID", "SMILES"));
        TIntArrayList rowIndices = new TIntArrayList();
        for (String field : rowFields) {
            int index = tokens.indexOf(field);
            if(index != -1) {
                rowIndices.add(index);
            }
        }


        String value = "AUC";
        // If there is no AUC column, valueIndex is -1 and the file cannot be read.
        int valueIndex = tokens.indexOf(value);
        if(valueIndex == -1) {
            throw new IOException(value + " column not found.");
        }

        HashBasedTable<Identifier, Identifier, Float> table = HashBasedTable.create();
        while((line=br.readLine()) != null) {
            line = line.trim();
            String[] lineTokens = IOUtil.split(line);
            String[] columnId = new String[columnIndices.size()];
            int size = columnIndices.size();
            for (int i = 0; i < size; i++) {
                int index = columnIndices.getQuick(i);
                // Short lines leave null in the unfilled identifier positions.
                if(index < lineTokens.length) {
                    columnId[i] = lineTokens[index];
                }
            }

            String[] rowId = new String[rowIndices.size()];
            int rowIdCount = rowIndices.size();
            for (int i = 0; i < rowIdCount; i++) {
                int index = rowIndices.getQuick(i);
                if(index < lineTokens.length) {
                    rowId[i] = lineTokens[index];
                }
            }

            Identifier r = new Identifier<String>(rowId);
            Identifier c = new Identifier<String>(columnId);

            if(valueIndex < lineTokens.length) {
                try {
                    float val = ParserHelper.parseFloatNaN(lineTokens[valueIndex]);
                    // A repeated row/column pair keeps the later value.
                    table.put(r, c, val);
                }
                catch(Exception x) {
                    throw new IOException("Unable to parse " + value + " value in line: " + line, x);
                }

            }
        }

        // Both key sets are walked again below for metadata and values; the table is not changed
        // in between, so row and column positions agree.
        Set<Identifier> rows = table.rowKeySet();
        Set<Identifier> columns = table.columnKeySet();
        dataset = new RowMajorArray2DDataset(IOUtil.getBaseFileName(file), rows.size(), columns.size());
        DatasetUtil.fill(dataset, Float.NaN);

        int size = rowIndices.size();
        for (int i = 0; i < size; i++) {
            MetadataUtil.addRowVector(dataset.getRowMetadata(), tokens.get(rowIndices.getQuick(i)), String.class);
        }
        int counter = 0;
        for (Identifier id : rows) {
            Object[] array = id.getArray();
            int length = array.length;
            for (int i = 0; i < length; i++) {
                dataset.getRowMetadata().get(i).setValue(counter, array[i]);
            }
            counter++;
        }


        int size1 = columnIndices.size();
        for (int i = 0; i < size1; i++) {
            MetadataUtil.addRowVector(dataset.getColumnMetadata(), tokens.get(columnIndices.getQuick(i)), String.class);
        }


        counter = 0;
        for (Identifier id : columns) {
            Object[] array = id.getArray();
            int length = array.length;
            for (int i = 0; i < length; i++) {
                dataset.getColumnMetadata().get(i).setValue(counter, array[i]);
            }
            counter++;
        }


        int row = 0;
        for (Identifier rowId : rows) {
            int col = 0;
            for (Identifier columnId : columns) {
                Float val = table.get(rowId, columnId);
                // Pairs absent from the table stay NaN.
                dataset.setValue(row, col, val == null ? Float.NaN : val);
                col++;
            }
            row++;
        }
    }

    /**
     * Sample ids are kept in file order; column j belongs to the j-th "!Series_sample_id". The row
     * count must appear before "!platform_table_begin", else SoftException.
     */
    private void parsePlatformTable(String name) throws SoftException, IOException {

        List<String> sampleIdList = new ArrayList<String>();

        String line;
        int rows = -1;
        while((line=br.readLine()) != null) {
            if(line.startsWith("!Platform_data_row_count")) {
                rows = Integer.parseInt(line.substring(line.indexOf('=')+1).trim());
            }
            else if (line.startsWith("!Series_sample_id")) {
                String sampleId = line.substring(line.indexOf('=')+1).trim();
                sampleIdList.add(sampleId);
            }
            else if(line.startsWith("!platform_table_begin")) {
                break;
            }
        }

        if(rows == -1) {
            throw new SoftException();
        }


        sampleIds = new String[sampleIdList.size()];
        sampleIdToIndex = new HashMap<String, Integer>();
        int cols = sampleIdList.size();
        for(int j = 0; j < cols; j++) {
            String id = sampleIdList.get(j);
            sampleIds[j] = id;
            sampleIdToIndex.put(id, j);
        }

        String header = br.readLine();
        if(header == null) {
            throw new NullPointerException("platform_table_begin not found");
        }

        platformHeaders = IOUtil.split(header);

        String[] tokens = new String[platformHeaders.length];

        rowIds = new String[rows];
        // Exactly rows lines follow the header; the first token of each is its row id.
        for(int i = 0; i < rows; i++) {
            line = br.readLine();
            IOUtil.split(line, tokens, '\t');
            rowIds[i] = tokens[0];
        }

        rowIdToIndex = new HashMap<String, Integer>();
        int size = rowIds.length;
        for (int i = 0; i < size; i++) {
            // A repeated row id maps to its last index.
            rowIdToIndex.put(rowIds[i], i);
        }

        dataset = new RowMajorArray2DDataset(name, rowIds.length, sampleIds.length);
        // Filled with NaN so samples without a block, or rows missing from a sample table, read as
        // missing.
        DatasetUtil.fill(dataset, Float.NaN);
        Vector v = MetadataUtil.addRowVector(dataset.getRowMetadata(), "id", String.class);

        int nrows = dataset.getRowCount();
        for (int i = 0; i < nrows; i++) {
            v.setValue(i, rowIds[i]);
        }

        v = MetadataUtil.addRowVector(dataset.getColumnMetadata(), "id", String.class);
        int ncols  = dataset.getColumnCount();
        for (int i = 0; i < ncols; i++) {
            v.setValue(i, sampleIds[i]);
        }

    }

    /**
     * Reads the next ^SAMPLE block into its column; returns false once no block is left.
     */
    private boolean parseSamples() throws IOException {

        //  !Sample_pubmed_id	"23116022"	"23116022"	"23116022"	"23116022"	"23116022"	"23116022"	"23116022"	"23116022"
        //	!Sample_summary	"Broad's CCLE program"	"Broad's CCLE program"	"Broad's CCLE program"	"Broad's CCLE program"	"Broad's CCLE program"	"Broad's CCLE program"	"Broad's CCLE program"	"Broad's CCLE program"
        //	!Sample_overall_design	"Cancer cell lines were cultured in the mediums at the temperatures suggested by the CCLE. No special culture conditions or supplements were used."	"Cancer cell lines were cultured in the mediums at the temperatures suggested by the CCLE. No special culture conditions or supplements were used."	"Cancer cell lines were cultured in the mediums at the temperatures suggested by the CCLE. No special culture conditions or supplements were used."	"Cancer cell lines were cultured in the mediums at the temperatures suggested by the CCLE. No special culture conditions or supplements were used."	"Cancer cell lines were cultured in the mediums at the temperatures suggested by the CCLE. No special culture conditions or supplements were used."	"Cancer cell lines were cultured in the mediums at the temperatures suggested by the CCLE. No special culture conditions or supplements were used."	"Cancer cell lines were cultured in the mediums at the temperatures suggested by the CCLE. No special culture conditions or supplements were used."	"Cancer cell lines were cultured in the mediums at the temperatures suggested by the CCLE. No special culture conditions or supplements were used."
        //	!Sample_repeats	"24"	"24"	"24"	"24"	"24"	"24"	"24"	"24"
        //	!Sample_repeats_sample_id	"16619"	"16619"	"16619"	"16619"	"16619"	"16619"	"16619"	"16619"

        String line;
        boolean sampleFound = false;
        while((line = br.readLine()) != null) {
            if (line.startsWith("^SAMPLE")) {
                sampleFound = true;
                break;
            }
        }

        if(!sampleFound) return false;

        if(line == null) throw new NullPointerException("Sample id not found.");

        String sampleId = line.substring(line.indexOf('=')+1).trim();

        // The id must be one of the "!Series_sample_id" values, otherwise unboxing the null lookup
        // throws NullPointerException.
        int sampleColumnIndex = sampleIdToIndex.get(sampleId);


        MetadataModel columnMetadata = dataset.getColumnMetadata();

        while(!(line=br.readLine()).startsWith("!sample_table_begin")) {

            if(line.startsWith("!Sample_description")) {
                // The text after '=' is not trimmed, so it keeps the leading space.
                String text = line.substring(line.indexOf('=')+1);
                String category = "description";
                Vector vector = columnMetadata.get(category);
                if(vector == null) {
                    vector = MetadataUtil.addColumnVector(columnMetadata, category, String.class);
                }
                // A later line of the same kind overwrites the value for this sample.
                vector.setValue(sampleColumnIndex, text);
            }
            else if(line.startsWith("!Sample_title")) {
                String text = line.substring(line.indexOf('=')+1);
                String category = "title";
                Vector vector = columnMetadata.get(category);
                if(vector == null) {
                    vector = MetadataUtil.addColumnVector(columnMetadata, category, String.class);
                }
                vector.setValue(sampleColumnIndex, text);
            }
            else if(line.startsWith("!Sample_characteristics")) {
                String text = line.substring(line.indexOf('=')+1);
                int cIndex = text.indexOf(':');
                if(cIndex != -1) {
                    // "tissue: liver" gives category "tissue" and value "liver"; the vector is
                    // created by the first sample that has the category and shared by the rest.
                    String category = text.substring(0, cIndex).trim();
                    Vector vector = columnMetadata.get(category);
                    if(vector == null) {
                        vector = MetadataUtil.addColumnVector(columnMetadata, category, String.class);
                    }
                    String value = text.substring(cIndex + 1).trim();
                    vector.setValue(sampleColumnIndex, value);
                }
            }
        }

        String sampleTableHeader = br.readLine();
        String[] header = IOUtil.split(sampleTableHeader);

        String[] tokens = new String[header.length];

        int rows = dataset.getRowCount();
        // Reads at most one line per dataset row and stops early at the end marker; column 1 holds
        // the value.
        for(int i = 0; i < rows; i++) {
            line = br.readLine();
            IOUtil.split(line, tokens, '\t');

            String rowId = tokens[0];

            Integer rowIndex = rowIdToIndex.get(rowId);
            // The marker is tested before the null lookup, so a table shorter than the platform
            // does not throw.
            if(rowId.equals("!sample_table_end")) {
                break;
            }
            else if(rowIndex == null) {
                throw new IOException("Identifier " + rowId + " not found.");
            }

            dataset.setValue(rowIndex, sampleColumnIndex, ParserHelper.parseFloatNaN(tokens[1]));

        }

        return true;
    }

//!platform_table_begin
//ID_REF	IDENTIFIER	GENOME_BUILD_VERSION	CHR	CHR_END	CHR_START	CYTO_LOCATION	DMR_AMPLICON_ID	DMR_OLIGO_ID	DMR_REGION_ID	NAME	PROBE_ENTRY	SNP	STRAND_ENTRY	Gene_Symbol	MI_Start	MI_Stop
//A_09_P003330	A_09_P003330	hg19	9	36854925	36854925	p12			G03305Mh	NM_053279.3_27096	CCAAAAGGGGATTGTTTCCCCCAGCGCGGTCCCTGCGCCTGCATACTC[C/T]CGCGGCGACTCTCGGCCTGAGGCGGATCTGAGCAGGGTCGCTCGGCC	0	-	TESC			
//A_09_P006954	A_09_P006954	hg19	11	2827451	2827451	p15.5	D02975Mh		All_Ant_1803	NM_002424.3_27881	CCTCCACGCGGCCGCAGCCCCCG[C/G]TCCGCGCCGATCCCAGCTCTGTGCGCTCGCACCTCCCCACCAGCAGCCCGGCTCGCATCCCCGCCATGCGCC	0	+	MLXIPL			
//A_09_P010157	A_09_P010157	hg19	1	228855142	228855142	q44			All_Ant_A332	NM_003902.3_27573	CAGGGCAGCATGGCTCCTGCGGTAATACCTGGGCCTCCCCTCTGTCGGG[A/G]GAGGAGCAGCTGGTTTGCGTTCATGGCTGGTGACACGGGCATCGGGCC	0	-	KIF17			
//A_09_P014202	A_09_P014202	hg19	17	18477582	18477582	p11.2			G04802Mh	NM_207354.2_28132	ACGCAATGAAAACATTTGAGTCTGCTAACATTTACCACTGAGTTCTGAG[C/T]TGGGGTTTTCATGCTCTTTATTGGGCACTTTCTTCTTCTTCTTTTC	0	-	RASD2	18537314	18545256
//!platform_table_end
//!sample_table_begin
//ID_REF	VALUE
//A_09_P003330	1.1846
//A_09_P006954	0.0022
//A_09_P010157	1.2843
//A_09_P014202	0.0448
//!sample_table_end


    private String trim(String s) {
        // Same as String.trim: strips characters at or below ' ' from both ends and returns s
        // itself when nothing was removed.
        int len = s.length();
        int st = 0;

        while ((st < len) && (s.charAt(st) <= ' ')) {
            st++;
        }
        while ((st < len) && (s.charAt(len - 1) <= ' ')) {
            len--;
        }
        return ((st > 0) || (len < s.length())) ? s.substring(st, len) : s;
    }
}
