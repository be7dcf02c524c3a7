/*
 * Client-side proxy for the JchemSearch remote interface. Each method packs its arguments into an
 * Object array and passes them, with a reflected Method and a fixed operation hash, to invoke on
 * the inherited RemoteRef. It then casts or unboxes the returned Object. The Method objects are
 * looked up once in the static initializer, and the interface and parameter classes are loaded
 * lazily into shared static Class fields along the way. Errors follow RMI's contract:
 * RuntimeException and RemoteException pass through unchanged, and any other exception is wrapped
 * in UnexpectedException, because these methods declare only RemoteException.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.tunnel.search.SearchExecInfo;
import beldetia.jchem.cartridge.tunnel.search.SearchInfo;

import java.rmi.server.RemoteStub;

/**
 * Extends RemoteStub, so each instance carries its RemoteRef in the inherited field ref. Apart
 * from that reference, all state is the shared static method table.
 */
public final class JchemSearchImpl_Stub extends RemoteStub implements JchemSearch
{
    
    /**
     * Fixed serialization version. Stubs are passed by serialization, so changing this value stops
     * instances serialized with the old value from deserializing.
     */
    private static final long serialVersionUID = 2L;
    
    /**
     * Reflected interface methods handed to ref.invoke. Each is assigned only inside the static
     * initializer and is only read afterwards.
     */
    private static java.lang.reflect.Method $method_disposeSearch_0;
    
    private static java.lang.reflect.Method $method_getHitCount_1;
    
    private static java.lang.reflect.Method $method_getNextHits_2;
    
    private static java.lang.reflect.Method $method_getSearchExecInfo_3;
    
    private static java.lang.reflect.Method $method_hitColorAndAlign_4;
    
    private static java.lang.reflect.Method $method_search_5;
    
    private static java.lang.reflect.Method $method_searchReturnSearchId_6;
    
    /**
     * Cached Class objects for the interface and parameter types. Each is loaded the first time a
     * lookup needs it and reused by later lookups; for example, the Long class loaded for
     * disposeSearch is reused for getNextHits and getSearchExecInfo.
     */
    static java.lang.Class jchemSearchClass;
    
    static java.lang.Class longClass;
    
    static java.lang.Class searchInfoClass;
    
    static java.lang.Class stringClass;
    static
    {
        
        // All seven lookups share one try, so a single missing method aborts class initialization
        // and no method of the stub can be used.
        try {
            {
                // disposeSearch(Long). The interface class is resolved first and is loaded only
                // while its cache field is still null.
                $method_disposeSearch_0 
                        = (jchemSearchClass != null ? jchemSearchClass
                           : (jchemSearchClass 
                              = loadClass(
                                          "beldetia.jchem.cartridge.rmi.JchemSearch")))
                            .getMethod("disposeSearch",
                                       new java.lang.Class[] { (longClass != null ? longClass
                                                                : (longClass
                                                                   = loadClass(
                                                                               "java.lang.Long"))) });
            }
            {
                // getHitCount(SearchInfo). This is the first lookup to load the SearchInfo class,
                // which later lookups find cached.
                $method_getHitCount_1
                        = (jchemSearchClass != null ? jchemSearchClass
                           : (jchemSearchClass 
                              = loadClass(
                                          "beldetia.jchem.cartridge.rmi.JchemSearch")))
                            .getMethod("getHitCount",
                                       new java.lang.Class[] { (searchInfoClass != null ? searchInfoClass
                                                                : (searchInfoClass
                                                                   = loadClass(
                                                                               "beldetia.jchem.cartridge.tunnel.search.SearchInfo"))) });
            }
            {
                $method_getNextHits_2
                        = (jchemSearchClass != null ? jchemSearchClass
                           : (jchemSearchClass 
                              = loadClass(
                                          "beldetia.jchem.cartridge.rmi.JchemSearch")))
                            .getMethod("getNextHits",
                                       new java.lang.Class[] { (longClass != null ? longClass
                                                                : (longClass
                                                                   = loadClass(
                                                                               "java.lang.Long"))) });
            }
            {
                $method_getSearchExecInfo_3
                        = (jchemSearchClass != null ? jchemSearchClass
                           : (jchemSearchClass 
                              = loadClass(
                                          "beldetia.jchem.cartridge.rmi.JchemSearch")))
                            .getMethod("getSearchExecInfo",
                                       new java.lang.Class[] { (longClass != null ? longClass
                                                                : (longClass
                                                                   = loadClass(
                                                                               "java.lang.Long"))) });
            }
            {
                // hitColorAndAlign takes a SearchInfo and two Strings. The first String lookup
                // fills stringClass, and the second finds it already cached.
                $method_hitColorAndAlign_4
                        = (jchemSearchClass != null ? jchemSearchClass
                           : (jchemSearchClass 
                              = loadClass(
                                          "beldetia.jchem.cartridge.rmi.JchemSearch")))
                            .getMethod("hitColorAndAlign",
                                       new java.lang.Class[] { (searchInfoClass != null ? searchInfoClass
                                                                : (searchInfoClass
                                                                   = loadClass(
                                                                               "beldetia.jchem.cartridge.tunnel.search.SearchInfo"))), (stringClass != null ? stringClass
                                                                                                                                        : (stringClass
                                                                                                                                           = loadClass(
                                                                                                                                                       "java.lang.String"))), (stringClass != null ? stringClass
                                                                                                                                                                               : (stringClass
                                                                                                                                                                                  = loadClass(
                                                                                                                                                                                              "java.lang.String"))) });
            }
            {
                $method_search_5
                        = (jchemSearchClass != null ? jchemSearchClass
                           : (jchemSearchClass 
                              = loadClass(
                                          "beldetia.jchem.cartridge.rmi.JchemSearch")))
                            .getMethod("search",
                                       new java.lang.Class[] { (searchInfoClass != null ? searchInfoClass
                                                                : (searchInfoClass
                                                                   = loadClass(
                                                                               "beldetia.jchem.cartridge.tunnel.search.SearchInfo"))) });
            }
            {
                $method_searchReturnSearchId_6
                        = (jchemSearchClass != null ? jchemSearchClass
                           : (jchemSearchClass 
                              = loadClass(
                                          "beldetia.jchem.cartridge.rmi.JchemSearch")))
                            .getMethod("searchReturnSearchId",
                                       new java.lang.Class[] { (searchInfoClass != null ? searchInfoClass
                                                                : (searchInfoClass
                                                                   = loadClass(
                                                                               "beldetia.jchem.cartridge.tunnel.search.SearchInfo"))) });
            }
        } catch (java.lang.NoSuchMethodException e) {
            // A NoSuchMethodException means the interface lacks a method with the looked-up
            // signature. It is rethrown as an Error because a static initializer cannot throw
            // checked exceptions.
            throw new java.lang.NoSuchMethodError(
                                                  "stub class initialization failed");
        }
    }
    
    /**
     * Every call on this stub is carried through the RemoteRef supplied here.
     */
    public JchemSearchImpl_Stub(java.rmi.server.RemoteRef ref) {
        super(ref);
    }
    
    /**
     * Loads a class by name through Class.forName and converts ClassNotFoundException into
     * NoClassDefFoundError with the same message. This lets it run inside the static initializer,
     * which cannot throw checked exceptions.
     */
    static java.lang.Class loadClass(java.lang.String className) {
        try {
            return java.lang.Class.forName(className);
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
    
    public void disposeSearch(java.lang.Long $param_Long_1)
        throws java.rmi.RemoteException {
        try {
            // The last argument is the operation hash that identifies disposeSearch to the remote
            // side. It must match what the server expects for this signature, so it cannot be
            // changed on its own. No result is read because the method is void.
            ref.invoke(this, $method_disposeSearch_0,
                       new java.lang.Object[] { $param_Long_1 },
                       -3897939293070083781L);
        } catch (java.lang.RuntimeException e) {
            // Runtime exceptions, including those the RMI layer rethrows from the server, pass
            // through unchanged.
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            // This method's throws clause allows no other checked exception, so any other is
            // wrapped in UnexpectedException, a RemoteException subclass, with the original kept
            // as the cause.
            throw new java.rmi.UnexpectedException(
                                                   "undeclared checked exception",
                                                   e);
        }
    }
    
    /**
     * Forwards getHitCount. The remote int result arrives boxed.
     */
    public int getHitCount(SearchInfo $param_SearchInfo_1)
        throws java.rmi.RemoteException {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getHitCount_1,
                                                  new java.lang.Object[] { $param_SearchInfo_1 },
                                                  1492937037217917172L);
            // The result is cast to Integer and unboxed to match the declared int return type.
            return ((java.lang.Integer) $result).intValue();
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException(
                                                   "undeclared checked exception",
                                                   e);
        }
    }
    
    public int[] getNextHits(java.lang.Long $param_Long_1)
        throws java.rmi.RemoteException {
        try {
            // The hash passed here identifies getNextHits. It differs from the hashes of the other
            // methods that take a Long, so the remote side can tell them apart even though they
            // share a parameter type.
            java.lang.Object $result = ref.invoke(this, $method_getNextHits_2,
                                                  new java.lang.Object[] { $param_Long_1 },
                                                  8271762727294042903L);
            // The result is cast to int[]. Casting a null result gives null, so a null batch from
            // the server reaches the caller as null.
            return (int[]) $result;
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException(
                                                   "undeclared checked exception",
                                                   e);
        }
    }
    
    public SearchExecInfo getSearchExecInfo(java.lang.Long $param_Long_1)
        throws java.rmi.RemoteException {
        try {
            // Forwards getSearchExecInfo with the same single Long argument. The hash selects this
            // method on the remote side.
            java.lang.Object $result = ref.invoke(this, $method_getSearchExecInfo_3,
                                                  new java.lang.Object[] { $param_Long_1 },
                                                  -2215388929628051759L);
            // The result is cast to SearchExecInfo. A null result, which the server returns when
            // it has no stored info, reaches the caller as null.
            return (SearchExecInfo) $result;
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException(
                                                   "undeclared checked exception",
                                                   e);
        }
    }
    
    public java.lang.String[] hitColorAndAlign(SearchInfo $param_SearchInfo_1,
                                               java.lang.String $param_String_2,
                                               java.lang.String $param_String_3)
        throws java.rmi.RemoteException {
        try {
            // All three arguments travel in one Object array, in the order the interface declares
            // them: query info, rowid string, option string.
            java.lang.Object $result = ref.invoke(this, $method_hitColorAndAlign_4,
                                                  new java.lang.Object[] { $param_SearchInfo_1,
                                                                           $param_String_2,
                                                                           $param_String_3 },
                                                  3419677236386374551L);
            // The exported MRV strings are cast back to a String array. A null result reaches the
            // caller as null.
            return (java.lang.String[]) $result;
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException(
                                                   "undeclared checked exception",
                                                   e);
        }
    }
    
    public TableScan search(SearchInfo $param_SearchInfo_1)
        throws java.rmi.RemoteException {
        try {
            // Forwards search. The returned object is whatever the RMI layer delivers for the
            // server's TableScan result.
            java.lang.Object $result = ref.invoke(this, $method_search_5,
                                                  new java.lang.Object[] { $param_SearchInfo_1 },
                                                  -2150624512488096370L);
            // The result is cast to the TableScan interface, so callers never depend on the
            // concrete scan class.
            return (TableScan) $result;
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException(
                                                   "undeclared checked exception",
                                                   e);
        }
    }
    
    public java.lang.Long searchReturnSearchId(SearchInfo $param_SearchInfo_1)
        throws java.rmi.RemoteException {
        try {
            // Forwards searchReturnSearchId. The server returns the new scan's Task id, or -1 when
            // starting the search failed and its handler returned.
            java.lang.Object $result = ref.invoke(this, $method_searchReturnSearchId_6,
                                                  new java.lang.Object[] { $param_SearchInfo_1 },
                                                  -2079940323839910556L);
            // The boxed Long is passed through as is. Callers use this value as the key for
            // getNextHits, getSearchExecInfo and disposeSearch.
            return (java.lang.Long) $result;
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            // As in every method here, a checked exception outside the declared RemoteException is
            // wrapped rather than thrown directly.
            throw new java.rmi.UnexpectedException(
                                                   "undeclared checked exception",
                                                   e);
        }
    }
    
}
