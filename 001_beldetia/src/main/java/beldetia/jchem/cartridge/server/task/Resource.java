package beldetia.jchem.cartridge.server.task;

import java.io.IOException;

/**
 * A resource held on behalf of a client, released by dispose.
 */
public interface Resource {

    void dispose() throws Exception;

    String getDescription() throws IOException;

    /**
     * The memory held by the resource in bytes, or null when unknown.
     */
    Long getMemoryUsage() throws Exception;
}
