package beldetia.jchem.db.cdmarkush;

import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * A collection of static methods, constants helpful when implementing the
 * {@link CDMarkushHandler} and {@link CDMarkushHandlerDefault} interfaces.
 */
public class CDMarkushUtil {
    
    /**
     * Codes for storing information about Markush in the CD_MARKUSH table.
     */
    public enum MarkushCode {
        /**
         * Markush structure is searchable.
         */
        OK((byte) 0),
        /**
         * Markush structure is unsearchable.
         */
        UNSEARCHABLE((byte) 1);

        private byte code;

        /**
         * Internal constructor.
         *
         * @param code the internal code (stored after the magic bytes
         *             of the Markush data).
         */
        MarkushCode(byte code) {
            this.code = code;
        }

        /**
         * Get the internal code.
         *
         * @return the byte code (stored after the magic bytes).
         */
        public byte getAsByte() {
            return code;
        }

        /**
         * Construct from internal code.
         *
         * @param b the internal code
         * @return the corresponding MarkushCode or null in case of unknown b
         */
        public static MarkushCode valueOf(byte b) {
            MarkushCode[] values = values();
            for (MarkushCode value : values) {
                if (value.getAsByte() == b) return value;
            }
            return null;
        }
    }

    /**
     * Determine whether the Markush structure is searchable or not.
     * An unsearchable Markush can not be enumerated or used in search.
     *
     * @param structure the Markush structure
     * @return the MarkushCode indicating searchable or unsearchable
     */
    public static MarkushCode calcMarkushCode(Molecule structure) {
        return (ExpansionUtil.isSearchable(structure))
                ? MarkushCode.OK : MarkushCode.UNSEARCHABLE;
    }

    /**
     * Prepend magic bytes and a Markush code byte.
     *
     * @param data the original data
     * @param magic the magic bytes
     * @param code the markush code
     * @return a new byte[] having a prefix [magic byte[]] [code] before
     *         the original data.
     */
    public static byte[] prependMagicBytes(byte[] data, byte[] magic, MarkushCode code) {
        byte[] ret = new byte[magic.length + 1 + data.length];
        System.arraycopy(magic, 0, ret, 0, magic.length);
        ret[magic.length] = code.getAsByte();
        System.arraycopy(data, 0, ret, magic.length + 1, data.length);
        return ret;
    }

    /**
     * Check the prefix of data for magic bytes.
     * 
     * @param data the data to be checked (typically, the first param
     *             of {@link CDMarkushHandler#isCompatible}).
     * @param magic the magic byte sequence, ending with a zero byte
     * @return true if data starts with magic, otherwise false
     */
    public static boolean checkMagicBytes(byte[] data, byte[] magic) {
        return Arrays.equals(extractMagicBytes(data, magic.length), magic);
    }

    /**
     * Extract the bytes up to and including the first zero byte from data.
     * 
     * @param data the data to be checked (typically, the first param
     *             of {@link CDMarkushHandler#isCompatible}).
     * @param maxLength the maximum number of bytes to be extracted
     * @return the prefix of data up to and including the first zero byte
     *         or null if no zero byte can be found
     */
    public static byte[] extractMagicBytes(byte[] data, int maxLength) {
        int retLen = 0;
        while (retLen < data.length && retLen < maxLength) {
            if (data[retLen++] != 0) continue;
            byte[] ret = new byte[retLen];
            System.arraycopy(data, 0, ret, 0, retLen);
            return ret;
        }
        return null;
    }

    /**
     * Convert the bytes to something printable: letters, digits, space
     * are kept as is, other bytes are encoded as <code>(#xy)</code>
     * where <code>xy</code> is the lower case hex representation of
     * the byte.
     *
     * @param data the data to be converted
     * @return data as a printable string
     */
    public static String toString(byte[] data) {
        return toString(data, data.length);
    }

    /**
     * Convert the bytes to something printable: letters, digits, space
     * are kept as is, other bytes are encoded as <code>(#xy)</code>
     * where <code>xy</code> is the lower case hex representation of
     * the byte.
     *
     * @param data the data to be converted
     * @param maxLength the maximum number of bytes to be converted
     * @return data as a printable string
     */
    public static String toString(byte[] data, int maxLength) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < data.length && i < maxLength; i++) {
            char ci = (char) data[i];
            if (Character.isLetterOrDigit(ci) || ci == ' ') {
                ret.append(ci);
            } else {
                ret.append("(#")
                        .append(Integer.toHexString((data[i] >> 4) & 0xf))
                        .append(Integer.toHexString(data[i] & 0xf))
                        .append(") ");
            }
        }
        return ret.toString();
    }

    /**
     * Find a {@link CDMarkushHandlerDefault} implementation on the classpath.
     * 
     * @return the default CDMarkushHandler
     * @throws ServiceConfigurationError if none or multiple implementations
     *                                   can be found 
     */
    public static CDMarkushHandler getDefaultHandler() throws ServiceConfigurationError {
        ServiceLoader<CDMarkushHandlerDefault> serviceLoader
                = ServiceLoader.load(CDMarkushHandlerDefault.class);

        Iterator<CDMarkushHandlerDefault> iterator = serviceLoader.iterator();

        if (!iterator.hasNext()) {
            throw new ServiceConfigurationError("No implementation found for "
                    + CDMarkushHandlerDefault.class.getCanonicalName());
        }

        CDMarkushHandler ret = iterator.next();
        if (iterator.hasNext()) {
            throw new ServiceConfigurationError("Multiple implementations found for "
                    + CDMarkushHandlerDefault.class.getCanonicalName() 
                    + " (" + ret.getClass().getCanonicalName() 
                    + ", " + iterator.next().getClass().getCanonicalName() 
                    + (iterator.hasNext() ? ", ... )" : ")"));
        }
        return ret;
    }

    /**
     * Find a CDMarkushHandler compatible with the data record.
     *
     * @param data the data read from the DB
     * @return a compatible CDMarkushHandler
     * @throws ServiceConfigurationError in case no implementation
     *                                   can be found
     * @throws IllegalArgumentException in case of unsupported data record
     *                                  (typically when no magic prefix)
     */
    public static CDMarkushHandler getCompatibleHandler(byte[] data)
            throws ServiceConfigurationError, IllegalArgumentException {

        ServiceLoader<CDMarkushHandler> serviceLoader
                = ServiceLoader.load(CDMarkushHandler.class);

        Iterator<CDMarkushHandler> iterator = serviceLoader.iterator();

        if (!iterator.hasNext()) {
            throw new ServiceConfigurationError("No implementation found for "
                    + CDMarkushHandler.class.getCanonicalName());
        }

        while (iterator.hasNext()) {
            CDMarkushHandler ret = iterator.next();
            if (ret.isCompatible(data)) return ret;
        }
        
        //For debug print only portion of data (skip long regex encode pattern),
        //if the data seems to start with magic (or it is very short).
        byte[] magic = extractMagicBytes(data, 40);
        String msg;
        if (magic != null) {
            msg = "No compatible CDMarkushHandler found. Magic string: "
                                + toString(magic);
        } else {
            if (data.length <= 40) {
                msg = "No compatible CDMarkushHandler found. Data record: "
                                     + toString(data);
            } else {
                msg = "No compatible CDMarkushHandler found. Data record prefix: "
                                     + toString(data, 40) + " ...";
            }
        }
        throw new IllegalArgumentException(msg);
    }
    
    
}
