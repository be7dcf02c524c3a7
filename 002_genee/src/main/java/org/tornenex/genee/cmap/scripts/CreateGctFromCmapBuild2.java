/*
 * Builds one matrix from several result spreadsheets. Each data row of the first file becomes a
 * row, and each file becomes a column holding that row's value from field 5. Batch, name, dose,
 * cell and instance id are copied into row metadata from the first file only. A SMILE value is
 * looked up from the compound name through MolImporter. Later files are matched to rows by the
 * instance id in field 8, and main combines two fixed exports into a gctx project named cmap.
 */
package org.tornenex.genee.cmap.scripts;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.tornenex.genee.compound.MoleculeUtil;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

public class CreateGctFromCmapBuild2 {

    public static void main(String[] args) throws Exception {
        File[] files = {
                new File("/Users/someuser/Downloads/detailedResults60621.xls"),
                new File("/Users/someuser/Downloads/detailedResults60622.xls")
        };
        ProjectIO.writeProject(new DefaultProject(createDataset(files)), "gctx", "cmap", true);
    }

    public static Dataset createDataset(File[] files) throws IOException {

        String[][] data = ((Array2DContentHandler) new ExcelReader(files[0].getCanonicalPath(), new Array2DContentHandler()).getContentHandler()).getData();

        int rows = data.length - 1;
        // Row count is the first file's data rows with the header excluded; column count is the
        // number of files.
        RowMajorArray2DDataset dataset = new RowMajorArray2DDataset("", rows, files.length);

        Vector columnIds = dataset.getColumnMetadata().add("Id", String.class);
        for (int i = 0, size = columnIds.size(); i < size; ++i) {
            // Column ids are 1-based strings, so two files give 1 and 2.
            columnIds.setValue(i, "" + (i+1));
        }
        
        Vector instanceId = dataset.getRowMetadata().add("Instance Id", String.class);
        Vector batch = dataset.getRowMetadata().add("Batch", String.class);
        Vector cell = dataset.getRowMetadata().add("Cell", String.class);
        Vector name = dataset.getRowMetadata().add("Name", String.class);
        Vector dose = dataset.getRowMetadata().add("Dose", String.class);
        Vector smile = dataset.getRowMetadata().add("SMILE", String.class);

        Map<String, Integer> instanceIdToIndex = new HashMap<String, Integer>();
        for (int i = 1, length = data.length; i < length; ++i) {
            String[] row = data[i];
            batch.setValue(i-1, row[1]);
            name.setValue(i-1, row[2]);
            dose.setValue(i-1, row[3]);
            cell.setValue(i-1, row[4]);
            
            try {
                String cname = row[2];
                Molecule m = MolImporter.importMol(cname, "name");
                // An exception from either the name lookup or the SMILES conversion goes to the
                // catch below, and the row itself is still filled in.
                smile.setValue(i-1, MoleculeUtil.toSmile(m));
            }
            catch(Exception x)
            {
                // compound names that cannot be resolved are left without a SMILE
            }

            String instance = row[8];
            instanceId.setValue(i-1, instance);
            // If an instance id repeats in the first file, the last row wins, so later files write
            // only to that row.
            instanceIdToIndex.put(instance, i-1);
            float value = ParserHelper.parseFloat(row[5]);
            dataset.setValue(i-1, 0, value);
        }

        for (int fileIndex = 1, nfiles = files.length; fileIndex < nfiles; ++fileIndex) {
            data = ((Array2DContentHandler) new ExcelReader(files[fileIndex].getCanonicalPath(), new Array2DContentHandler()).getContentHandler()).getData();
            for (int i = 1, length = data.length; i < length; ++i) {
                String[] row = data[i];
                String instance = row[8];

                // An instance id that is absent from the first file gives null here, and unboxing
                // it throws NullPointerException.
                int rowIndex = instanceIdToIndex.get(instance);
                dataset.setValue(rowIndex, fileIndex, ParserHelper.parseFloat(row[5]));
            }
        }

        return dataset;
    }

}
