package beldetia.jchem.db.cdmarkush;

import beldetia.sss.screen.CombinedFingerprint;

/**
 * An object created from a Markush structure, which can supply data and
 * fingerprints for inserting into the DB.
 */
public interface CDMarkushToDB {

    
    /**
     * Get the data stored in the CD_MARKUSH table.
     * 
     * @return data 
     * @throws IllegalArgumentException thrown when data could not be packed 
     *                                  to binary, typically unable to write 
     *                                  the Markush to ObjectOutputStream.
     */
    public byte[] getData() throws IllegalArgumentException;
    
    /**
     * Calculates combined fingerprints of a Markush structure.
     * 
     * @param cfp the CombinedFingerprint object to calculate the 
     *            fingerprints with
     * @return int[ ][ ] array consisting of fingerprints of the 
     *                   given Markush structure
     * @throws IllegalArgumentException thrown when error occurs in 
     *                                  fingerprint calculation
     */
    public int[][] calcFingerprints(CombinedFingerprint cfp) throws IllegalArgumentException;    

}
