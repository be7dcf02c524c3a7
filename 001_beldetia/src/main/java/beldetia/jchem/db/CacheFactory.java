/*
 * Picks a cache implementation from the table type stored in the database properties, passing the
 * same arguments to either one.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * Factory class for constructing cache objects
 */

class CacheFactory{

	public static JChemCache createCache(ConnectionHandler conh, String tableName,
										 String cacheHashKey, int columnsToCache,
										 int initialCapacity, boolean indexTable, CachePool cachePool,
										 String timeStamp, JChemObserverImpl jcoImpl)
														 throws SQLException, DatabaseSearchException{

		DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
		// The table type is read from the database on every call, so each cache creation queries
		// the database properties again.
		int tableType = dbProp.getTableType(tableName);

		switch (tableType) {

		// Type 3 tables get a MarkushFPObjectCache, and every other type, including unknown ones,
		// gets a GeneralCache.
		case 3:

			return new MarkushFPObjectCache(conh, tableName, cacheHashKey, columnsToCache, initialCapacity ,
											indexTable,cachePool, timeStamp, jcoImpl);

		default:

			return new GeneralCache(conh, tableName, cacheHashKey, columnsToCache, initialCapacity ,
									indexTable,cachePool, timeStamp, jcoImpl);

		}

	}

}
