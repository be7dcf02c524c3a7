package beldetia.jchem.db;

import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntArray;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.util.ConcurrentIteratorAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FileToSQLHandler is a class reading the contents of a molecule
 * file and storing it in an SQL database according to the predefined data
 * structure.
 */
public class FileToSQLHandler {
    private static Log log = LogFactory.getLog(FileToSQLHandler.class);

    /**
     * The connection is taken once here, but importFile asks conh for the connection again each
     * time.
     */
    ConnectionHandler conh;
    Connection con;

    String tableName;
    
    String lineSeparator;
    boolean autoIncImport;
    
    /**
     * The import and every statistics getter below go through this single updater. The counts and
     * ID lists come from it and not from this class.
     */
    private final ParallelStructTableUpdater pstu = new ParallelStructTableUpdater();
    
    // format used for CD_SMILES
    public static final String CD_SMILES_FORMAT = "cxsmiles";

    private PrintStream infoStream = null;


    //*************************************************
    // Constructors
    //*************************************************

    /** Creates new FileToSQLHandler. */
    public FileToSQLHandler(ConnectionHandler conh, String tableName) {
        this.conh = conh; con = conh.getConnection();
        this.tableName = tableName;
    }
    
    
    /**
     * Use this method to set a PrintStream where error and other messages are
     * printed during file import
     */
    public void setInfoStream(PrintStream st) {
        infoStream=st;
    }

    private ImportFileHandler createImportFileHandler(
    	InputStream is, 
    	TableInfo tableInfo, 
    	String fileName
    )
    	throws IOException
    {
        // Only fields that are connected and not chemical-term based give their other name, such
        // as "[Molecule name]", to the file handler. All other fields are left out of the list.
        Vector<String> legalFieldNames = new Vector<String>(10);

        // Filling the vector with connected fields
        Enumeration<FieldInfo> e = tableInfo.elements();
        while (e.hasMoreElements()) {
            FieldInfo fieldInfo = e.nextElement();
            if (fieldInfo.isConnected() && !fieldInfo.isChemTermBased()) {
                legalFieldNames.addElement(fieldInfo.getOtherName());
            }
        }
        
		return new ImportFileHandler(is, legalFieldNames, fileName);
    }
    
    
    //*************************************************
    // Import
    //*************************************************

    /**
     * Imports molecule records from a file into the table.
     *
     * @param is                the InputStream of the file.
     * @param pw                the object using which the progress is reported.
     * @param dbOptions         a DatabaseOptions containing preferences for database connection
     * @param tableInfo         the table in the database.
     * @param format      	    the format of the file.
     * @param fileInfo          some properties of the imported file
     * @param isHaltAtError     To stop at error or not.
     * @param duplicateFilteringOption   the duplicate filtering option.
     * @param setChiralFlag     whether to set the chiral flag.
     * @param allowEmptyStructures      Import empty structures, if found.
     * @param printDuplicates   Print duplicate IDs or structures to os.
     * @param printNonDuplicates      Print non-duplicate IDs or structures to os.
     * @param os                Where to write out duplicates.
     * @param doNotImport       Just check, do not actually insert anything.
     * @param storeDuplicates   If true, then duplicate molecules will stored
     *                          in the table of duplicates.
     * @param storeImported     If true, then imported molecules will stored
     *                          in the table of imported molecules.
     * @param nameField         the field containing the molecule name.
     *
     * @return number of imported molecules
     */
    public int importFile(
		InputStream is, 
		ProgressWriter pw,
		DatabaseOptions dbOptions,  
		TableInfo tableInfo, 
		int format,
	    FileInfo fileInfo,
	    boolean isHaltAtError,
	    int duplicateFilteringOption,
	    boolean setChiralFlag,
	    boolean allowEmptyStructures,
	    boolean printDuplicates,
	    boolean printNonDuplicates,
	    PrintStream os,
	    boolean doNotImport,
	    boolean storeDuplicates,
	    boolean storeImported,
	    String nameField
	)
        throws SQLException, IOException, PropertyNotSetException, ExecutionException
	{
		ImportFileHandler ifh = createImportFileHandler(is, tableInfo, fileInfo.getFileName());
		FileMolSource molSource = new FileMolSource(ifh);
		
		pstu.setInfoStream(infoStream);
		int commitInterval=getCommitInterval();
		
		// The auto-commit mode is switched only if it was on and the commit interval is above 1.
		// With an interval of 0 or 1, the connection's mode is never touched.
		final boolean flipAutoCommit=conh.getConnection().getAutoCommit() && commitInterval>1;
		if(flipAutoCommit) conh.getConnection().setAutoCommit(false);
		try{
			pstu.setCommitInterval(commitInterval);
			pstu.importFile(
					conh, tableName, molSource, pw, tableInfo, isHaltAtError, duplicateFilteringOption,
					setChiralFlag, allowEmptyStructures, printDuplicates, printNonDuplicates, os,
					fileInfo,
					doNotImport, storeDuplicates, storeImported, nameField, -1
				);
			
		}finally{
			// This runs even when the import throws. Rows inserted before the failure are
			// committed, and auto-commit is restored to true.
			if(flipAutoCommit){
				conh.getConnection().commit();
				conh.getConnection().setAutoCommit(true);
			}
		}
		// The count is read after the final commit.
		return pstu.getImported();
    }
    
    private int getCommitInterval() throws SQLException{
        DatabaseProperties dbProps = new DatabaseProperties(
        	conh, false
        );
    	// The false argument selects the structure-table properties and not those of an index
    	// table.
    	return DatabaseOptions.getCommitInterval( dbProps  );
    }
    
    
    public void stop(){
    	pstu.cancel();
    }



    public ArrayList<Integer> getDuplicateIDs(){
    	return pstu.getDuplicateIDs();
    }

    public IntArray getImportedIDs() {
        return pstu.getImportedIDs();
    }

    public int getDuplicates(){
    	return pstu.getDuplicates();
    }
    public int getEmpty(){
    	return pstu.getEmpty();
    }
    public int getProcessed(){
    	return pstu.getProcessed();
    }
    public int getImported(){
    	return pstu.getImported();
    }
    
    
    private class FileMolSource
		extends ConcurrentIteratorAdapter
		implements InputProducer
    {
		private final ImportFileHandler ifh;
	    
		public FileMolSource(ImportFileHandler ifh) {
			this.ifh = ifh;
		}
	
		
		/**
		 * A null record marks the end of the input, and POISON ends the iteration. An exception
		 * while reading is logged and rethrown as an ExecutionException.
		 */
		protected Object removeNext() throws InterruptedException,	ExecutionException {
			try{
				final Object next = ifh.getRecord();
				if(next!=null){
					return next;
				}
			}catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("error", e);
				}
				throw new ExecutionException(e);
			}
			return POISON;
		}
		
    }
}
