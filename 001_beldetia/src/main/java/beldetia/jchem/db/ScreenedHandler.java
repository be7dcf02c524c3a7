/*
 * Accumulates the IDs found by screening. Each addUniqueScreened call adds the batch size to the
 * running total, records it as the latest count and merges the new IDs into a sorted vector of
 * distinct IDs. The getters report values only after setValid(true); otherwise they return null or
 * -1.
 */
package beldetia.jchem.db;

import beldetia.common.util.IntVector;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for screening of IDs.
 */
public class ScreenedHandler {

     private static final Logger logger = Logger.getLogger(ScreenedHandler.class.getName());

    /**
     * Kept in ascending order after every add, so that indexOfWithBinarySearch can be used for
     * lookups.
     */
    private IntVector uniqueScreened  = new IntVector();
    /**
     * Counts every screened id, repeats included. It grows both through addUniqueScreened and
     * through incTotalScreenedCount.
     */
    private int totalScreenedCount   = 0;
    private int latestScreenedCount = 0;

    private boolean valid  = false;
    
    /** Creates a new instance. */ 
    ScreenedHandler() {
    }

    void incTotalScreenedCount(int i){
        totalScreenedCount += i;
    }

    void addUniqueScreened(IntVector newScreenedVector) {
       if (logger.isLoggable(Level.FINEST)) {
           logger.finest("newScreenedVector="+newScreenedVector+", uniqueScreened="+uniqueScreened);
       }
       latestScreenedCount = newScreenedVector.size();
       totalScreenedCount += latestScreenedCount;

        if (uniqueScreened.size() == 0) { // empty vector, no need for binarySearch
            uniqueScreened.addAll(newScreenedVector);
            uniqueScreened.sort();
        } else {
            // Only ids missing from uniqueScreened are collected in helper before the merge.
            // Example: unique {2, 5} plus new {5, 9} gives helper {9}, unique {2, 5, 9}, and the
            // total grows by 2.
            int size = newScreenedVector.size();
            IntVector helper = new IntVector(size);
            int element;
            for (int i = 0; i < size ; i++){
                element = newScreenedVector.get(i);
                if (uniqueScreened.indexOfWithBinarySearch(element) == -1){
                    helper.add(element);
                }
            }
            if (logger.isLoggable(Level.FINEST)) {
                 logger.finest("helper="+helper);
            }

            uniqueScreened.addAll(helper);
            uniqueScreened.sort();
        }
        if (logger.isLoggable(Level.FINEST)) {
             logger.finest("uniqueScreened"+uniqueScreened);  
        }
        
    }

    /**
     * Returns the internal vector itself rather than a copy, or null while the handler is not
     * valid.
     */
    IntVector getUniqueScreened() {
        if (valid) { return uniqueScreened; }
        else { return null; }
    }
    
    int getLatestScreenedCount() {
        if (valid) { return latestScreenedCount; }
        else {return -1;}
    }
    
    int getUniqueScreenedCount() {
        if (valid) { return uniqueScreened.size(); }
        else {return -1;}
    }

    int getTotalScreenedCount() {
        if (valid) { return totalScreenedCount; }
        else {return -1;}
    }

    void setValid(boolean value) {
        this.valid = value;
    }

   boolean isValid() {
        return valid;
   }
}
