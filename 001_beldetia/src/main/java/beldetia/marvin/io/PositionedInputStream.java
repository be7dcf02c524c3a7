package beldetia.marvin.io;

import java.io.InputStream;

/**
 * An input stream that knows how many bytes have been read from it.
 */
public abstract class PositionedInputStream extends InputStream {

    /**
     * Returns the number of bytes read so far (the position of the next byte).
     */
    public abstract long getFilePointer();
}
