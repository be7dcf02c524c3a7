/*
 * Keeps an in-process registry of search profiles keyed by sequential ids and answers remote
 * requests for host and JVM details. startSearchProfiling allocates an id and registers an empty
 * SearchProfile. stopSearchProfiling later attaches the database-side profile to that entry, and
 * getSearchProfile or getSearchProfileLocal read it back, so an id must be started before it is
 * stopped or read. The counter and registry are static, so every instance shares them.
 * createJcsrvHost builds on createHostEnv, and private helpers parse semicolon-separated timing
 * strings into insert profiles and serialize objects to bytes.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.profiling.HostEnv;
import beldetia.jchem.cartridge.profiling.InsertProfile;
import beldetia.jchem.cartridge.profiling.JcsrvHost;
import beldetia.jchem.cartridge.profiling.OraSearchProfile;
import beldetia.jchem.cartridge.profiling.SearchProfile;
import beldetia.jchem.cartridge.rmi.JCartProfiler;
import beldetia.jchem.cartridge.tunnel.search.SearchInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.version.VersionInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JCartProfiler implementation.
 */
public class JCartProfilerImpl implements JCartProfiler {   
    /**
     * Errors caught in the remote methods are passed to RmiExceptionHandler together with this
     * log.
     */
    private static Log log = LogFactory.getLog(JCartProfilerImpl.class);
    
    /**
     * Next profile id, starting at 0; it is only incremented while holding the class lock in
     * startSearchProfiling, so concurrent calls never get the same id.
     */
    private static long searchProfileIdCounter;
    /**
     * Shared by all instances and by the static local getter; this class adds entries in
     * startSearchProfiling and has no code that removes them.
     */
    private static Map<Long, SearchProfile> searchProfiles = new ConcurrentHashMap<Long, SearchProfile>();

    public JCartProfilerImpl() {
        // nothing to do
    }
    
    /**
     * A search counts as profiled exactly when its SearchInfo carries a non-null profile id.
     */
    public static boolean isProfiling(SearchInfo searchInfo) {
        return searchInfo.getProfileId() != null;
    }

    /**
     * Fills the host description from system properties and the runtime. A property that is not
     * set leaves its field null, and cpuSpeed is always 0. Any failure, such as a local host name
     * that cannot be resolved, goes to RmiExceptionHandler, and null is returned if the handler
     * does not throw.
     */
    @Override
    public HostEnv createHostEnv() throws RemoteException {
        try {
            HostEnv hostEnv = new HostEnv();
            hostEnv.hostName = getHostName();
            hostEnv.osName = System.getProperty("os.name");
            hostEnv.osVersion = System.getProperty("os.version");
            hostEnv.nrOfCpus = Runtime.getRuntime().availableProcessors();
            hostEnv.cpuVendor = System.getProperty("sun.cpu.isalist");
            hostEnv.cpuSpeed = 0;
            return hostEnv;
        }
        catch (Throwable t) {
            RmiExceptionHandler.handleError(log, t);
            return null;
        }
    }

    @Override
    public JcsrvHost createJcsrvHost() throws RemoteException {
        try {
            JcsrvHost jcsrvHost = new JcsrvHost(createHostEnv());
            jcsrvHost.jcsrvContainer = "RMI-Server";
            jcsrvHost.jvmVersion = System.getProperty("java.vm.version");
            jcsrvHost.jchemVersion = VersionInfo.JCHEM_VERSION;    
            // The per-call search thread count is read from the shared configuration on every
            // call, so configuration changes show up in later results.
            jcsrvHost.nrOfThreadsPerOp = JccConfig.getInstance().getJcSearchThreadsPerCall();
            return jcsrvHost;
        }
        catch (Throwable t) {
            RmiExceptionHandler.handleError(log, t);
            return null;
        }
    }   
	
	/**
	 * Only the counter increment is locked; the put happens outside the lock because
	 * ConcurrentHashMap handles concurrent puts itself. Example: the first call returns 0 and the
	 * second returns 1. The caller keeps the id for stopSearchProfiling.
	 */
	@Override
    public long startSearchProfiling() throws RemoteException {
        SearchProfile sp = new SearchProfile();
        synchronized (JCartProfilerImpl.class) {
            sp.profileId = searchProfileIdCounter++;
        }
        searchProfiles.put(new Long(sp.profileId), sp);
        return sp.profileId;
    }

    /**
     * Sets oraSearchProfile on the entry created by startSearchProfiling. An unknown id makes get
     * return null, and the resulting NullPointerException goes to RmiExceptionHandler. The method
     * lock serializes stops on this instance only.
     */
    @Override
    public synchronized void stopSearchProfiling(Long sessionId, OraSearchProfile oraResidentProfile) throws RemoteException {
        try {
            searchProfiles.get(new Long(sessionId.longValue())).oraSearchProfile = oraResidentProfile;
        }
        catch (Throwable t) {
            RmiExceptionHandler.handleError(log, t);
        }
    }

    /**
     * Returns null for an id that was never started.
     */
    @Override
    public SearchProfile getSearchProfile(Long sessionId) throws RemoteException {
        return searchProfiles.get(sessionId);
    }

    /**
     * Only checks that the two lists have equal length; it throws when they differ and otherwise
     * changes nothing.
     */
    private void completeSearchProfiles(ArrayList rawPointSetList, ArrayList searchProfileList) throws Exception {
        if (rawPointSetList.size() != searchProfileList.size()) {
            throw new Exception("rawPointSetList.size() = " + rawPointSetList.size() 
                    + ", searchProfileList.size() = "         + searchProfileList.size() );
        }
    }

    /**
     * Lists of unequal length are rejected before any profile is touched. After that, the string
     * at each index fills the InsertProfile at the same index.
     */
    private static void completeInsertProfiles(ArrayList rawPointSetList, ArrayList insertProfileList) throws Exception {
        if (rawPointSetList.size() != insertProfileList.size()) {
            throw new Exception("rawPointSetList.size() = " + rawPointSetList.size() 
                    + ", insertProfileList.size() = "         + insertProfileList.size() );
        }
                
        for (int ix = 0; ix < rawPointSetList.size(); ix++) {
            String rawPointSet = (String) rawPointSetList.get(ix);
            InsertProfile ip   = (InsertProfile)insertProfileList.get(ix);
            
            processInsertProfile(rawPointSet, ip);
        }
    }       
    
    /**
     * Expects exactly eight semicolon-separated long values in the fixed order below, e.g.
     * "1;2;3;4;5;6;7;8". Fewer tokens make nextToken throw NoSuchElementException, a non-numeric
     * token throws NumberFormatException, and a ninth token hits the explicit exception. Fields
     * assigned before a failure keep their new values.
     */
    private static void processInsertProfile(String rawPointSet, InsertProfile ip) throws Exception {
        StringTokenizer stRest   = new StringTokenizer(rawPointSet, ";");
        
        ip.plsqlEntered          = Long.parseLong(stRest.nextToken());
        ip.jspEntered            = Long.parseLong(stRest.nextToken());
        ip.leaveJspForServlet    = Long.parseLong(stRest.nextToken());
        ip.backFromServlet       = Long.parseLong(stRest.nextToken());
        ip.insertPsReady         = Long.parseLong(stRest.nextToken());
        ip.startUpdateTracking   = Long.parseLong(stRest.nextToken());
        ip.leaveJspForPlsql      = Long.parseLong(stRest.nextToken());
        ip.backInPlsql           = Long.parseLong(stRest.nextToken());
        if (stRest.hasMoreTokens()) {
            throw new Exception("Too many profile elements in set");
        }
    }

    /**
     * Uses Java serialization. Closing the stream before toByteArray flushes its buffered data.
     * IOException, which includes NotSerializableException, is rethrown unchecked.
     */
    private static byte[] objToBytes(Object obj) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream objOut = new ObjectOutputStream(bout);
            objOut.writeObject(obj);
            objOut.close();
            
            return bout.toByteArray();
            
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }
	
	/**
	 * If the local host name cannot be resolved, the exception propagates to the caller.
	 */
	public static String getHostName() throws Exception {
		return InetAddress.getLocalHost().getHostName();
	}
	
	/**
	 * Local (non-remote) lookup of a search profile.
	 */
	public static SearchProfile getSearchProfileLocal(long profileId) {
        // Boxes the primitive id to match the map's Long keys; an unknown id gives null.
        return searchProfiles.get(new Long(profileId));
	}
}
