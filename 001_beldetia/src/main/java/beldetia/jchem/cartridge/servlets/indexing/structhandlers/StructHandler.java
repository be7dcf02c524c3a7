package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

/**
 * Interface for different structure handlers used by the {@link IndexingWorker}.
 */
public interface StructHandler {
	/**
	 * Returning false marks the row as failed while processing continues.
	 */
	boolean index(String rowid, byte[] structure) throws Exception;
	/**
	 * commit is false after any failure.
	 */
	void close(boolean commit) throws Exception;
}
