package beldetia.jchem.cartridge.rmi.client;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p> The method: locateViaSocket should be used only by proxies
 * (RmiDirectoryProxy) Use the method locate otherwise.
 */

public class RmiDirectory {
    private static final JCartLogger logger = JCartLogger.getLogger(RmiDirectory.class);

    public static RmiDirectory instance;

    private DbSession dbSession;
    private RmiServerDesc rmiServerDesc;
    private Directory directory;
    private boolean local;
    private Map cache = new HashMap();
    private List tunnlets = new LinkedList();
    private int tunnelSocketTimeout = -1;

    /**
     * Creates a new Directory for a remote JVM server.
     * @param rmiServerDesc host and port of the server
     */
    public RmiDirectory(RmiServerDesc rmiServerDesc) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        this.rmiServerDesc = rmiServerDesc;
    }

    private RmiDirectory(DbSession dbSession) {
        if (dbSession == null) {
            throw new IllegalArgumentException("dbSession must not be null");
        }
        this.dbSession = dbSession;
    }

    /**
     * Locates the main remote object.
     * If the JVM is in the same JVM as the caller it gets a reference from
     * the server side directly, otherwise it implements the RMI protocol and
     * always returns a remote reference to it.
     * For caching and performance reasons, it is important to reuse the same
     * Directory as it omits some time consuming consistency checks.
     * @throws Exception
     */
    public Directory locate() throws Exception {
        if (this.directory != null) {
            return this.directory;
        }
        this.directory = this.locateInJvm();
        if (this.directory == null) {
            try {
                return this.locateBypassCache();
            } catch (Exception e) {
                if (logger.isDebugEnabled())
                    logger.debug(JCartLogger.stackTrace(e));
                String location = this.rmiServerDesc == null ? "rmi server not configured" : "rmi://" + this.rmiServerDesc.host + ":" + this.rmiServerDesc.port;
                throw new Exception("Problem connecting to JChemServer: " + location + ": " + e.getMessage());
            }
        }
        return this.directory;
    }

    /**
     * Used internally by RmiDirectory.
     * Locates the main remote object.
     * This is an internal method, only for use by RmiDirectory and the
     * RmiDirectory Proxy classes. For everyone else: locate() should be called!
     */
    public Directory locateBypassCache() throws Exception {
        RmiServerDesc rmiServerDesc = getRmiServerDesc();
        Registry registry = LocateRegistry.getRegistry(rmiServerDesc.host, rmiServerDesc.port);
        if (logger.isDebugEnabled())
            logger.debug("RmiDirectory.locateBypassCache(): we have reference to registry");
        Directory tmpRef = (Directory) registry.lookup("jcc/Directory");
        if (logger.isDebugEnabled())
            logger.debug("RmiDirectory.locateBypassCache(): we have reference to the Directory");
        tmpRef.checkVersion(JFunctions.getJChemVersion(this.dbSession));
        if (logger.isDebugEnabled())
            logger.debug("RmiDirectory.locateBypassCache(): JChem version checked");
        return tmpRef;
    }

    public static Directory locateViaSocket(RmiServerDesc rmiServerDesc, int readTimeOut) throws Exception {
        Directory tmpRef = null;
        Socket socket = new Socket(rmiServerDesc.host, rmiServerDesc.port);
        socket.setSoTimeout(readTimeOut);
        try {
            ObjectInputStream ois = new ObjectInputStream(socket.getInputStream()) {
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    Class clazz = super.resolveClass(desc);
                    if (!Remote.class.isAssignableFrom(clazz) && clazz != Proxy.class
                            && !RMIClientSocketFactory.class.isAssignableFrom(clazz)) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in remote reference");
                    }
                    return clazz;
                }
            };
            tmpRef = (Directory) ois.readObject();
        } finally {
            socket.close();
        }

        tmpRef.checkVersion(JFunctions.getJChemVersion(null));
        if (logger.isDebugEnabled()) {
            logger.debug("locate(): version checked");
        }
        return tmpRef;
    }

    /**
     * Factory method to create instance of RmiDirectory.
     */
    public static synchronized RmiDirectory instance() {
        if (instance == null) {
            instance = new RmiDirectory(JavaStoredProcSession.instance());
        }
        return instance;
    }

    /**
     * Factory method to create instance of RmiDirectory.
     */
    public static synchronized RmiDirectory instance(DbSession dbSession) {
        if (dbSession instanceof JavaStoredProcSession) {
            return instance(); // get default ...
        }

        return new RmiDirectory(dbSession);
    }

    /**
     * Gets a named remote object. Tries to connect if not yet connected.
     * If the JVM is in the same JVM as the caller it gets a reference from
     * the server side directly, otherwise it implements the RMI protocol and
     * always returns a remote reference.
     */
    public Remote getServer(String name) throws Exception {
        Remote remote = (Remote) this.cache.get(name);
        if (remote == null) {
            Directory dir = this.locate();
            if (this.local) {
                remote = (Remote) dir.getLocal(name);
            } else {
                remote = dir.get(name);
            }
            this.cache.put(name, remote);

        }
        return remote;
    }

    private Directory locateInJvm() throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        try {
            if (this.dbSession instanceof JavaStoredProcSession) {
                return null;
            }
            Class clazz = Class.forName("beldetia.jchem.cartridge.rmi.impl.DirectoryImpl");
            Method getInstanceMethod = clazz.getMethod("getInstance", (Class[]) null);
            Directory dir = (Directory) getInstanceMethod.invoke(null, (Object[]) null);
            if (dir != null) {
                this.local = true;
            }
            return dir;
        } catch (ClassNotFoundException cnfe) {
            return null;
        }
    }

    private void clearRemoteRefCache0() {
        if (logger.isDebugEnabled()) {
            logger.debug("clearing directory cache...");
        }
        this.directory = null;
        this.local = false;
        this.cache.clear();
        this.rmiServerDesc = null;
        if (logger.isDebugEnabled()) {
            logger.debug("directory cache cleared, directory=" + this.directory);
        }
    }

    private void clearRemoteRefCache0(String name) {
        cache.remove(name);
    }

    public RmiServerDesc getRmiServerDesc() throws Exception {
        if (this.rmiServerDesc == null) {
            String connectString = new JcMetaDataFunctions(dbSession).getMasterProperty(dbSession.getJccOwner(), "rmi.server.1");
            if (connectString == null) {
                return null;
            }
            this.rmiServerDesc = new RmiServerDesc(connectString);
        }
        return this.rmiServerDesc;
    }

    public static void clearRemoteRefCache() {
        instance().clearRemoteRefCache0();
    }

    public static void clearRemoteRef(String name) {
        instance().clearRemoteRefCache0(name);
    }

}
