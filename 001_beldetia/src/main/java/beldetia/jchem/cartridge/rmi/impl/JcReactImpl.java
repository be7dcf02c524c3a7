/*
 * Runs chemical reactions for remote callers. A JCartReactor is started with a bounded queue, and
 * a ReactProductsImpl built on that same queue is handed back as the product source. react returns
 * that handle for chunked reading. reactSimple reads only the first batch, disposes the handle and
 * returns the first string. Both methods log their inputs at FINE level and pass any failure to
 * RmiExceptionHandler, returning null if the handler does not throw. main runs one sample reaction
 * through reactSimple.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.JcReact;
import beldetia.jchem.cartridge.rmi.ReactProducts;
import beldetia.jchem.cartridge.servlets.react.JCartReactor;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.interop.InteropUtil;
import beldetia.jchem.interop.reactor.InteropReactOption;
import beldetia.jchem.cartridge.oresident.util.CxOptions;

import java.rmi.RemoteException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JcReactImpl implements JcReact {
	
    private static Logger logger = Logger.getLogger(JcReactImpl.class.getName());

    /**
     * Calls reactUc with separateOutMols false and chunk size 0. The finally block disposes the
     * handle even when reading fails. A null batch means no products and yields null; otherwise
     * only the first element of the batch is returned.
     */
    @Override
    public String reactSimple(String reaction, String[] reactantArray, String options,
            boolean oldJcReact, SessionInfo userInfo) throws RemoteException {
        if (logger.isLoggable(Level.FINE)) {
            // Reactants are joined with ";" only for the log line, e.g. {"A","B"} gives "A;B".
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < reactantArray.length; i++) {
                String reactant = reactantArray[i];
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(reactant);
            }
            logger.fine("reaction=" + reaction + ", reactants=" + sb.toString() + ", options=" + options + ", oldJcReact=" + oldJcReact + ", userId=" + userInfo);
        }
        try {
            String[] result = null;
            ReactProducts rp = reactUc(reaction, reactantArray, options, oldJcReact, false, userInfo, 0);
            try {
                result = rp.getNextProducts();
            } finally {
                rp.dispose();
            }
            if (result == null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("No products");
                }
                return null;
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Returning " + result[0]);
            }
            return result[0];
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }

    /**
     * Unlike reactSimple, this method returns the handle without disposing it, leaving the caller
     * to read from it and dispose it.
     */
    @Override
    public ReactProducts react(String reaction, String[] reactantArray, String options,
            boolean oldJcReact, boolean separateOutMols, SessionInfo userInfo,
            int resultChunkSize) throws RemoteException {
        if (logger.isLoggable(Level.FINE)) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < reactantArray.length; i++) {
                String reactant = reactantArray[i];
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(reactant);
            }
            logger.fine("reaction=" + reaction + ", reactants=" + sb.toString()
                    + ", options=" + options + ", oldJcReact=" + oldJcReact 
                    + ", userId=" + userInfo + ", separateOutMols=" + separateOutMols
                    + ", resultChunkSize=" + resultChunkSize);
        }
        
        try {
            // The chunk size and the separateOutMols flag are passed straight through to the
            // product handle and the reactor.
            ReactProducts rp = reactUc(reaction, reactantArray, options, oldJcReact,
                    separateOutMols, userInfo, resultChunkSize);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Returning ReactProducts");
            }
            return rp;
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }
    
    /**
     * Parses the options string against the reactor's known option names, then starts the reactor
     * before building the handle. Any failure from start onward stops the reactor before
     * rethrowing, so no started reactor is left without a handle.
     */
    private ReactProducts reactUc(String reaction, String[] reactantArray, String options,
            boolean oldJcReact, boolean separateOutMols, SessionInfo userInfo,
            int resultChunkSize) throws Throwable {
        
        CxOptions jcOptions = new CxOptions(InteropReactOption.getNames(), options);
        // Queue capacity scales with processor count, e.g. 4 processors give 4000 slots. The same
        // queue instance is given to both the reactor and ReactProductsImpl.
        LinkedBlockingQueue<String> lbq = new LinkedBlockingQueue<String>(1000 * Runtime.getRuntime().availableProcessors());
        JCartReactor jcartReactor = new JCartReactor(reaction, reactantArray, jcOptions, separateOutMols, userInfo, lbq, oldJcReact);
        try {
            jcartReactor.start();
            String taskDescription = "reaction=" + reaction + ", reactants="
                    + InteropUtil.flattenStringArray(reactantArray) + ", options=" + options;
            // The usrOpId value comes from the parsed options, and the task description repeats
            // the call's inputs in readable form.
            ReactProductsImpl products = new ReactProductsImpl(userInfo,
                    jcOptions.getStringValue("usrOpId"), taskDescription,
                    lbq, jcartReactor, resultChunkSize);
            return products;
        } catch (Throwable t) {
            jcartReactor.stop();
            throw t;
        }
        
    }

    /**
     * Sample run with null options and a null session; a RemoteException prints its stack trace
     * and exits with status 1.
     */
    public static void main(String[] args) {
        String reactionString = "[Cl:2][C:1]=O.[#7:3][H:4]>>[#7:3][C:1]=O.[Cl:2][H:4]";
        String[] reactants = new String[]{"ClC(=O)CC1=CC(=CC=C1)C(Cl)=O", "CC(N)CN"};
        JcReactImpl jcReactImpl = new JcReactImpl();
        try {
            String p = jcReactImpl.reactSimple(reactionString, reactants, null, false, null);
            System.out.println(p);
        } catch (RemoteException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    
}
