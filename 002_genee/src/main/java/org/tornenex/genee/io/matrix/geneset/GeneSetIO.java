package org.tornenex.genee.io.matrix.geneset;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;
import org.tornenex.genee.matrix.geneset.DefaultGeneSetMatrix;
import org.tornenex.genee.matrix.geneset.GeneSetMatrix;

public class GeneSetIO {
    /**
     * Keys must equal the extension returned by IOUtil.getExtension exactly. A file whose
     * extension is not listed here makes readGeneSetMatrix throw. One reader instance per format
     * is shared across all calls.
     */
    private static Map<String,GeneSetMatrixReader> formatNameToReader=new HashMap<>();
    static {
        formatNameToReader.put("grp", new GrpReader());
        formatNameToReader.put("gmx", new GmxReader());
        formatNameToReader.put("gmt", new GmtReader());
     }

    /**
     * Convert a GeneSetMatrix to a Dataset.
     *
     * @param   matrix          A GeneSetMatrix implementation.
     *
     * @return  A new Dataset that is backed by primitive arrays.
     */
    public static Dataset toDataset(GeneSetMatrix matrix){
        //compute the number of gene ids in the gene sets
        Set<String> uniqueIds=new HashSet<>();
        // Rows are the union of all member ids and columns are the gene sets. For example, A={x,y}
        // and B={y,z} give 3 rows and 2 columns, with y marked in both columns.
        for(GeneSet set : matrix.getGeneSets()){
            Set<String> members=set.getMembers();
            uniqueIds.addAll(members);
        }

        // The list takes the HashSet's iteration order, so row order follows hashing rather than
        // file order.
        List<String> uniqueIdsList=new ArrayList<>(uniqueIds);
        Dataset dataset=new RowMajorArray2DDataset(matrix.toString(), uniqueIds.size(), matrix.getNumGeneSets());

        //set the labels of the columns
        Vector columnIds=dataset.getColumnMetadata().add("id", String.class);
        for(int j=0, size=matrix.getNumGeneSets(); j<size; j++){
            columnIds.setValue(j, matrix.get(j).getName());
        }

        //set the labels of the rows
        Vector rowIds= MetadataUtil.addRowVector(dataset.getRowMetadata(), "id", String.class);
        for(int i=0, size=uniqueIdsList.size(); i<size; i++){
            rowIds.setValue(i, uniqueIdsList.get(i));
        }

        // Rows hold every member of every set, so each lookup below finds an index.
        Map<String,Integer> rowIdToIndex=VectorUtil.createValueToIndexMap(rowIds);

        //set the contents of the gene sets in the dataset
        for(int j=0, size=matrix.getNumGeneSets(); j<size; j++){
            Set<String> ids=matrix.get(j).getMembers();

            for(String id : ids){
                // Only membership cells are written here.
                dataset.setValue(rowIdToIndex.get(id), j, (float)1); //column j has gene set 'j'
            }
        }
        return dataset;
    }

    /**
     * Get the name of the GeneSet without any junk.
     *
     * @param   set     A GeneSet.
     *
     * @return  The name of the gene set without any junk.
     */
    public static String getNameNoJunk(GeneSet set){
        String setName=set.getName();
        // Keeps only the text after the last '#'. "a#b#c" becomes "c", a name without '#' is
        // returned unchanged, and "abc#" becomes "".
        if(setName.lastIndexOf('#')!=-1){
            setName=setName.substring(setName.lastIndexOf('#')+1);
        }
        return setName;
    }

    /**
     * Read the contents of a gene set file.
     *
     * @param   f   A file.
     *
     * @return  A GeneSetMatrix.
     *
     * @throws  java.io.IOException    If an I/O error occurs.
     */
    public static GeneSetMatrix readGeneSetMatrix(File f) throws IOException {
        return readGeneSetMatrix(IOUtil.getPath(f));
    }

    /**
     * Read the contents of a gene set file.
     *
     * @param   filename    The name of the file.
     *
     * @return  A GeneSetMatrix.
     *
     * @throws  java.io.IOException    If an I/O error occurs.
     */
    public static GeneSetMatrix readGeneSetMatrix(String filename) throws IOException {
        String extension=IOUtil.getExtension(filename);
        // The format is chosen from the file extension alone, not from the file contents.
        GeneSetMatrixReader reader=formatNameToReader.get(extension);

        if(reader==null){
            throw new IOException("Unable to determine file type of "+filename+".");
        }

        return reader.read(filename);
    }

    public static GeneSetMatrix readMSigDB(File file){
        return null;
    }

    /**
     * Save a GeneSetMatrix to a GMT file.
     *
     * @param   matrix  A GeneSetMatrix.
     * @param   pw      A PrintWriter.
     *
     * @throws java.io.IOException  If an I/O error occurs.
     */
    public static void saveGmt(GeneSetMatrix matrix, PrintWriter pw) throws IOException {
        // The caller owns pw; it is neither flushed nor closed here.
        new GmtWriter().save(matrix, pw);
    }

    /**
     * Save a GeneSetMatrix to a GMT file.
     *
     * @param   matrix      A GeneSetMatrix.
     * @param   filename    A filename.
     *
     * @throws java.io.IOException  If an I/O error occurs.
     */
    public static void saveGmt(GeneSetMatrix matrix, String filename) throws IOException {
        PrintWriter pw=null;

        try {
            pw=new PrintWriter(filename);
            new GmtWriter().save(matrix, pw);
        } finally {
            // Closing in finally releases the file even when save throws. PrintWriter reports
            // write errors only through checkError.
            if(pw!=null) pw.close();
        }
    }

    /**
     * Save a GeneSetMatrix to a GMX file.
     *
     * @param   matrix      A GeneSetMatrix.
     * @param   filename    A filename.
     *
     * @throws java.io.IOException  If an I/O error occurs.
     */
    public static void saveGmx(GeneSetMatrix matrix, String filename) throws IOException {
        PrintWriter pw=null;

        try {
            pw=new PrintWriter(filename);
            new GmxWriter().save(matrix, pw);
        } finally {
            if(pw!=null) pw.close();
        }
    }

    /**
     * Save a GeneSet to a GRP file.
     *
     * @param   set         A GeneSet.
     * @param   filename    A filename.
     *
     * @throws java.io.IOException  If an I/O error occurs.
     */
    public static void saveGrp(GeneSet set, String filename) throws IOException {
        PrintWriter pw=null;

        try{
            pw=new PrintWriter(filename);
            // GrpWriter accepts exactly one set, so the set is wrapped in a matrix with an empty
            // name.
            new GrpWriter().save(new DefaultGeneSetMatrix("", set), pw);
        } finally {
            if(pw!=null) pw.close();
        }
    }
}
