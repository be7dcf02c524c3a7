/*
 * Client-side proxy for the Dml remote interface: each Dml method forwards its arguments through
 * the RemoteRef given to the constructor, names the target by a reflected Method plus a long
 * operation hash, and casts the reply to the declared return type. The reflected Methods are
 * resolved once, when the class initializes, and every instance shares them. Checked exceptions
 * the interface does not declare are wrapped in UnexpectedException, except in isInsertable, which
 * declares Exception and lets whatever invoke throws pass unchanged.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.tunnel.InsertFpReqData;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class DmlImpl_Stub extends RemoteStub implements Dml {
   private static final long serialVersionUID = 2L;
   /**
    * Resolves to Dml.createInsertData(InsertFpReqData); only the parameter type separates it from
    * createInsertDataMethod, because both look up the same method name.
    */
   private static Method createInsertFpDataMethod;
   private static Method createInsertDataMethod;
   private static Method createMultiInsertDataMethod;
   private static Method isInsertableMethod;
   /**
    * Class handles that start null and are filled by the static block; its null checks load each
    * class on first use and reuse it for later lookups.
    */
   static Class dmlClass;
   static Class insertFpReqDataClass;
   static Class insertReqDataClass;
   static Class stringClass;

   static {
      // Every lookup must succeed: a missing method becomes NoSuchMethodError and a missing class
      // becomes NoClassDefFoundError, so the class fails to initialize instead of holding a null
      // Method.
      try {
         createInsertFpDataMethod = (dmlClass != null
            ? dmlClass
            : (dmlClass = loadClass("beldetia.jchem.cartridge.rmi.Dml")))
            .getMethod("createInsertData", new Class[]{insertFpReqDataClass != null
            ? insertFpReqDataClass
            : (insertFpReqDataClass = loadClass("beldetia.jchem.cartridge.tunnel.InsertFpReqData"))});
         createInsertDataMethod = (dmlClass != null
            ? dmlClass
            : (dmlClass = loadClass("beldetia.jchem.cartridge.rmi.Dml")))
            .getMethod("createInsertData", new Class[]{insertReqDataClass != null
            ? insertReqDataClass
            : (insertReqDataClass = loadClass("beldetia.jchem.cartridge.tunnel.InsertReqData"))});
         createMultiInsertDataMethod = (dmlClass != null
            ? dmlClass
            : (dmlClass = loadClass("beldetia.jchem.cartridge.rmi.Dml")))
            .getMethod("createMultiInsertData", new Class[]{insertReqDataClass != null
            ? insertReqDataClass
            : (insertReqDataClass = loadClass("beldetia.jchem.cartridge.tunnel.InsertReqData"))});
         isInsertableMethod = (dmlClass != null
            ? dmlClass
            : (dmlClass = loadClass("beldetia.jchem.cartridge.rmi.Dml")))
            .getMethod("isInsertable", new Class[]{stringClass != null
            ? stringClass
            : (stringClass = loadClass("java.lang.String")), Integer.TYPE});
      } catch (NoSuchMethodException e) {
         throw new NoSuchMethodError("stub class initialization failed");
      }
   }

   public DmlImpl_Stub(RemoteRef ref) {
      super(ref);
   }

   /**
    * Turns ClassNotFoundException into an unchecked error so it can be used inside the static
    * block's expressions, whose catch handles only NoSuchMethodException.
    */
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   public InsertRespData createInsertData(InsertFpReqData data) throws RemoteException {
      try {
         // The long constant is the operation hash RemoteRef.invoke takes with the Method; each
         // method here passes its own fixed value.
         return (InsertRespData)this.ref.invoke(this, createInsertFpDataMethod, new Object[]{data}, -2858701486570399949L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public InsertRespData createInsertData(InsertReqData data) throws RemoteException {
      try {
         return (InsertRespData)this.ref.invoke(this, createInsertDataMethod, new Object[]{data}, 7778208450385567289L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public InsertRespData[] createMultiInsertData(InsertReqData data) throws RemoteException {
      try {
         // Same call pattern as createInsertData, but the reply is cast to an InsertRespData
         // array.
         return (InsertRespData[])this.ref.invoke(this, createMultiInsertDataMethod, new Object[]{data}, -536503150648241792L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public boolean isInsertable(String tableName, int mode) throws Exception {
      // The int is boxed because invoke takes an Object array, and the reply is cast to Boolean
      // and unboxed; nothing is wrapped here because the method declares Exception.
      return (Boolean)this.ref.invoke(this, isInsertableMethod, new Object[]{tableName, new Integer(mode)}, -2935845755309512303L);
   }
}
