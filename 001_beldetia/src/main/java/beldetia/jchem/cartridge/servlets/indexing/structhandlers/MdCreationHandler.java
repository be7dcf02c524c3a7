/*
 * Writes molecular descriptor rows for each indexed structure through an MDDBWriter bound to a
 * connection obtained for the indexing job, as a StructHandler driven by IndexingWorker. The
 * constructor opens the connection and sets up the writer. index() then puts one row per call and
 * commits every commitInterval rows, counted on a shared counter. close() commits or rolls back,
 * closes the writer and then closes the connection.
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.descriptors.MDDBWriter;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.index.IndexingInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MdCreationHandler implements StructHandler {
	private static final Logger logger = Logger.getLogger(MdCreationHandler.class.getName());
	
	private ConnectionHandler ch;
	private MDDBWriter writer;
	protected AtomicInteger rowCounter;
	protected long commitInterval;

	public MdCreationHandler(IndexingInfo molDescInfo, String[] mdNames, AtomicInteger rowCounter) throws Exception {
		ch = RmiTunnelImpl.getConnectionHandler(molDescInfo);
		try {
			// The writer's flag is the negation of whether the index table is a JChem table.
			writer = new MDDBWriter(!JCartIndexDescriptor.get(new ClientSideSession(ch.getConnection()), molDescInfo).isJChemTable());
			writer.setStructureTable(molDescInfo.getIndexTableQName());
			writer.setMDNames(mdNames);
			writer.setUpdateMode(false);
			writer.setConnectionHandler(ch);
		} catch (Exception e) {
			// A constructor that throws leaves no object whose close() could release the
			// connection, so it is closed here.
			ch.close();
			throw e;
		}
		this.rowCounter = rowCounter;
		// Defaults to 1000 rows when unset; zero or a negative value turns off the periodic
		// commits in commitMayBe.
		commitInterval = JccConfig.getInstance().getLong("idx.commit.interval", 1000);
	}
	
	@Override
	public void close(boolean commit) throws Exception {
		if (ch == null) return;
		try {
			if (commit) {
				ch.getConnection().commit();
			} else {
				ch.getConnection().rollback();
			}
			writer.close();
		} catch (Throwable tbl) {
			if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, "error", tbl);
			// On the rollback path a failure is only logged, so it does not replace the error that
			// led to the rollback.
			if (commit) throw tbl;
		} finally {
			// The connection is closed even when commit, rollback or writer.close() fails; those
			// failures are logged, and rethrown when committing.
			ch.close();
		}
	}

	public boolean handleException(Exception exception) throws Exception {
		if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, "error", exception);
		return false;
	}

	@Override
	public boolean index(String rowid, byte[] structure) throws Exception {
		// rowid must parse as a decimal integer, otherwise NumberFormatException reaches the
		// caller.
		int id = Integer.parseInt(rowid);
		// A null structure still gets a row, written from an empty Molecule.
		if (structure == null) {
			writer.put(new Molecule(), id);
		} else {
			writer.put(new String(structure, "US-ASCII"), id);
		}
		commitMayBe();
		return true;
	}
	
    protected void commitMayBe() throws SQLException {
        // The counter is shared, so with an interval of 1000 the handler that draws 1000, 2000 and
        // so on commits its own connection.
        int rowCount = rowCounter.incrementAndGet();
        if (logger.isLoggable(Level.FINEST)) logger.finest("commitInterval=" + commitInterval + ", rowCount=" + rowCount);
        if (commitInterval > 0 && rowCount % commitInterval == 0) {
            ch.getConnection().commit();
            if (logger.isLoggable(Level.FINEST)) logger.finer("Committed");
        }
    }	
}
