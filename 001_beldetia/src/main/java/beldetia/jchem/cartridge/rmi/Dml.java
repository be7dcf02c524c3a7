package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.InsertFpReqData;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The two createInsertData overloads are chosen by the declared type of reqData when compiling,
 * not by its runtime type.
 */
public interface Dml extends Remote {

	/**
	 * Prepares the data necessary to insert a row into the molecule index table.
	 * 
	 * @param reqData the description of the insert request
	 */
	InsertRespData createInsertData(InsertReqData reqData) throws RemoteException;

	InsertRespData createInsertData(InsertFpReqData reqData) throws RemoteException;

	/**
	 * Takes a single request but returns an array of responses.
	 */
	InsertRespData[] createMultiInsertData(InsertReqData reqData) throws RemoteException;

	/**
	 * Checks if the index type and specified options are supported in
	 * <code>tableName</code> by the token class registered for the
	 * <code>typeToken</code>
	 * @param tableName the table name which is the instance of the
	 *    <code>INDEXTYPE</code>
	 * @param typeToken the id of the token for an <code>INDEXTYPE</code>
	 * @return <code>true</code> if the table / token / options combination is
	 *    containing/supporting valid index type / options, otherwise
	 *    <code>false</code>
	 * @throws Exception if the table's index is not valid, or
	 *    if the options are not supported
	 */
	boolean isInsertable(String tableName, int typeToken) throws Exception;

}
