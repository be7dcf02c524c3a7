/*
 * Regenerates chemical-term columns in parallel. run loads the target IDs, the per-column
 * expressions and SQL types, and prepares one shared read statement and one shared write
 * statement. It then starts worker threads that take IDs from a shared cursor, standardize or
 * aromatize each molecule, evaluate every expression and write the row. The calling thread polls
 * progress every 100 ms until all workers stop. regenMode 1 inserts results into a temporary table
 * and marks rows as precalculated, mode 2 processes only rows with cd_pre_calculated = 0, and any
 * other value updates rows in place.
 */
package beldetia.jchem.db;

import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.VersionInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntArray;
import beldetia.util.MolHandler;
import beldetia.util.cache.ChemJepCacheMolContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Evaluates the chemical terms expressions configured for columns of a
 * structure table on the stored molecules and writes back the results.
 */
public class CTColumnRegenerator implements TableTypeConstants {

	/**
	 * Replaced in run by the schema-qualified name, which all later SQL and property calls use.
	 */
	private String tableName = null;

	private String origStructTableName; // Only set when constructed for an index table
	private String structColName;       // Only set when constructed for an index table

	/**
	 * True only through the index-table constructor; the reader statement then joins the original
	 * structure table on ROWID = rid.
	 */
	private boolean indexTable;

	/**
	 * Read in run: type 3 sends Markush molecules to aromatization instead of standardization, and
	 * type 4 switches every standardizer to its query group.
	 */
	private int tableType = 0;

	private String[] ctColumns = null;
	private String[] expressions = null;

	/**
	 * java.sql.Types codes in ctColumns order, needed to bind SQL NULL for failed evaluations.
	 */
	private int[] fieldTypes = null;
	private int colCount = 0;

	private ProgressWriter pw = null;

	private ConnectionHandler ch = null;
	private Connection con = null;

	private static final int DEFAULT_THREADS = 2;
	/**
	 * Overwritten in the constructor by the processor count, then by the argument if it is
	 * positive.
	 */
	private int threadCount = DEFAULT_THREADS;

	private PreparedStatement readerStmt = null;
	private PreparedStatement updaterStmt = null;

	/**
	 * Written under pw's monitor by the workers and read without a lock by the polling thread;
	 * volatile makes the latest count visible there.
	 */
	private volatile int counter = 0;
	private IntArray idList = null;
	/**
	 * Advanced only inside the synchronized getNextID, so no two threads receive the same ID.
	 */
	private int pos; // index of the next record in idList to calculate
	/**
	 * Defaults to 0, which means an in-place update of all rows; set only by the six-argument
	 * constructor.
	 */
	private int regenMode = 0;

	/**
	 * Set by any thread on a per-molecule or fatal failure and cleared at the start of run, so it
	 * reports on the last run only.
	 */
	public boolean wasError = false;

	/**
	 * Worker thread that owns one standardizer; error keeps a fatal failure, and isRunning turns
	 * false once the thread exits so the poller can see it.
	 */
	private class RegenThread extends Thread {
		public Throwable error = null;
		public volatile boolean canRun = true;
		public volatile boolean isRunning = false;

		public Standardizer standardizer = null;

		public void run() {
			try {
				MolContext molContext = new MolContext();
				MolData md = null;
				// On Microsoft SQL Server the ID column of the temporary table is an IDENTITY column,
				// so explicit inserts into it have to be enabled first in pre-regeneration mode.
				if (regenMode == 1 && new DatabaseProperties(ch).dbmsType == 2) {
					Statement stmt = ch.getConnection().createStatement();
					try {
						String sql = "SET IDENTITY_INSERT "+PreRegeneration.getTempTableName(tableName)+" ON";
						stmt.execute(sql);
					} finally {
						stmt.close();
					}
				}
				// Stops when canRun is cleared or getNextMolData returns null, that is, when the
				// run is canceled or the IDs are used up.
				while (canRun
						&& (md = getNextMolData()) != null) {
					try {

						Object[] values = new Object[colCount];
						Molecule mol = new MolHandler(md.molString)
								.getMolecule();

						boolean isMarkush =
							tableType == 3 &&
							Supergraph.isMarkushMolecule(mol);

						if (isMarkush) {
							MarkushAromata ma = new MarkushAromata();
							ma.aromatize(mol);
						} else {
							standardizer.standardize(mol);
						}


						molContext.setMolecule(mol);
						// A failing expression leaves its slot null, which updateRow binds as SQL
						// NULL, while the other columns of the row are still written.
						for (int x = 0; x < colCount; x++) {
							try {
								String expression = expressions[x];
								ChemJEP chemJep = ChemJepCacheMolContext
										.getCreateChemJep(expression);
								values[x] = UpdateHandler
										.checkChemTermColValue(chemJep.evaluate(molContext));
								ChemJepCacheMolContext.recycleChemJep(
										expression, chemJep);
							} catch (Throwable e) {
								String msg = "Error at molecule with cd_id: "
										+ md.id;
								pw.log(0, msg, e);
								wasError = true;
							}
						}

						updateRow(md.id, values);
					} catch (Throwable e) {
						String msg = "Error at molecule with cd_id: " + md.id;
						pw.log(0, msg, e);
						wasError = true;
					}

					// ++ on a volatile field is not atomic, so the increment is done under pw's
					// monitor.
					synchronized (pw) {
						counter++;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				error = e;
				wasError = true;
			} finally {
				// Cleared in finally so the poller sees the thread as stopped even after an
				// unexpected throwable.
				canRun = false;
				isRunning = false;
			}
		}

	}

	/**
	 * One row to process: its cd_id and the raw stored structure bytes.
	 */
	private class MolData {
		public int id = 0;
		public byte[] molString = null;
	}

	/**
	 * Synchronized because all threads share updaterStmt. Values bind to parameters 1..colCount
	 * and the ID to colCount+1, which fits both the UPDATE and the INSERT form, since each puts
	 * cd_id last; with two columns, the values go to parameters 1 and 2 and the ID to 3.
	 */
	private synchronized void updateRow(int id, Object[] values)
			throws SQLException {
		for (int x = 0; x < colCount; x++) {
			Object value = values[x];
			if (value == null) {
				updaterStmt.setNull(x + 1, fieldTypes[x]);
			} else {
				updaterStmt.setObject(x + 1, value);
			}
		}

		updaterStmt.setInt(colCount + 1, id);
		updaterStmt.execute();
		if (regenMode == 1) {
			// In mode 1 the source row is flagged so a later mode 2 run skips it.
			UpdateHandler.setPreCalculated(ch, tableName, id, true);
		}
	}

	/**
	 * Synchronized because readerStmt is shared. IDs whose query returns no row or null bytes are
	 * skipped, and null is returned once the run is canceled or the IDs run out.
	 */
	private synchronized MolData getNextMolData() throws SQLException {
		MolData result = null;
		int id = -1;
		while (!pw.isCanceled() && (id = getNextID()) != -1) {
			byte[] molfile = null;
			readerStmt.setInt(1, id);
			ResultSet rs = readerStmt.executeQuery();
			try {
				if (rs.next()) {
					molfile = DatabaseTools.readBytes(rs, 1);
				}
			} finally {
				rs.close();
			}
			// There may be no structure, e.g. if the RID of an
			// index table row is not valid anymore.
			if (molfile != null) {
				result = new MolData();
				result.molString = molfile;
				result.id = id;
				return result;
			}
		}
		return result;
	}

	private synchronized int getNextID() {
		// Returns -1 when the list is exhausted, which ends the loop in getNextMolData.
		if (pos >= idList.size()) {
			return -1;
		}
		return idList.get(pos++);
	}

	public CTColumnRegenerator(ConnectionHandler ch, String tableName,
			String[] ctColumns, ProgressWriter pw, int threadCount, int regenerationMode) throws SQLException, RecalculationException {
		this( ch, tableName, ctColumns, pw, threadCount);
		// Set after the delegated constructor, so the upgrade check and field setup run the same
		// way for every mode.
		regenMode = regenerationMode;
	}


	public CTColumnRegenerator(ConnectionHandler ch, String tableName,
			String[] ctColumns, ProgressWriter pw, int threadCount,
			String origStructTableName, String structColName)
	throws SQLException, RecalculationException {
		this(ch, tableName, ctColumns, pw, threadCount);
		this.origStructTableName = origStructTableName;
		this.structColName = structColName;
		// The original table and column names are concatenated into the reader SQL in
		// createStatements.
		this.indexTable = true;
	}

	public CTColumnRegenerator(ConnectionHandler ch, String tableName,
			String[] ctColumns, ProgressWriter pw, int threadCount)
	throws SQLException, RecalculationException {
		try {
			// If availableProcessors is missing at run time, DEFAULT_THREADS stays in effect.
			this.threadCount = Runtime.getRuntime().availableProcessors();
		} catch (NoSuchMethodError e) {

		}

		// Rejects a table that needs an upgrade before any field is set.
		if (new Updater(ch).isUpdateNeededForTable(tableName)) {
			throw new RecalculationException("Table '" + tableName + "' "
					+ "needs an important structural change in the database. "
					+ "Use 'jcman u' in command line, or JCman GUI to upgrade your JChem.");
		}
		this.tableName = tableName;
		this.ctColumns = ctColumns;
		this.pw = pw;
		// A value of zero or less keeps the processor count.
		if (threadCount > 0) {
			this.threadCount = threadCount;
		}
		this.ch = ch;
		this.con = ch.getConnection();
	}

	/**
	 * Must run after a constructor; run opens both statements and always closes them once the
	 * threads have been started.
	 */
	public void run() throws SQLException, PropertyNotSetException {
		DatabaseProperties dbProps = new DatabaseProperties(ch, indexTable);

		if (regenMode == 1) {
			PreRegeneration pr = new PreRegeneration(ch);

			// Any old temporary table is dropped first, with errors ignored so that a missing
			// table does not stop the run.
			try {pr.removeTempTable(tableName);} catch (Exception e) {}
			pr. createTempTable(tableName, 1);

			// Clears the precalculated flags so that each row is flagged again as it is written.
			UpdateHandler.resetPreCalculatedValues(ch, tableName);

			}

		wasError = false;

		Connection con = ch.getConnection();
		// Qualify the table name with the schema name, so that the
		// following statements do not depend on the current schema.
		tableName = TableInfo.getTableNameWithSchema(con, tableName);
		tableType = dbProps.getTableType(tableName);
		colCount = ctColumns.length;
		expressions = new String[colCount];
		for (int x = 0; x < colCount; x++) {
			expressions[x] = dbProps.getChemTermForColumn(tableName,
					ctColumns[x]);
			// A column without a configured expression aborts the run before any statement is
			// prepared.
			if (expressions[x] == null) {
				throw new IllegalArgumentException(
						"No chemical terms configured for " + ctColumns[x]);
			}
		}

		getCTFieldTypes();

		// A null writer is replaced so the workers can call pw unconditionally; a supplied one
		// gets the table's total row count as its maximum.
		if (pw != null) {
			int rowCount = DBUtil.getRowCount(con, tableName);
			pw.setMaximum(rowCount);
		} else {
			pw = new ProgressWriter("", 0L, 1L);
		}

		readIDValues();

		// One standardizer per thread; createRunRegenThreads reads standardizers[x] for every x
		// below threadCount, so the array needs at least threadCount entries.
		Standardizer[] standardizers = null;
		try {
			standardizers =
			TableInfo.getStandardizers(ch, tableName, indexTable, threadCount);
		} catch (StandardizerException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// For type 4 tables every standardizer uses its query group and skips the removeexplicith
		// task.
		if (tableType == 4) {
			for (int x = 0; x < standardizers.length; x++) {
				standardizers[x].setActiveGroup("query");
				try {
					standardizers[x].setInactiveTasks("removeexplicith");
				} catch (StandardizerException e) {
					throw new RuntimeException(e);
				}
			}
		}

		createStatements();

		// Becomes true only when all threads stopped without a fatal error, which gates the
		// property writes below.
		boolean completed = false;
		try
			{createRunRegenThreads(standardizers);
			completed = true;}
		finally {
			 // Runs even if regeneration throws, so both statements are closed; table
			 // properties are written only after a completed run.
			 try
			{ if (completed && regenMode == 2) {
				 dbProps.setTableProperty(tableName, "version",Integer.toString(RegenerationChecker.deduceTableVersion(tableName,dbProps)));
				 dbProps.setTableProperty(tableName,"JChemVersion",VersionInfo.JCHEM_VERSION);
				 TableInfo.resetTableValidityTimestamp(dbProps, tableName);
				}
			 else if (completed && regenMode == 1) dbProps.setTableProperty(tableName,"preregen.status","1");
		}

		finally
			{ try
				{if (readerStmt != null) readerStmt.close();}
				finally {
				if (updaterStmt != null) updaterStmt.close();
				}
		} }
	}

	/**
	 * Running the query with cd_id=0 is used only for its metadata; the column types come back in
	 * ctColumns order.
	 */
	private void getCTFieldTypes() throws SQLException {
		Statement stmt = con.createStatement();
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			for (int x = 0; x < colCount; x++) {
				if (x > 0) {
					sql.append(",");
				}
				sql.append(ctColumns[x]);
			}
			sql.append(" FROM ");
			sql.append(tableName);
			sql.append(" WHERE cd_id=0");
			ResultSet rs = stmt.executeQuery(sql.toString());
			try {
				ResultSetMetaData rmd = rs.getMetaData();
				fieldTypes = new int[colCount];
				for (int i = 0; i < colCount; i++) {
					fieldTypes[i] = rmd.getColumnType(i + 1);
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
	}

	private void createStatements() throws SQLException {
		// For an index table the structure is read from the original table by joining its ROWID to
		// this table's rid.
		if (indexTable) {
			String sql = "SELECT " + origStructTableName
					+ "." + structColName + " FROM "
					+ origStructTableName + ", " + tableName + " where "
					+ origStructTableName + ".ROWID = " + tableName
					+ ".rid AND " + tableName + ".cd_id = ?";
			readerStmt = con.prepareStatement(sql);
		} else {
			String fieldName = "cd_structure";
			String sql = "SELECT " + fieldName + " FROM "
					+ tableName + " where cd_id = ?";
			readerStmt = con.prepareStatement(sql);
		}

		try {
			String sql = "";
			// For columns a and b this builds "INSERT INTO <temp>(a,b,cd_id) VALUES (?,?,?)".
			if (regenMode == 1) {
				sql = "INSERT INTO "+PreRegeneration.getTempTableName(tableName)+"(";
				String values = "";
				for (String ctCol: ctColumns) {
					sql += ctCol +",";
					values += "?,";
				}
				sql += "cd_id) VALUES ("+values+"?)";
			} else {
				// For columns a and b this builds "UPDATE <table> SET a=?, b=? where cd_id = ?".
				sql ="UPDATE " + tableName + " SET ";
				for (int x = 0; x < colCount; x++) {
				if (x > 0) {
						sql += ", ";
					}
				sql += ctColumns[x] + "=?";
				}
			sql += " where cd_id = ?";
			}
			updaterStmt = con.prepareStatement(sql);

		} catch (Throwable e) {
			e.printStackTrace();
			try {
				readerStmt.close();
				readerStmt = null;
			} finally {
				if (updaterStmt != null) {
					updaterStmt.close();
					updaterStmt = null;
				}
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts one thread per standardizer and blocks the caller until all of them have stopped.
	 */
	private void createRunRegenThreads(Standardizer[] standardizers) {
		RegenThread[] regenThreads = new RegenThread[threadCount];
		for (int x = 0; x < threadCount; x++) {
			regenThreads[x] = new RegenThread();
			regenThreads[x].standardizer = standardizers[x];
		}

		for (int x = 0; x < threadCount; x++) {
			regenThreads[x].isRunning = true;
			regenThreads[x].start();
		}

		Throwable firstError = null;
		String notePrefix = "Molecule count: ";
		// A pass counts as finished only when no thread is running; errors are collected from
		// stopped threads, and the first one found is rethrown after all threads have stopped.
		while (true) {
			boolean finished = true;
			for (int x = 0; x < threadCount; x++) {
				if (regenThreads[x].isRunning) {
					finished = false;
					break;
				} else {
					if (regenThreads[x].error != null && firstError == null) {
						firstError = regenThreads[x].error;
					}
				}
			}
			if (finished) {
				if (firstError != null) {
					throw new RuntimeException(firstError);
				}
				// On a run that was not canceled, JChemVersion and ctVersion are recorded; a
				// SQLException here is only printed and does not fail the run.
				if (!pw.isCanceled()) {
					try {
						DatabaseProperties dbProp
						= new DatabaseProperties(ch, indexTable);
						dbProp.setTableProperty(tableName,
								"JChemVersion",
								VersionInfo.JCHEM_VERSION);
						dbProp.setTableProperty(tableName,
								"ctVersion",
								Integer.toString(RegenerationChecker.deduceTableVersion(
										tableName, dbProp, 1)));
						TableInfo.resetTableValidityTimestamp(dbProp, tableName);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				return;
			} else {
				try {
					// Progress and note both show the number of molecules processed so far,
					// refreshed every 100 ms.
					pw.setProgress(counter);
					pw.setNote(notePrefix + counter);
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}


	private void readIDValues() throws SQLException {
		String sql = "SELECT cd_id FROM " + tableName;

		if(regenMode == 2) {
			// Mode 2 processes only rows that are not yet precalculated.
			sql += " WHERE cd_pre_calculated = 0";
		}

		ResultSet rs = null;
		Statement stmt = con.createStatement();

		try{
		rs = stmt.executeQuery(sql);

		idList = new IntArray();
		while (rs.next()) {
			idList.add(rs.getInt(1));
		}
		rs.close();
		stmt.close();
		}
		finally{
         try{
         if (rs != null) rs.close();}
         finally{
		 stmt.close();}
		}
	}

}
