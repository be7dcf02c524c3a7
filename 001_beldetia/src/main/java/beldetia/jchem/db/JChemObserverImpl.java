/*
 * Fans each observer callback out to a fixed list of observers. The list holds the implementations
 * found through ServiceLoader, followed by one optional observer passed to create. Instances can
 * only be built through create, because the constructor is private. Observers run in list order.
 * An exception from one observer skips the rest and propagates to the caller.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

final class JChemObserverImpl implements JChemObserver {
	/**
	 * Observers in call order. The list is filled once in create and never changed by this class
	 * afterwards.
	 */
	private final List<JChemObserver> list;
	/**
	 * Cached isEmpty result. It stays valid only because the list is never modified after
	 * construction.
	 */
	private final boolean empty;

	/**
	 * Private, so create is the only way to obtain an instance.
	 */
	private JChemObserverImpl(List<JChemObserver> list) {
		this.list = list;
		this.empty = list.isEmpty();
	}

	@Override
	public void lockStateBeforeCacheLoad(String tableName,
			ConnectionHandler ch){
		// With no observers every callback returns at once, without creating an iterator.
		if (empty){
			return;
		}
		// A throw from one observer stops the loop, so the observers after it are not notified.
		for (JChemObserver jChemObserver: list) {
			jChemObserver.lockStateBeforeCacheLoad(tableName, ch);
		}
	}

	@Override
	public void lockStateAfterCacheLoad(String tableName,
			ConnectionHandler ch){
		if (empty){
			return;
		}
		for (JChemObserver jChemObserver: list) {
			jChemObserver.lockStateAfterCacheLoad(tableName, ch);
		}
	}

	/**
	 * Example: with two registered providers and a non-null obs, the list holds three observers
	 * and obs is called last. With no providers and obs null, empty is true and every callback
	 * does nothing.
	 */
	static JChemObserverImpl create(JChemObserver obs) {
		ServiceLoader<JChemObserver> loader = ServiceLoader.load(JChemObserver.class);
		List<JChemObserver> list = new ArrayList<JChemObserver>();
		// ServiceLoader instantiates providers as the iterator advances. A provider that fails to
		// load throws ServiceConfigurationError out of create.
		for (Iterator<JChemObserver> it = loader.iterator(); it.hasNext();) {
			JChemObserver tmp = it.next();
			list.add(tmp);
		}
		// A null obs is skipped, so the loops never call through a null element.
		if (obs != null){
			list.add(obs);
		}
		return new JChemObserverImpl(list);
	}

	@Override
	public void lockStateAfterLogTablePurge(String logTableToPurge,
			ConnectionHandler conh) {
		if (empty){
			return;
		}
		for (JChemObserver jChemObserver: list) {
			jChemObserver.lockStateAfterLogTablePurge(logTableToPurge, conh);
		}
	}

	@Override
	public void lockStateAfterLogTablePurgeException(String logTableToPurge,
			ConnectionHandler conh) {
		if (empty){
			return;
		}
		for (JChemObserver jChemObserver: list) {
			jChemObserver.lockStateAfterLogTablePurgeException(logTableToPurge, conh);
		}
	}

	@Override
	public void lockStateAfterCRTableMark(String logTableName,
			ConnectionHandler conh) {
		if (empty){
			return;
		}
		for (JChemObserver jChemObserver: list) {
			jChemObserver.lockStateAfterCRTableMark(logTableName, conh);
		}
	}

	@Override
	public void lockStateAfterCRTableDeleteMarked(String logTableName,
			ConnectionHandler conh) {
		if (empty){
			return;
		}
		for (JChemObserver jChemObserver: list) {
			jChemObserver.lockStateAfterCRTableDeleteMarked(logTableName, conh);
		}
	}

	@Override
	public void lockStateAfterTableRegistered(String crTable, ConnectionHandler conh) {
		if (empty){
			return;
		}
		for (JChemObserver jChemObserver: list) {
			jChemObserver.lockStateAfterTableRegistered(crTable, conh);
		}
	}

	@Override
	public void lockStateAfterRegisteringCache(String registerTablename,
			ConnectionHandler conh) {
		if (empty){
			return;
		}
		for (JChemObserver jChemObserver: list) {
			jChemObserver.lockStateAfterRegisteringCache(registerTablename, conh);
		}
	}

	@Override
	public void lockStateAfterUnregistring(String registerTablename,
			ConnectionHandler conh) {
		if (empty){
			return;
		}
		for (JChemObserver jChemObserver: list) {
			jChemObserver.lockStateAfterUnregistring(registerTablename, conh);
		}
	}
	
	@Override
	public void lockStateAfterIsCacheIDRegistered(String cacheTable, ConnectionHandler conh) {
		if (empty){
			return;
		}
		for (JChemObserver jChemObserver: list) {
			jChemObserver.lockStateAfterIsCacheIDRegistered(cacheTable, conh);
		}
	}

	@Override
	public void lockStateAfterGettingTimestamp(String cacheTable, ConnectionHandler conh) {
		if (empty){
			return;
		}
		for (JChemObserver jChemObserver: list) {
			jChemObserver.lockStateAfterGettingTimestamp(cacheTable, conh);
		}
	}

	@Override
	public void lockStateAfterAddingTimestamp(String propertyTable, ConnectionHandler conh) {
		if (empty){
			return;
		}
		for (JChemObserver jChemObserver: list) {
			jChemObserver.lockStateAfterAddingTimestamp(propertyTable, conh);
		}
	}

	/**
	 * Follows the same early-exit-then-loop pattern as the other callbacks.
	 */
	@Override
	public void lockStateAfterUpdatingTimestamp(String propertyTable,
			ConnectionHandler conh) {
		if (empty){
			return;
		}
		for (JChemObserver jChemObserver: list) {
			jChemObserver.lockStateAfterUpdatingTimestamp(propertyTable, conh);
		}
	}
}
