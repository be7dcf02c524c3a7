package beldetia.jchem.cartridge.rmi.impl;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.rmi.StructureFormatException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;
import org.apache.commons.logging.LogFactory;

public class RmiExceptionHandler  {

    private final static Logger logger = Logger.getLogger(RmiExceptionHandler.class.getName());

    private RmiExceptionHandler() {
    }

    public static Object handleError(Logger theirLoggers, Throwable throwable) throws
            RemoteException {
        if (theirLoggers.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, throwable.getMessage(), throwable);
        }
        for (int i = 0; i < JavaStoredProcExceptionHandler.handledExceptions.length; i++) {
            Class eClass = JavaStoredProcExceptionHandler.handledExceptions[i];
            handleException(eClass, throwable);
        }
        if (throwable instanceof RemoteException)
            throw (RemoteException) throwable;
        else
            throw new RemoteException(throwable.getMessage());
    }

    private static void handleException(Class classToHandle, Throwable throwable) throws RemoteException {
        Throwable cause = throwable;
        while (cause != null) {
            if (cause.getClass().equals(classToHandle)) {
                if (cause instanceof RemoteException)
                    throw (RemoteException) cause;

                throw new RemoteException(throwable.getMessage());
            }
            checkToConvert(cause);
            cause = cause.getCause();
        }
    }

    private static void checkToConvert(Throwable cause) throws RemoteException {
        if (cause instanceof MolFormatException) {
            MolFormatException mfe = (MolFormatException) cause;
            throw new StructureFormatException(mfe);
        }
    }

    /**
     * Handles the error.  If log is enabled, it logs the error.
     * 
     * @param log  The log for error logging.
     * @param throwable  The error cause that must be handled.
     * 
     * @return  (not specified, no return happens)
     * @throws  RemoteException
     */
    public static Object handleError(Log log, Throwable throwable) throws RemoteException {
        return handleError(log, null, throwable);
    }
    
    /**
     * Handles the error.  If log is enabled, the error is logged with
     * given message.
     * 
     * @param log  The log for error logging.
     * @param msg  (optional) The message used if the error is logged.
     *   if msg is null, then "Error in RMI call" is used.
     * @param throwable  The error cause that must be handled.
     * @return  (not specified, no return happens)
     * @throws  RemoteException
     */
    public static Object handleError(Log log, String msg, Throwable throwable)
    		throws RemoteException {
    	if ( log.isErrorEnabled() ) {
    		if ( msg == null )
    			msg = "Error in RMI call";
    		log.error(msg, throwable);
    	}
    	if ( throwable instanceof RemoteException ) {
    		throw (RemoteException) throwable;
        }
        throw new RemoteException(throwable.getMessage());
    }

    /**
     * Checks if the remote client is on the local host.
     * @param clientHost receives the client's host name in its first element
     * @return true if the client is on the local host, otherwise false
     */
    public static boolean isLocalClient(String[] clientHost) throws ServerNotActiveException, 
            UnknownHostException, SocketException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("BEGIN");
        }
        clientHost[0] = UnicastRemoteObject.getClientHost();
        InetAddress clientInetAddress = InetAddress.getByName(clientHost[0]);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("checking " + clientInetAddress + "...");
        }
        Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface netif = (NetworkInterface) networkInterfaces.nextElement();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("...against " + netif + "...");
            }
            Enumeration addresses = netif.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress localInetAddress = (InetAddress) addresses.nextElement();
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("...having " + localInetAddress + "...");
                }
                if (clientInetAddress.equals(localInetAddress)) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(clientInetAddress + " equals " + localInetAddress);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For debugging and testing only.
     */
    public static void main(String []args) throws UnknownHostException, SocketException, NoSuchAlgorithmException, RemoteException, LogConfigurationException {
    	handleError( LogFactory.getLog("valami"),new Exception("zazi") );
    }

}
