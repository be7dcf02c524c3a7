package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.batch.BatchInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ResponseReader reads the responses sent by the JChem Service.
 */
public class ResponseReader implements Debug {

    /** Message logging object. */
    private static final JCartLogger logger = JCartLogger.getLogger(ResponseReader.class);

    ////////////////
    // attributes //
    ////////////////

    /** Max number of chars to be read in at the end of the stream to detect
     * errors that have been sent to the jchem client. */
    public static final int MAX_ERRMSG_LEN = 400;

    /** Byte buffer used to store response from the jchem service. */
    private static final ByteArrayOutputStream rxBuffer
        = new ByteArrayOutputStream(100 * 1024);

    /** The input stream being read. */
    private InputStream in;

    /** Valid if <code>lastByte</code> contains valid data. */
    private boolean lastByteValid = false;

    /** The last byte of the former buffer being read. */
    private byte lastByte;

    /** Temporary buffer used to receive data from the JChem Service. */
    private byte[] tmpBuffer = new byte[1000 * 4096];

    /** Holds the last MAX_ERRMSG_LEN bytes received, used to extract a
     * possible error message. */
    private ByteArrayOutputStream backupBuffer
        = new ByteArrayOutputStream(MAX_ERRMSG_LEN);

    /////////////////
    // constructor //
    /////////////////

    public ResponseReader(final InputStream in) {
        if (logger.isDebugEnabled()) {
            logger.debug("constructor called");
        }
        this.in = in;
    }

    ////////////////////////////
    // public instance method //
    ////////////////////////////

    /**
     * Calls read() with <code>Integer.MAX_VALUE</code> as first parameter.
     */
    public void read() throws Exception {
        // Keeps reading until EOF, because rxBuffer cannot reach Integer.MAX_VALUE bytes first.
        read(Integer.MAX_VALUE);
    }

    /**
     * Reads from the input stream.
     *
     * @param nrRequestedBytes the number of bytes to be read
     *
     * @throws Exception Exception thrown during reading from the input stream.
     */
    public void read(final int nrRequestedBytes) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("nrRequestedBytes=" + nrRequestedBytes);
        }

        // Zero is allowed: the loop below never runs and rxBuffer is just emptied.
        if (nrRequestedBytes < 0) {
            throw new IllegalArgumentException(
                "nrRequestedBytes must be greater than or equal to 0"
            );
        }

        // rxBuffer is static, so every ResponseReader shares it; the reset drops whatever an
        // earlier read or reader left in it.
        rxBuffer.reset();

        // A reader whose stream hit EOF has in set to null, so later reads return at once with an
        // empty rxBuffer.
        if (in == null) {   /* Nothing to be read. */
            return;
        }

        while (rxBuffer.size() < nrRequestedBytes) {
            // read the minimum of the size of tmpBuffer and the
            // size so that rxBuffer.size() + size
            // equals nrRequestedBytes
            final int extraByte = lastByteValid ? 0 : 1;
            // The final byte of each chunk is held back in lastByte, so rxBuffer never holds the
            // stream's last byte (the status byte). Before anything is held, one extra byte is
            // asked for. Example: nrRequestedBytes=10 on a fresh reader asks for 11; 10 go to
            // rxBuffer and 1 is held.
            final int toBuffer = (int) Math.min(
                (long) tmpBuffer.length,
                (long) nrRequestedBytes - rxBuffer.size() + extraByte
            );
            // May return fewer bytes than toBuffer; the loop repeats until the count is reached or
            // EOF.
            final int r = in.read(tmpBuffer, 0, toBuffer);

            if (logger.isDebugEnabled()) {
                logger.debug("read count=" + r);
            }

            // A zero-length read carries no data and leaves lastByte as it is, so just try again.
            if (r == 0) {
                continue;
            }

            if (r == -1) {   /* EOF. */
                try {
                    // Call close within a separate try-block, as we also want
                    // to call checkForException().
                    in.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                in = null;

                // At this point lastByte is the stream's final byte, which checkForException
                // tests.
                checkForException();

                break;
            }

            // transfer the last byte that was read to rxBuffer
            if (lastByteValid) {
                // The byte held from the previous chunk goes in ahead of the new chunk, so the
                // order of bytes is kept.
                rxBuffer.write(lastByte);
            }

            lastByteValid = true;

            // transfer everything but the last byte
            rxBuffer.write(tmpBuffer, 0, r - 1);

            // Held back until the next chunk arrives or EOF shows it was the last byte.
            lastByte = tmpBuffer[r - 1];

            // Keep the tail of the stream for error detection
            backupBytes(r);
        }
    }

    /**
     * Saves the last MAX_ERRMSG_LEN received bytes in <code>backupBuffer</code>.
     */
    protected void backupBytes(final int r) {
        // Example: 300 bytes kept and r=250 gives fromNewLen=250 and fromOldLen=min(300,150)=150,
        // so the last 150 old bytes plus tmpBuffer[0..250) are kept, 400 in total.
        final byte[] oldBytes = backupBuffer.toByteArray();
        backupBuffer.reset();

        final int fromNewLen = Math.min(r, MAX_ERRMSG_LEN);
        final int fromOldLen = Math.min(
            oldBytes.length, MAX_ERRMSG_LEN - fromNewLen
        );

        if (fromOldLen > 0) {
            final int oldStartIdx = oldBytes.length - fromOldLen;
            backupBuffer.write(oldBytes, oldStartIdx, fromOldLen);
        }

        backupBuffer.write(tmpBuffer, r - fromNewLen, fromNewLen);
    }

    /**
     * Process the received data.
     *
     * @param batchInfo the BatchInfo associated with the JCS batch query
     *
     * @throws Exception Exception thrown if process() throws an exception.
     */
    protected void processBatchReceiveBuffer(final BatchInfo batchInfo)
            throws Exception {
        // Does nothing without a result processor; rxBuffer is cleared only after process returns
        // normally.
        if (batchInfo != null && batchInfo.getResultProcessor() != null) {
            final byte[] b = rxBuffer.toByteArray();

            batchInfo.getResultProcessor().process(b);

            rxBuffer.reset();
        }
    }

    /**
     * It checks the very last few received bytes for a possible
     * JChemServer error. If there was no error, then the last byte must be
     * zero.
     *
     * @throws Exception Exception thrown if there was a server side error.
     */
    private void checkForException() throws Exception {
        // A zero final byte means success; any other value turns the kept tail into the error
        // text.
        if (lastByte == 0) { /* No error. */
            return;
        }

        final byte[] msg = backupBuffer.toByteArray();

        final int errMsgLength = Math.min(MAX_ERRMSG_LEN, msg.length);

        // Decoded with the platform default charset.
        final String errorString = new String(
            msg, msg.length - errMsgLength, errMsgLength
        );

        if (errorString != null) {
            throw new Exception(
                "The following exception has been thrown in "
                    + "JChemServer:\n" + errorString
            );
        }
    }

    ///////////////
    // accessors //
    ///////////////

    protected ByteArrayOutputStream getRxBuffer() {
        if (logger.isDebugEnabled()) {
            logger.debug(
                "returning rxBuffer containing " + rxBuffer.size()
            );
        }
        // Returns the shared static buffer itself; its contents change on the next read by any
        // reader.
        return rxBuffer;
    }

    public void cleanup() {
        // After EOF in is already closed and null, so nothing is done.
        if (in != null) {
            try {
                in.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

}
