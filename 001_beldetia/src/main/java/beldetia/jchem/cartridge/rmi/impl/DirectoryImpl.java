/*
 * Keeps a registry that maps server names to server classes and hands out exported remote objects
 * for those names. The constructor fills a shared static map of names to ClassWithRemote entries,
 * and get() turns an entry into an exported remote object the first time the name is asked for and
 * returns that same object afterwards. createInstance() builds and exports the single directory,
 * getInstance() hands it out, and changeClass() swaps the class behind a name. getLocal() gives
 * plain, unexported instances instead.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.ClassWithRemote;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.rmi.VersionMismatchException;
import beldetia.jchem.cartridge.rmi.impl.errcache.ErrorCacheImpl;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.Environment;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class DirectoryImpl implements Directory {
	
	private static Logger logger = Logger.getLogger(DirectoryImpl.class.getName());
	
	private static DirectoryImpl instance;
	
	/**
	 * Static, so entries outlive any one instance; get() locks it while creating remotes, but
	 * getLocal and changeClass use it without that lock.
	 */
	private static ConcurrentHashMap<String,ClassWithRemote> map = new ConcurrentHashMap<String,ClassWithRemote>();

	/**
	 * Each name is bound to a class that get() instantiates only when first asked. The error cache
	 * alone is opened here, from its shared instance, so it is already exported when construction
	 * finishes.
	 */
	protected DirectoryImpl() throws IOException {		
		map.put("AdminServer", new ClassWithRemote(AdminImpl.class));
		map.put("IndexServer", new ClassWithRemote(IndexImpl.class));
		map.put("DmlServer", new ClassWithRemote(DmlImpl.class));
		map.put("MolSearchServer", new ClassWithRemote(MolSearchImpl.class));
        map.put("EvaluatorServer", new ClassWithRemote(EvaluatorImpl.class));
        map.put("MiscellaniousServer", new ClassWithRemote(MiscellaniousImpl.class));
        map.put("JchemSearchServer", new ClassWithRemote(JchemSearchImpl.class));
        map.put("EvalTableScanner", new ClassWithRemote(EvalTableScannerImpl.class));
        map.put("Reactor", new ClassWithRemote(JcReactImpl.class));
        map.put("Tunnel", new ClassWithRemote(RmiTunnelImpl.class));
        map.put("FormulaSearch", new ClassWithRemote(FormulaSearchImpl.class));
        map.put("Profiler", new ClassWithRemote(JCartProfilerImpl.class));
        map.put("UserDefFuncServer", new ClassWithRemote(UserDefFuncImpl.class));
        
        ClassWithRemote ecwr = new ClassWithRemote(ErrorCacheImpl.class);
        map.put("ErrorCache", ecwr);
        open("ErrorCache", ecwr, ErrorCacheImpl.instance());
	}	

    @Override
    public String[] getLocale() {
        String[] localeAsStringArray = 
            new String[]{Locale.getDefault().getLanguage(), 
                         Locale.getDefault().getCountry()};
        return localeAsStringArray;
    }

	@Override
	public Remote get(String name) throws RemoteException {
		try {
			// Locking the map makes lookup, creation and export one step, so two concurrent calls
			// for the same name cannot both create and export an object; the second caller finds
			// the stored remote.
			synchronized (map) {
			ClassWithRemote cwr = map.get(name);
			Remote remote = null;
			if (cwr != null) {
				remote = map.get(name).getRemoteObj();
			}
			// A null remote means the entry has not been used yet. It is created with its
			// no-argument constructor, exported and stored on the entry, so later calls return
			// that same object. An unknown name ends here with a RemoteException.
			if (remote == null) {
				Object directoryEntry = cwr != null ? cwr.getClassObj() : null;
				if (directoryEntry == null) {
					throw new RemoteException("No entry found in directory: " + name);
				}
				if (directoryEntry instanceof Class) {
					Class clazz = (Class)directoryEntry;
					remote = (Remote)clazz.newInstance();
				} else {
				    //it is a Remote instance				    
					remote = (Remote)directoryEntry;
				}
				open(name, cwr, remote);
			}
			return remote;
			}
		} catch (Throwable tbl) {
			// Every failure, including the missing-entry RemoteException, goes to the shared
			// handler; null is returned only if the handler does not throw.
			RmiExceptionHandler.handleError(logger, tbl);
		}
		return null;
	}
	
	/**
	 * Export comes before storing, so if export fails the entry keeps no remote and the next get()
	 * tries again.
	 */
	private void open(String name, ClassWithRemote cwr, Remote remote) throws IOException {
		RemoteTask.export(remote);
		cwr.setRemoteObj(remote);
	}
    
    @Override
    public Object getLocal(String name) {        
        try {
            Object obj = null;
            Class clazz = null;
            ClassWithRemote cwr = map.get(name);
            if (cwr != null) {
                clazz = cwr.getClassObj();
            }
            if (clazz == null) {
                throw new RemoteException("No server found: " + name);
            }            
            obj = clazz.newInstance();            
            return obj;
        } catch (Throwable tbl) {
            throw new RuntimeException(tbl);
        }
        
    }
	
	@Override
	public void checkVersion(String jchemVersionInOracle) throws RemoteException {
        String currentJChemVersion = Environment.getInstance().getJchemVersion();
        // Versions must match as exact strings, so "5.1" against "5.1.0" is a mismatch.
        if (!jchemVersionInOracle.equals(currentJChemVersion)) {            
            throw new VersionMismatchException("JChem version mismatch: " + jchemVersionInOracle + 
                    " in Oracle, " + currentJChemVersion + " in RMI Server");
        }
    }
    
    @Override
    public String getEnvironment(UserInfo userInfo) throws RemoteException {
        try {
            return Environment.getInstance().getDescription(userInfo);
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
        return null;
    }
    
    /**
     * Allowed once: a second call after success throws IllegalStateException. If exporting the
     * directory fails, the field is reset so a later call can try again, and the IOException is
     * rethrown wrapped.
     */
    public synchronized static DirectoryImpl createInstance() throws IOException {
        if (instance == null) {
        	instance = new DirectoryImpl();
        	try {
        		RemoteTask.export(instance);
        	} catch (IOException ioe) {
        		instance = null;
        		throw new RuntimeException(ioe);
        	}
        	return instance;
        }
        throw new IllegalStateException("Instance already created");        		
    }
    
    /**
     * Returns null until createInstance has succeeded.
     */
    public synchronized static DirectoryImpl getInstance() throws RemoteException {
        return instance;
    }

    /**
     * Replaces the entry with a fresh one that has no remote, so the next get() for this name
     * instantiates and exports the new class; the previous entry, or null, is returned.
     */
    public ClassWithRemote changeClass(String name, Class newClass) throws RemoteException {
    	return map.put(name, new ClassWithRemote(newClass));
    }
    
    public ClassWithRemote changeClass(String name, ClassWithRemote cwr) throws RemoteException {
    	return map.put(name, cwr);        	
    }
}
