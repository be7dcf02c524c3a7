package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * One record of a molecule file: the text of the structure, the data fields read beside it and
 * where the record lies in the file.
 */
public class MRecord {

    private final long startPosition;
    private final long endPosition;
    private final int lineNumber;
    private String string;
    private MPropertyContainer properties;
    private final int[] offsets;
    private byte[] molBytes;
    private String format;
    private String encoding;

    /**
     * @param startPosition byte position of the record's start
     * @param endPosition byte position after the record
     * @param lineNumber line number (0-based) of the record's first line
     * @param s the text of the structure
     * @param props data fields of the record, may be null
     * @param offsets line offsets within the record, may be null
     */
    public MRecord(long startPosition, long endPosition, int lineNumber, String s, MPropertyContainer props,
            int[] offsets) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.lineNumber = lineNumber;
        this.string = s;
        this.properties = props;
        this.offsets = offsets;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int[] getOffsets() {
        return offsets;
    }

    /**
     * Returns the structure text of the record: the bytes set with {@link #setMolBytes(byte[])}
     * as text if there are such, else the text read.
     */
    public String getString() {
        if (molBytes != null) {
            try {
                return new String(molBytes, encoding != null ? encoding : "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                return new String(molBytes, java.nio.charset.StandardCharsets.UTF_8);
            }
        }
        return string;
    }

    public void setString(String s) {
        string = s;
    }

    /**
     * Returns the data fields; never null.
     */
    public MPropertyContainer getPropertyContainer() {
        if (properties == null) {
            properties = new MPropertyContainer();
        }
        return properties;
    }

    public void setPropertyContainer(MPropertyContainer pc) {
        properties = pc;
    }

    /**
     * Returns the structure as bytes when the format stores it so (e.g. Base64 coded), else
     * null.
     */
    public byte[] getMolBytes() {
        return molBytes;
    }

    public void setMolBytes(byte[] b) {
        molBytes = b;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String f) {
        format = f;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String e) {
        encoding = e;
    }

    @Override
    public String toString() {
        return string;
    }
}
