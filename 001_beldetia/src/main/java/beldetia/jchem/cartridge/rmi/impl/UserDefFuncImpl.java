/*
 * Runs a named JChemCartModule class for a remote caller. It splits one parameter string into
 * arguments, creates an instance of the class and returns the text of its doFunc result, with any
 * failure rethrown as a RemoteException.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.JChemCartModule;
import beldetia.jchem.cartridge.rmi.UserDefFunc;

import java.rmi.RemoteException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserDefFuncImpl implements UserDefFunc {

    private static final Log log = LogFactory.getLog(UserDefFuncImpl.class);

    public String single( String className, String paramDelimiter, String params) throws RemoteException {
        try {
            return singleUc(className, paramDelimiter, params);
        } catch ( Throwable throwable ) {
            RmiExceptionHandler.handleError(log, throwable);
            return null;
        }
    }

    public String singleUc(String className, String paramDelimiter, String params) throws Exception {
        // The class is loaded without static initialization. asSubclass throws ClassCastException
        // if it is not a JChemCartModule.
        Class clazz = Class.forName(className, false, UserDefFuncImpl.class.getClassLoader())
                .asSubclass(JChemCartModule.class);
        ArrayList aList = new ArrayList();
        // Splits on the literal delimiter, not a regex: "a,,b," with "," gives [a, "", b, ""]. A
        // null delimiter gives one argument, and a null params then fails at indexOf.
        if ( paramDelimiter != null ) {
            int idx = params.indexOf(paramDelimiter);
            while ( idx > -1 ) {
                aList.add(params.substring(0, idx));
                params = params.substring(idx + paramDelimiter.length());
                idx = params.indexOf(paramDelimiter);
            }
        }
        aList.add(params);
        String[] args = new String[ aList.size() ];
        for ( int i = 0; i < aList.size(); i++ ) {
            args[ i ] = ( String )aList.get( i );
        }
        // Needs an accessible no-argument constructor.
        Object instance = clazz.newInstance();
        return ((JChemCartModule) instance).doFunc(args).toString();
    }

}
