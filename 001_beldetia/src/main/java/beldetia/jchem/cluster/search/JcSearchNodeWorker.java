package beldetia.jchem.cluster.search;

import beldetia.struc.Molecule;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A worker of a search node: matches structures against the query it was
 * given.
 */
public interface JcSearchNodeWorker extends Remote {

    void setQuery(Molecule query) throws RemoteException;

    void setSearchType(int searchType) throws RemoteException;

    /**
     * Tells whether a structure (in a text format) matches the query.
     */
    boolean isMatching(String structure) throws RemoteException;

    /**
     * Removes the worker from its node.
     */
    void dispose() throws RemoteException;
}
