/*
 * Callbacks that fire at named points around cache loading, log table purging, table marking and
 * deletion, registration and timestamp handling. Each callback receives the table name involved
 * and the ConnectionHandler in use at that moment.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

/**
 * Every method returns void, so an implementation can only observe the call or act on the
 * connection. It cannot change the caller's result except by throwing.
 */
interface JChemObserver {
	void lockStateBeforeCacheLoad(String tableName,
			ConnectionHandler conn);

	void lockStateAfterCacheLoad(String tableName,
			ConnectionHandler conn);

	void lockStateAfterLogTablePurge(String logTable,
			ConnectionHandler conn);

	void lockStateAfterLogTablePurgeException(String logTable,
			ConnectionHandler conn);
	
	void lockStateAfterCRTableMark(String logTableName,
			ConnectionHandler conn);
	
	void lockStateAfterCRTableDeleteMarked(String logTableName,
			ConnectionHandler conn);
	
	void lockStateAfterTableRegistered(String tableName, ConnectionHandler conn);
	
	void lockStateAfterRegisteringCache(String tableName, ConnectionHandler conn);
	
	void lockStateAfterUnregistring(String tableName, ConnectionHandler conn);

	void lockStateAfterIsCacheIDRegistered(String tableName, ConnectionHandler conn);

	void lockStateAfterGettingTimestamp(String tableName, ConnectionHandler conn);

	void lockStateAfterAddingTimestamp(String tableName, ConnectionHandler conn);

	void lockStateAfterUpdatingTimestamp(String tableName, ConnectionHandler conn);
}
