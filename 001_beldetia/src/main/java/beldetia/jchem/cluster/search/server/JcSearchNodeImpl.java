/*
 * Exports a node over RMI that creates search workers on request and keeps each live one in a
 * shared list until it is disposed. A worker's dispose calls back into remove, which drops it from
 * the list and unexports it. All three methods lock the node, so creation, removal and shutdown
 * never interleave.
 */
package beldetia.jchem.cluster.search.server;

import beldetia.jchem.cluster.search.JcSearchNode;
import beldetia.jchem.cluster.search.JcSearchNodeWorker;
import beldetia.jchem.cluster.util.Trace;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JcSearchNodeImpl extends UnicastRemoteObject implements JcSearchNode {

    /**
     * Holds JcSearchNodeWorkerImpl instances in creation order; changed only under the node's
     * monitor.
     */
    public final List workers = new LinkedList();

    public JcSearchNodeImpl() throws RemoteException {
        super();
    }

    public synchronized JcSearchNodeWorker createWorker() throws RemoteException {
        try {
            final JcSearchNodeWorkerImpl worker = new JcSearchNodeWorkerImpl(this);
            workers.add(worker);
            return worker;    
        } catch (Throwable e) {
            throw new RemoteException("Error while creating worker", e);
        } 
    }
    
    synchronized void remove(final JcSearchNodeWorkerImpl worker) throws RemoteException {
        try {
            workers.remove(worker);
            // Passing true unexports the worker even while remote calls on it are still in
            // progress.
            UnicastRemoteObject.unexportObject(worker, true);            
        } catch (Throwable e) {
            throw new RemoteException("Error while creating worker", e);
        }
    }

    public synchronized void shutdownWorkers() throws RemoteException {
        Trace.info("Shutting down workers...");
        int count = 0;
        // Iterates over a copy because dispose calls remove, which changes workers; the reentrant
        // lock lets remove run on this thread.
        for (final Iterator i = new LinkedList(workers).iterator(); i.hasNext();) {
            final JcSearchNodeWorkerImpl worker = (JcSearchNodeWorkerImpl) i.next();
            worker.dispose();
            count++;
        }
        Trace.info(count + " worker(s) shut down.");
    }
    

}
