/*
 * Serves reaction products to a remote caller in chunks, pulling them from a blocking queue that a
 * JCartReactor fills. Each getNextProducts call blocks until it gathers resultChunkSize products
 * or reaches the queue's POISON marker. After the marker, productQueue is set to null and every
 * later call returns null. A Throwable found in the queue is stored in error and rethrown on every
 * later call. dispose unexports the task and then stops the reactor.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.ReactProducts;
import beldetia.jchem.cartridge.servlets.react.JCartReactor;
import beldetia.jchem.cartridge.tunnel.SessionInfo;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReactProductsImpl extends RemoteTask implements ReactProducts {

    private static Logger logger = Logger.getLogger(ReactProductsImpl.class.getName());
    /**
     * Set to null once POISON is taken, which is how later calls know the stream has ended.
     */
    private LinkedBlockingQueue<String> productQueue;
    private JCartReactor jCartReactor;
    private int resultChunkSize;
    /**
     * Set only from a Throwable taken off the queue and never cleared.
     */
    private Throwable error;


    public ReactProductsImpl(SessionInfo userInfo, String userAssignedOpId,
            String taskDescription, LinkedBlockingQueue<String> productQueue,
            JCartReactor jCartReactor, int resultChunkSize)
            throws IOException {
        super(userInfo, userAssignedOpId, taskDescription);
        this.productQueue = productQueue;
        this.jCartReactor = jCartReactor;
        this.resultChunkSize = resultChunkSize;
    }

    public String[] getNextProducts() throws RemoteException {
        try {
            // An earlier error is rethrown here. The end marker gives null without touching the
            // queue, because take on a drained queue would block.
            if (hasPreviousMarkerOrError()) {
                return null;
            }
            ArrayList<String> newProducts = new ArrayList<String>();
            String product = getNextProductFromQueue();
            StringBuffer debugBuffer = null;
            if (logger.isLoggable(Level.FINE)) {
                debugBuffer = new StringBuffer();
            }
            // With chunk size 3 and queue a,b,c,d,POISON, the first call returns [a,b,c], the
            // second returns [d] through returnLeftOver, and the third returns null. If
            // resultChunkSize is zero or less, the size check never matches, so one call drains
            // everything up to the marker.
            while (product != null) { //can be only a real product, never the poison marker
                if (debugBuffer != null) {
                    if (debugBuffer.length() > 0) {
                        debugBuffer.append(";");
                    }
                    debugBuffer.append(product);
                }
                newProducts.add(product);
                if (newProducts.size() == resultChunkSize) {
                    //create arry as ArrayList cannot be serialized
                    String prodArray[] = new String[newProducts.size()];
                    newProducts.toArray(prodArray);
                    if (debugBuffer != null) {
                        logger.fine("Returning " + debugBuffer.toString());
                    }
                    return prodArray;
                }
                product = getNextProductFromQueue();
            }
            return returnLeftOver(newProducts);
        } catch (Throwable t) {
            // If a queued error arrives mid-chunk, the products already collected in this call are
            // dropped. handleError always throws a RemoteException, so the null return is never
            // reached.
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }

    private boolean hasPreviousMarkerOrError() throws Throwable {
        // A stored error is checked before the end marker, so a failure keeps being reported even
        // after the queue was cleared.
        if (error != null) {
            throw error;
        }
        return productQueue == null;
    }

    private String getNextProductFromQueue() throws Throwable {
        // Blocks until the reactor puts something in the queue. The POISON check uses identity, so
        // only that exact object ends the stream.
        Object obj = productQueue.take();
        if (obj == JCartReactor.POISON) {
            productQueue = null; //mark normal stop (end of collection)
            return null;
        }
        if (obj instanceof Throwable) {
            error = (Throwable) obj;
            throw error;
        }
        return (String) obj;
    }

    private String[] returnLeftOver(ArrayList<String> newProducts) {
        if (newProducts.size() > 0) {
            String prodArray[] = new String[newProducts.size()];
            newProducts.toArray(prodArray);
            if (logger.isLoggable(Level.FINE)) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < prodArray.length; i++) {
                    String prod = prodArray[i];
                    if (sb.length() > 0) {
                        sb.append(";");
                    }
                    sb.append(prod);
                }
                logger.fine("Returning " + sb.toString());
            }
            return prodArray;
        }
        // Reached when the marker came first, so a call that finds no products at all returns null
        // rather than an empty array.
        return null;
    }

    public void dispose() throws RemoteException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("dispose called");
        }
        
        try {
            // RemoteTask.dispose unexports the object. Stopping the reactor is in the finally
            // block so it runs even when that fails. If both fail, the second RemoteException
            // replaces the first.
            super.dispose();
        } catch (Throwable tbl) {
            RmiExceptionHandler.handleError(logger, tbl);
        } finally {
            try {
                jCartReactor.stop();
            } catch (Throwable tbl) {
                RmiExceptionHandler.handleError(logger, tbl);
            }
        }
    }

    public Long getMemoryUsage() throws Exception {
        return null;
    }
}
