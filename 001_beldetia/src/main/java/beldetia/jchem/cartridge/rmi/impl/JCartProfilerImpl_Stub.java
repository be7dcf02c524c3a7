/*
 * Client-side proxy for the remote profiler. Each interface method forwards its arguments through
 * the RemoteRef held by RemoteStub and casts the returned object to the declared type. The static
 * initializer resolves the five Method objects once by reflection on the JCartProfiler interface,
 * and every call reuses them. Runtime and remote exceptions pass through unchanged, while any
 * other checked exception from a call is wrapped in UnexpectedException.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.profiling.HostEnv;
import beldetia.jchem.cartridge.profiling.JcsrvHost;
import beldetia.jchem.cartridge.profiling.OraSearchProfile;
import beldetia.jchem.cartridge.profiling.SearchProfile;
import beldetia.jchem.cartridge.rmi.JCartProfiler;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class JCartProfilerImpl_Stub extends RemoteStub implements JCartProfiler {
    private static final long serialVersionUID = 2L;
    
    /**
     * Reflected interface methods, set once in the static block and passed to RemoteRef.invoke on
     * each call.
     */
    private static Method $method_createHostEnv_0;
    private static Method $method_createJcsrvHost_1;
    private static Method $method_getSearchProfile_2;
    private static Method $method_startSearchProfiling_3;
    private static Method $method_stopSearchProfiling_4;

    /**
     * Cached Class objects; each is loaded the first time the ternaries in the static block need
     * it and reused afterwards.
     */
    static Class jcartProfilerClass;

    static Class longClass;

    static Class oraSearchProfileClass;

    static
    {
	try
	{
	    // Each lookup reuses jcartProfilerClass if it is already set, and otherwise loads and
	    // caches it. Parameter types must match the interface exactly, e.g. java.lang.Long rather
	    // than long, or getMethod fails.
	    $method_createHostEnv_0 = ((jcartProfilerClass == null) ? (jcartProfilerClass = classForName("beldetia.jchem.cartridge.rmi.JCartProfiler")) : jcartProfilerClass).getMethod("createHostEnv", new Class[] {});
	    $method_createJcsrvHost_1 = ((jcartProfilerClass == null) ? (jcartProfilerClass = classForName("beldetia.jchem.cartridge.rmi.JCartProfiler")) : jcartProfilerClass).getMethod("createJcsrvHost", new Class[] {});
	    $method_getSearchProfile_2 = ((jcartProfilerClass == null) ? (jcartProfilerClass = classForName("beldetia.jchem.cartridge.rmi.JCartProfiler")) : jcartProfilerClass).getMethod("getSearchProfile", new Class[] {((longClass == null) ? (longClass = classForName("java.lang.Long")) : longClass)});
	    $method_startSearchProfiling_3 = ((jcartProfilerClass == null) ? (jcartProfilerClass = classForName("beldetia.jchem.cartridge.rmi.JCartProfiler")) : jcartProfilerClass).getMethod("startSearchProfiling", new Class[] {});
	    $method_stopSearchProfiling_4 = ((jcartProfilerClass == null) ? (jcartProfilerClass = classForName("beldetia.jchem.cartridge.rmi.JCartProfiler")) : jcartProfilerClass).getMethod("stopSearchProfiling", new Class[] {((longClass == null) ? (longClass = classForName("java.lang.Long")) : longClass), ((oraSearchProfileClass == null) ? (oraSearchProfileClass = classForName("beldetia.jchem.cartridge.profiling.OraSearchProfile")) : oraSearchProfileClass)});
	}
	catch (NoSuchMethodException e)
	{
	    // A missing method means this proxy and the interface disagree, so class initialization
	    // fails with an Error and the class cannot be used at all.
	    throw new NoSuchMethodError("stub class initialization failed");
	}
    }

    // constructors
    public JCartProfilerImpl_Stub(RemoteRef ref) { super(ref); }

    // methods from remote interfaces

    // implementation of createHostEnv()
    public HostEnv createHostEnv()
	throws RemoteException
    {
	try {
	    
	    // The null argument array stands for a method that takes no parameters.
	    Object result = ref.invoke(this,
					$method_createHostEnv_0,
					null,
					8142897233142528492L);
	    // If the server returns another type, the cast throws ClassCastException, which is
	    // rethrown unchanged by the first catch.
	    return ((HostEnv) result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    // Checked exceptions that the interface does not declare are wrapped, so the method can
	    // keep a throws clause of only RemoteException.
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of createJcsrvHost()
    public JcsrvHost createJcsrvHost()
	throws RemoteException
    {
	try {
	    
	    Object result = ref.invoke(this,
					$method_createJcsrvHost_1,
					null,
					8663274438016342391L);
	    return ((JcsrvHost) result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getSearchProfile(java.lang.Long)
    public SearchProfile getSearchProfile(java.lang.Long sessionId)
	throws RemoteException
    {
	try {
	    
	    // The Long id travels boxed in a one-element argument array.
	    Object result = ref.invoke(this,
					$method_getSearchProfile_2,
					new Object[] { sessionId },
					-3566314773544465642L);
	    return ((SearchProfile) result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of startSearchProfiling()
    public long startSearchProfiling()
	throws RemoteException
    {
	try {
	    
	    Object result = ref.invoke(this,
					$method_startSearchProfiling_3,
					null,
					712012104470456566L);
	    // The primitive long result arrives boxed as a Long and is unboxed here; a null result
	    // would throw NullPointerException.
	    return ((Long) result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of stopSearchProfiling(java.lang.Long, beldetia.jchem.cartridge.profiling.OraSearchProfile)
    public void stopSearchProfiling(java.lang.Long sessionId, OraSearchProfile oraSearchProfile)
	throws RemoteException
    {
	try {
	    
	    // The return value of invoke is ignored because the remote method is void.
	    ref.invoke(this,
		       $method_stopSearchProfiling_4,
		       new Object[] { sessionId, oraSearchProfile },
		       6103149932462934481L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /** Loads a class by name, rethrowing a missing class as NoClassDefFoundError. */ 
    static Class classForName(String s)
    {
	try
	{
	    return Class.forName(s);
	}
	catch (ClassNotFoundException e)
	{
	    // Turning the checked ClassNotFoundException into an Error lets the static initializer
	    // call this method while catching only NoSuchMethodException.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
