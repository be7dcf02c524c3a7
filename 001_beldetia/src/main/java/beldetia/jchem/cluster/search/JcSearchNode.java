package beldetia.jchem.cluster.search;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A search node of a cluster, reached through RMI: it creates the workers
 * that search for a client.
 */
public interface JcSearchNode extends Remote {

    /**
     * Creates a worker on the node.
     */
    JcSearchNodeWorker createWorker() throws RemoteException;

    /**
     * Disposes every worker of the node.
     */
    void shutdownWorkers() throws RemoteException;
}
