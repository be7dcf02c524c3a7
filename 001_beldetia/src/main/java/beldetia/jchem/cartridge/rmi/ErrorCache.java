package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.search.ErrorRecord;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ErrorCache extends Remote {

	/**
	 * Records are removed on access unless a session turns this off.
	 */
	boolean REMOVE_RECORDS_WHEN_ACCESSED_DEFAULT = true;

	/**
	 * 28 days in milliseconds, 2,419,200,000. The 1000L keeps the product in long; as an int it
	 * would overflow past 2,147,483,647.
	 */
	long DEFAULT_EMPTY_SESSIONERRORS_EXPIRATION_TIME = 1000L * 60 * 60 * 24 * 28;

	/**
	 * Ten minutes, 600,000 ms.
	 */
	long DEFAULT_ERROR_CLEANUP_INTERVAL = 1000L * 60 * 10;
	/**
	 * One hour, 3,600,000 ms.
	 */
	long DEFAULT_ERROR_EXPIRATION_TIME = 1000L * 60 * 60;
	
	void setCleanUpInterval(long interval) throws RemoteException;

	void addErrorRecord(String sessionId, ErrorRecord errRec)
		throws RemoteException;
	
	/**
	 * Returns an array of {@link ErrorRecord}s, the ones which have error ids
	 * between startErrorId and startErrorId + count.
	 */
	ErrorRecord[] getErrors(String sessionId, Long startErrorId, int count)
		throws RemoteException;
	
	/**
	 * Returns the number of errors stored in the <code>ErrorCache</code>
	 * for a given session.
	 */
	int getErrorCount(String sessionId) throws RemoteException;

	/**
	 * Clears all error records of the given session from the cache.
	 */
	void clearCache(String sessionId) throws RemoteException;

	void setErrorRecordExpirationTime(String sessionId, long errorRecordExpirationTime)
		throws RemoteException;

	void setEmptySessionErrorsExpirationTime(String sessionId,
			long emptySessionErrorsExpirationTime) throws RemoteException;

	void setRemoveRecordsOnAccess(String sessionId, boolean removeRecordsOnAccess)
		throws RemoteException;

}
