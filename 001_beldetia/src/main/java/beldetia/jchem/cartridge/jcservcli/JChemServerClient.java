/*
 * Declares a client that calls a named server function with byte parameters, reads further result
 * bytes by chunk size, and cleans up.
 */
package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.batch.BatchInfo;

public interface JChemServerClient {
    byte[] call(String funcName, byte[] funcParams, BatchInfo batchInfo) throws Exception;
    public byte[] call(String funcName, byte[] funcParams, int hitCount) throws Exception;
    public byte[] readMore(int chunkSize) throws Exception;
    public void cleanup();
}
