package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.util.DatabaseTools;
import beldetia.util.concurrent.worker.Worker;

import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexingWorker extends Worker<Integer> {
	
	private static Logger logger = Logger.getLogger(IndexingWorker.class.getName());
	
	protected ResultSet rs;
	protected StructHandler iHandler;
	protected Throwable exception;
	private int deferredErrorCount;	
	private AtomicLong indexCounter;
	private int processedCount;
	
	
	/**
	 * @param rs a ResultSet which should has the follwing columns: 
	 * 		<UL>
	 * 			<LI>rowid
	 * 			<LI>structure
	 * 		</UL>
	 * @param indexCounter object which can be used to count the number of indexed structures (in case more than one workers work on the same frame)
	 */
	public IndexingWorker(StructHandler iHandler, ResultSet rs, AtomicLong indexCounter) throws Exception {
		this.rs = rs;
		this.iHandler = iHandler;
		this.indexCounter = indexCounter;
	}

	@Override
	public Integer work() throws Exception {
		boolean commit = false;
		try {
			work0();
			commit = true;
			if (IndexingWorker.logger.isLoggable(Level.FINE)) IndexingWorker.logger.fine("Returning " + deferredErrorCount + "...");
		} catch (Throwable tbl) {
			if (IndexingWorker.logger.isLoggable(Level.SEVERE)) IndexingWorker.logger.log(Level.SEVERE, "error", tbl);
			if (tbl instanceof Exception) {
				// Exceptions propagate unchanged; only Errors and other Throwables are wrapped.
				throw(Exception)tbl;
			} 
			throw new RuntimeException(tbl);
		} finally {
			if (IndexingWorker.logger.isLoggable(Level.FINE)) IndexingWorker.logger.fine("Finishing...");
			try {
				// A failure here is stored in exception, only if none is stored yet. When committing
				// it is thrown, as the rows of this worker may not have been committed.
				iHandler.close(commit);
			} catch (Throwable e) {
				e.printStackTrace();
				if (exception == null) exception = e;
				if (commit) {
					if (e instanceof Exception) throw (Exception) e;
					throw new RuntimeException(e);
				}
			} finally {
				if (IndexingWorker.logger.isLoggable(Level.FINE)) IndexingWorker.logger.fine("Finished");
			}
		}
		return new Integer(deferredErrorCount);
	}
	
	public void work0() throws Exception {
		String rowid = null;
		byte[] structure = null;
		// Stopping through interruption or cancellation returns normally, so work() still closes
		// the handler with commit true.
		while (!Thread.currentThread().isInterrupted() && !isCancelled()) {			
			if (IndexingWorker.logger.isLoggable(Level.FINEST)) IndexingWorker.logger.finest("Processed: " + processedCount);	 
			
			// Workers may share this ResultSet, so advancing and reading both columns must happen
			// together or another worker could move the cursor in between.
			synchronized (rs) {
				if (!rs.next()) break;
				rowid = rs.getString(1);
				structure = DatabaseTools.readBytes(rs, 2);
			}
			
			// A false result is counted and the row skipped; the loop goes on.
			if (!iHandler.index(rowid, structure)) {
				deferredErrorCount++;
			}
			
			processedCount++;
			// The shared counter grows for every row read, whether or not indexing succeeded.
			long count = indexCounter.incrementAndGet();
			if (count % 100 == 0) {
				if (IndexingWorker.logger.isLoggable(Level.FINE) && indexCounter != null) {
					IndexingWorker.logger.fine(count + " structure(s) indexed");
				}
			}
		}
	}

}
