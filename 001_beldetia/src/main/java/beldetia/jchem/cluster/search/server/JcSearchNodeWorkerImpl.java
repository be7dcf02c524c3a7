/*
 * Exports one search worker over RMI and forwards every search call to a local worker chosen when
 * it is constructed. The local class name is read from a node property, falls back to
 * TestLocalWorker, and is instantiated through its no-argument constructor. Disposal is delegated
 * to the owning node, which removes and unexports the worker.
 */
package beldetia.jchem.cluster.search.server;

import beldetia.jchem.cluster.NodeManager;
import beldetia.jchem.cluster.search.JcSearchNodeWorker;
import beldetia.struc.Molecule;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class JcSearchNodeWorkerImpl extends UnicastRemoteObject implements JcSearchNodeWorker {

    public static final Class DEFAULT_LOCAL_WORKER_IMPL_CLASS = 
        TestLocalWorker.class;
    
    /**
     * Shared by all instances and incremented only inside the class lock, so the first worker gets
     * id 1, the next 2, and so on.
     */
    private static int idCounter = 0;
    
    private int id;
    
    private JcSearchNodeImpl node;
        
    private LocalJcSearchWorker local;
    
    public JcSearchNodeWorkerImpl(final JcSearchNodeImpl node) throws Exception {
        // Cannot be synchronized !!!
        synchronized (getClass()) {
            id = ++idCounter;            
        }
        this.node = node;
        this.local = createLocalWorkerImpl();
    }
    
    public void dispose() throws RemoteException {
        node.remove(this);
    }
        
    public boolean isMatching(final String structure) throws RemoteException {
        return local.isMatching(structure);
    }

    public void setQuery(final Molecule query) throws RemoteException {
        local.setQuery(query);
    }

    public void setSearchType(final int searchType) throws RemoteException {
        local.setSearchType(searchType);
    }

    private String getWorkerName() {
        // For example, the third worker created is named by its class name followed by " - 3".
        return getClass().getName() + " - " + id;
    }
    
    private LocalJcSearchWorker createLocalWorkerImpl() throws Exception {
        final Class clazz = getLocalWorkerImplClass();
        // The named class needs an accessible no-argument constructor and must implement
        // LocalJcSearchWorker; otherwise the exception reaches createWorker, which wraps it in a
        // RemoteException.
        return (LocalJcSearchWorker) clazz.newInstance();
    }
    
    private Class getLocalWorkerImplClass() throws Exception {
        final String propKey = "beldetia.jchem.cluster.search.local.worker.impl";
        // If the property is unset, the default class name is used.
        final String propValue = NodeManager.getProperty(
            propKey, DEFAULT_LOCAL_WORKER_IMPL_CLASS.getName());
        return Class.forName(propValue);
    }
    
}
