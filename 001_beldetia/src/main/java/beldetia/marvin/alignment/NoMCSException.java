package beldetia.marvin.alignment;

/**
 * No MCS was found for the given size limit.<br>
 *
 */
public class NoMCSException extends AlignmentException {

    /**
     * Constructor
     *
     * @param mcsSize MCS size limit.
     */
    public NoMCSException(int mcsSize) {
        // The size limit goes into the message so the rejected size is visible.
        super("No MCS was found for the given atomsize. please decrease size. MCS size limit: " +
                      mcsSize);
    }
}
