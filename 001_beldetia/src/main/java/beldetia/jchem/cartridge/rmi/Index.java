/*
 * Remote interface for index upkeep: truncating an index or its update log table, and creating,
 * rebuilding and altering indexes. It also creates and deletes molecule descriptors and adds or
 * removes their configurations. createIndex and rebuildIndex return a Long, while the three
 * getLongopStatus methods and disposeLongop take a primitive long id. fetchIndexStats returns its
 * statistics as a String. waitForRefresh takes a timeout and reports the outcome as a boolean.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.index.AlterIndexInfo;
import beldetia.jchem.cartridge.tunnel.index.CreateMolDescInfo;
import beldetia.jchem.cartridge.tunnel.index.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.index.IndexRebuildInfo;
import beldetia.jchem.cartridge.tunnel.index.IndexingInfo;
import beldetia.jchem.cartridge.tunnel.index.MdManagementInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Index extends Remote {

	void truncateIndex(IndexingInfo indexingInfo) throws RemoteException;

	void truncateUpdateLogTable(IndexingInfo indexingInfo)
		throws RemoteException;

	void createMdWithDefaultSettings(CreateMolDescInfo createMdInfo)
		throws RemoteException;

	Long createIndex(IndexCreateInfo createInfo) throws RemoteException;

	Long rebuildIndex(IndexRebuildInfo rebuildInfo) throws RemoteException;
	
	void alterIndex(AlterIndexInfo alterInfo)
		throws RemoteException;

	String fetchIndexStats(FetchIndexStats fetchInfo)
		throws RemoteException;

	void createMolDesc(CreateMolDescInfo createMdInfo)
		throws RemoteException;

	void deleteMolDesc(MdManagementInfo mdInfo)
		throws RemoteException;

	void deleteAllMolDesc(MdManagementInfo mdInfo)
		throws RemoteException;

	void addMolDescConf(MdManagementInfo mdInfo) throws RemoteException;

	void delMolDescConf(MdManagementInfo mdInfo) throws RemoteException;

	int getLongopStatusTotalWork(long longopId) throws RemoteException;

	int getLongopStatusSofar(long longopId) throws RemoteException;

	String getLongopStatusOpName(long longopId) throws RemoteException;

	boolean waitForRefresh(long timeout) throws RemoteException;

	void disposeLongop(long longopId) throws RemoteException;

}
