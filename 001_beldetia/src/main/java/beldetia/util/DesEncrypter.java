package beldetia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the decryption of resources that the library ships encrypted (the built-in logP
 * training set of {@code LogPTrainer}). The encrypted resources and their key are not part of this
 * build and no decryption is provided: {@link #decrypt} always fails, so the callers take their
 * path for a missing resource.
 */
public class DesEncrypter {

    private DesEncrypter() {
    }

    /**
     * @throws IOException always: decryption is not available in this build
     */
    public static InputStream decrypt(InputStream in, String key) throws IOException {
        throw new IOException("Encrypted resources are not available in this build");
    }
}
