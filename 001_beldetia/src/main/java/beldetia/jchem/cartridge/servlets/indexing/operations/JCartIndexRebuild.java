/*
 * Rebuilds an existing cartridge index in place, driven by an IndexRebuildInfo. Unless
 * recalculation is skipped, it first empties the index-related tables through
 * JCartIndexTruncate.truncateAll. It then updates the jchem properties, the table storage, the
 * index-table and log-table columns and the MSCR descriptor, rebuilds the index rows with the
 * cdhash index dropped around the build, and regenerates descriptor data. All database work goes
 * through the inherited ch, metaData and dbSession. The sequence is kept because recreateSequence
 * does nothing here, and the work ends with a validity timestamp reset and a commit.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.ColumnDescriptor;
import beldetia.jchem.cartridge.IndexTableStruct;
import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.rmi.impl.MiscellaniousImpl;
import beldetia.jchem.cartridge.servlets.indexing.LogTableStruct;
import beldetia.jchem.cartridge.servlets.indexing.TableStructChangeSupport;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.index.CreateMolDescInfo;
import beldetia.jchem.cartridge.tunnel.index.IndexRebuildInfo;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for rebuilding JCartIndex and related JChem
 * properties. Unless recalculation is skipped, this means truncating all
 * index related tables - except the mol table of course - and recreating
 * their content.<br>
 * <br>
 * The rebuild settings are collected in an IndexRebuildInfo instance.
 */
public class JCartIndexRebuild extends JCartIndexCreate {

    private static final Logger logger = Logger.getLogger(JCartIndexRebuild.class.getName());
    /**
     * The same object passed to super, kept with its rebuild-specific type so the skip flag,
     * standardizer config, tablespace and storage getters can be reached without a cast.
     */
    private IndexRebuildInfo iri;

    /**
     * Constructor taking an IndexRebuildInfo instance. Enables rebuilding index with new/altered
     * structure, changed tablespace, etc.
     * @param ii IndexRebuildInfo instance holding info about the index to be
     * rebuilt. This should have various rebuilding-specific attributes set.
     * @see IndexRebuildInfo
     */
    public JCartIndexRebuild(IndexRebuildInfo ii) throws IOException {
        super(ii);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("IndexRebuildInfo: " + ii.toString());
        }

        this.iri = ii;
    }

    /**
     * The body of this operation.
     * @see JCartIndexBase#executePayLoad()
     */
    @Override
    protected void executePayLoad() throws Exception {

		if (logger.isLoggable(Level.FINER))
			logger.finer("BEGIN");

        // When true, stored rows survive: no truncation, no standardizer update, no index build
        // and no descriptor regeneration happen; only the structure and property upgrades and the
        // timestamp reset run.
        boolean skipRecalc = iri.isSkipRecalculation();

        if (!skipRecalc) {
            //calling truncateAll does not reset the sequence
            JCartIndexTruncate.truncateAll(ch, getIndexDescriptor());

            // Only set when a new standardizer config was given:
            if (iri.getStdConfig() != null) {
                // Written after the truncation and before buildIndex runs further down, so the
                // stored config is already in place during the build.
                metaData.setJChemPropertyForIndex(ii.getJcpropTableName(), iri.getIndexTableQName(), false,
                        "standardizerConfig", iri.getStdConfig());
            }
        }

        setJChemPropertiesIdMaybe();

        // Runs before the column upgrades, so any added columns are created in the table's new
        // tablespace and storage.
        alterIdxTableMaybe(iri);

        addNewProperties(iri);
        // Unlike addNewProperties, which only fills gaps, this overwrites the version property on
        // every run.
        metaData.setJChemPropertyForIndex(iri.getJcpropTableName(), iri.getIndexTableQName(), false,
                "version", String.valueOf(VersionInfo.JCHEM_TABLE_VERSION));
        upgradeIndexTableStructure(ch);
        upgradeLogTableStructure(ch);
        addMscrTableMaybe(ch);

        if (!skipRecalc) {
            //remove index on cdhash, then rebuild the index
            Indexing.removeCdHashIndex(metaData, iri.getIndexTableQName());
            // The cdhash index was removed just above and is recreated only after this returns, in
            // the requested tablespace; if buildIndex throws, it is not recreated by this method.
            buildIndex(ch);
            Indexing.createCdHashIndex(metaData, iri.getIndexTableQName(), iri.getTableSpace());

            //regenerating molecule descriptors
            regenerateMdData(ch);
        }

        // set table validity timestamp
        DatabaseProperties dbProps = new DatabaseProperties(ch, true);
        // Reset again here, not only inside truncateAll, because skipped-recalculation runs never
        // call truncateAll, and the structure changes above happen after it.
        TableInfo.resetTableValidityTimestamp(dbProps, iri.getIndexTableQName());
        ch.getConnection().commit();

		if (logger.isLoggable(Level.FINER))
			logger.finer("END");
    }

    /**
     * Adds default MSCR molecule descriptor if not found (only for table
     * type 3).
     */
    private void addMscrTableMaybe(ConnectionHandler ch) throws Exception {
        // The table type is held as a string; a non-numeric value makes parseInt throw
        // NumberFormatException.
        if (Integer.parseInt(ii.getTableType()) != 3) {
            return;
        }

        // Look up the existing molecule descriptors
        MdMetaData mdMeta[] = new MiscellaniousImpl().getMdMetaData(ii, false);
        for (MdMetaData m : mdMeta) {
            // Case-sensitive match, so a descriptor stored as "mscr" would not count and a second
            // one would be added.
            if (m.name.equals("MSCR")) {
                return;
            }
        }

        MdDescManager.addDefaultMd(new CreateMolDescInfo(JCartIndexDescriptor.get(dbSession, ii),
                ii.getSessionInfo(), ii.getUserAssignedId(), ii.getThreadCount(), 1, "MSCR"));
    }

    /**
     * If jchem property table does not have propertytable.identifier, it will
     * be added here.
     */
    private void setJChemPropertiesIdMaybe() throws SQLException {

		DatabaseProperties dbProps = new DatabaseProperties(ch, true);
		String id = dbProps.getProperty("propertytable.identifier");

		// Only written when absent, so an existing identifier is never replaced.
		if (id == null)
			DatabaseOptions.setPropertyTableIdentifier(dbProps);
	}
    /**
     * Rebuilds molecule descriptor data.
     */
    private void regenerateMdData(ConnectionHandler conh) throws Exception {
		if (logger.isLoggable(Level.FINER))
			logger.finer("BEGIN");


        MiscellaniousImpl mi = new MiscellaniousImpl();
		MdMetaData[] mdMetaDataArray = mi.getMdMetaData(ii, false);

		// With no descriptors the method returns here, before the END log line.
		if (mdMetaDataArray.length == 0) {
            return;
        }

        // Names keep the order returned by getMdMetaData and are passed as a batch to
        // generateStoreMdData.
        String[] mdNames = new String[mdMetaDataArray.length];
		for (int i=0; i<mdMetaDataArray.length; i++) {
			MdMetaData mdmd = mdMetaDataArray[i];
			mdNames[i] = mdmd.name;
		}

        MdDescManager.generateStoreMdData(conh, iri, mdNames);

		if (logger.isLoggable(Level.FINER))
			logger.finer("END");
	}

    /**
     * Adds jchem table properties that are missing, with their default
     * values.
     */
	private void addNewProperties(IndexRebuildInfo ii) throws Exception {
		if (logger.isLoggable(Level.FINER))
			logger.finer("BEGIN");

		// Name and default pairs. The two version defaults are the table version as text; for
		// example, a table version of 5 gives "5".
		String[][] newProps = new String[][] {
				{"JChemVersion", VersionInfo.JCHEM_VERSION},
                {"ctVersion", ""+VersionInfo.JCHEM_TABLE_VERSION},
                {"mdVersion", "" + VersionInfo.JCHEM_TABLE_VERSION},
				{"duplicateFiltering", "false"},
				{"tautomerDuplicateFiltering", "false"},
				{"exclusiveDuplicateFiltering", "false"},
        };

		for (int i = 0; i < newProps.length; i++) {
			String pn = newProps[i][0];
			String pv = metaData.getJChemPropertyForIndex(ii.getJcpropTableName(), ii
					.getIndexTableQName(), false, pn);
			// Only a null lookup counts as missing, so a stored empty value is left as it is.
			if (pv == null) {
				pv = newProps[i][1];
				metaData.setJChemPropertyForIndex(ii.getJcpropTableName(), ii
						.getIndexTableQName(), false, pn, pv);
			}
		}

		if (logger.isLoggable(Level.FINER))
			logger.finer("END");
	}

	/**
     * Moves the index table to the given tablespace and/or changes its
     * storage, then rebuilds the related indexes.
     */
    private void alterIdxTableMaybe(IndexRebuildInfo indexRebuildInfo) throws Exception {

    	if (logger.isLoggable(Level.FINER)) {
    		logger.finer("BEGIN");
    	}

    	// Clauses are appended one by one. For example, tablespace USERS with no storage gives
    	// "alter table S.T MOVE TABLESPACE USERS". With both null, nothing is executed.
    	String stmt = "alter table " + indexRebuildInfo.getIndexTableQName();
    	boolean doAlterTable = false;
    	if (indexRebuildInfo.getTableSpace() != null) {
    		stmt = stmt + " MOVE TABLESPACE " + indexRebuildInfo.getTableSpace();
    		doAlterTable = true;
    	}
    	if (indexRebuildInfo.getStorage() != null) {
    		stmt = stmt + " STORAGE (" + indexRebuildInfo.getStorage() + ")";
    		doAlterTable = true;
    	}

    	if (doAlterTable) {
    		PreparedStatement ps = dbSession.prepareStatementNoCache(stmt);
    		try {
    			ps.execute();
    		} finally {
    			ps.close();
    		}

    		// After the ALTER TABLE, every index listed in user_indexes for this table is rebuilt
    		// one at a time with ALTER INDEX ... REBUILD.
    		ResultSet rset = null;
    		stmt = "SELECT index_name FROM user_indexes WHERE table_owner = ? AND table_name = ?";
    		ps = dbSession.prepareStatement(stmt);
    		try {
    			// Uppercased because the data dictionary stores unquoted names in upper case;
    			// mixed-case input would otherwise match no rows.
    			ps.setString(1, indexRebuildInfo.getIndexSchemaName().toUpperCase());
    			ps.setString(2, getIndexDescriptor().getIdxTableName().toUpperCase());
    			rset = ps.executeQuery();
    			while (rset.next()) {
    				String stmt1 = "ALTER INDEX " + rset.getString(1) + " REBUILD";
    				PreparedStatement ps1 = dbSession.prepareStatementNoCache(stmt1);
    				try {
    					ps1.execute();
    				} finally {
    					ps1.close();
    				}
    			}
    		} finally {
    			dbSession.close(rset, ps);
    		}
    	}

    	if (logger.isLoggable(Level.FINER)) {
    		logger.finer("END");
    	}
	}

    /**
     * Adds missing columns to the index table according to its table type.
     */
    private void upgradeIndexTableStructure(ConnectionHandler ch) throws Exception {

		if (logger.isLoggable(Level.FINER))
			logger.finer("BEGIN");

		JCartIndexDescriptor idesc = getIndexDescriptor();
        String owner = idesc.getIndexSchemaName();
        String tableName = idesc.getIdxTableName();
        Connection conn = idesc.getDbSession().getConnection();

        // The live columns are compared with the expected columns for the table type, and only the
        // resulting DDL statements are run, so an already-current table gets none.
        List<ColumnDescriptor> actualColList = TableStructChangeSupport.getActualColDefList(conn, owner, tableName);
        ColumnDescriptor[] newColDefs = IndexTableStruct.getMiscColumnDefs(idesc.getTableType());
        List<String> restructuringSqls = TableStructChangeSupport.getRestructuringSqls(idesc.getIdxTableQName(), actualColList, newColDefs);

        for (String sql : restructuringSqls) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Executing \"" + sql + "\"");
            }
            metaData.execDDLStatement(sql);
        }

        if (logger.isLoggable(Level.FINER))
            logger.finer("END");
    }

    private void upgradeLogTableStructure(ConnectionHandler ch) throws Exception {

        //deleting rows
        JCartIndexDescriptor idesc = getIndexDescriptor();
        // The log is emptied before its columns change, so the restructuring runs on an empty
        // table and any pending log rows are dropped.
        Statement stmt = ch.getConnection().createStatement();
        try {
            stmt.execute("truncate table " + idesc.getUpdateLogTableName());
        }
        finally {
            stmt.close();
        }

        //upgrade table structure
        String owner = idesc.getIndexSchemaName();
        String tableQName = idesc.getUpdateLogTableName();
        Connection conn = idesc.getDbSession().getConnection();

        // The log table name is owner-qualified, so the prefix is cut off. For example, owner CHEM
        // and CHEM.IDX_UL give IDX_UL. This relies on the name starting with the owner and one
        // separator character.
        List<ColumnDescriptor> actualColList = TableStructChangeSupport.getActualColDefList(conn, owner, tableQName.substring(owner.length() + 1));
        List<String> restructuringSqls = TableStructChangeSupport.getRestructuringSqls(tableQName, actualColList, LogTableStruct.columns);

        for (String sql : restructuringSqls) {
            // Each statement is also printed to standard error, whatever the logger level.
            System.err.println(sql);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Executing \"" + sql + "\"");
            }
            metaData.execDDLStatement(sql);
        }
        
        if (logger.isLoggable(Level.FINER))
			logger.finer("END");
    }

    @Override
    protected void recreateSequence() {
        //the sequence is not recreated on rebuild
    }

    @Override
    public int getSofar() {
        // Progress is reported as the inherited cd id counter, which counts rows handled so far.
        return getCdIdCounter();
    }

    @Override
    public String getOpName() {
        return "Rebuilding index " + ii.getIndexName();
    }
}
