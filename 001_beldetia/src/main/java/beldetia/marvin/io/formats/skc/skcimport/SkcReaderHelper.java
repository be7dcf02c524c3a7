package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.marvin.io.formats.skc.utils.ChemUtil;
import beldetia.marvin.io.formats.skc.utils.Coordinate;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Low-level reader of skc data. Keeps track of the read position and decodes
 * little-endian integers, floats, strings, colors, coordinates and rectangles
 * from the binary stream, without any semantic interpretation.
 */
public class SkcReaderHelper {

    /**
     * Length of the current data block, used for skipping the data.
     */
    private int currentParseStepLength;

    private static final int PO_MINUS = -1;
    private static final int PO_VALUE = 1;
    private static final int PT_VALUE = 2;
    private static final int BASIC_BIT_VALUE = 5;
    /**
     * Counts bytes requested, not bytes delivered. setPosition changes only this counter and never
     * moves the stream.
     */
    private long position = 0;
    private DataInputStream in;
    private int length;

    /**
     * Absolute difference between the given corner and the next 16-bit value; corner 10 and next
     * value 4 give 6.
     */
    private int getWidthOrHight(int minuend) {
        int subtrahend = parseSingleCharacterData();
        return minuend > subtrahend ? minuend - subtrahend : subtrahend - minuend;
    }

    /**
     * Determines whether the value is the one announcing an extended type byte.
     *
     * @param byteValue value read
     * @return true if the value is the escape value, otherwise false
     */
    private boolean isMaxByteValue(int byteValue) {
        return byteValue == ChemUtil.getMinContrastValue(BASIC_BIT_VALUE, PO_VALUE);
    }

    /**
     * Gets the available data: the maximum value is mapped to -1,
     * other values are returned unchanged.
     *
     * @param byteValue value read
     * @return the available value
     */
    private int getAvailabelByteValue(int byteValue) {
        return byteValue == ChemUtil.getMaxContrastValue(BASIC_BIT_VALUE) ? PO_MINUS : byteValue;
    }

    /**
     * Gets the data type value. If the first byte is the escape value,
     * a second byte is read and added to a base value.
     *
     * @return the data type value
     */
    private int getDataTypeValue() {
        int byteValue = parseByteTypeData();
        if (isMaxByteValue(byteValue)) {
            // A second byte is read only after the escape value. The mapping to -1 runs last, so
            // it also applies to the extended sum.
            byteValue = ChemUtil.getMinContrastValue(BASIC_BIT_VALUE, PT_VALUE) + parseByteTypeData();
        }
        return getAvailabelByteValue(byteValue);
    }

    /**
     * Decoding the data type and length.
     *
     * @return the data type value
     */
    protected final int parseTypeOfData() {
        int typeValue = getDataTypeValue();
        parseTotalLengthOfData();
        return typeValue;
    }

    /**
     * Reads a single unsigned byte.
     *
     * @return the byte value
     */
    protected final int parseByteTypeData() {
        return parseDigitalData(PO_VALUE);
    }

    private int parseTotalLengthOfData() {
        // Subtracts the two bytes of the length field itself, so a stored 10 leaves 8 bytes for
        // skipSomeDataForParsing.
        currentParseStepLength = parseSingleCharacterData() - PT_VALUE;
        return currentParseStepLength;
    }

    /**
     * Parsing short type data.
     *
     * @return the 16-bit value
     */
    protected final int parseSingleCharacterData() {
        return parseDigitalData(PT_VALUE);
    }

    /**
     * Set the reading point.
     *
     * @param length for setting the length.
     */
    protected final void setParsePoint(long length) {
        setPosition(length);
    }

    /**
     * gets the point for reading.
     *
     * @return the position.
     */
    protected final long getParsePoint() {
        return getPosition();
    }

    /**
     * Integer type of data parsing: 1 reads a byte, 2 reads a 16-bit
     * little-endian value, other types give 0.
     *
     * @param type width of the data
     * @return the value read
     */
    private int parseDigitalData(int type) {
        switch (type) {
            case PO_VALUE:
                return read();

            case PT_VALUE:
                return readInt16();

            default:
                return 0;
        }
    }

    /**
     * Comments section parsing. The first byte gives the length of the comment;
     * at most skipLenth - 1 bytes are read and the remainder is skipped.
     *
     * @param skipLenth
     * @return a String value.
     */
    protected final String parseCommentData(int skipLenth) {
        String str = null;
        int baseLen = parseByteTypeData();
        // A comment shorter than skipLenth is read whole; with length 3 and skipLenth 5, all 3
        // bytes are read.
        if (skipLenth > baseLen) {
            str = parseBasicData(baseLen);
        } else {
            str = parseBasicData(skipLenth - 1);
            parseSkip(baseLen - skipLenth + 1);
        }
        return str;
    }

    /**
     * Skips the given number of bytes if it is positive.
     *
     * @param step value of the step.
     */
    protected final void parseSkip(int step) {
        // Zero or negative steps are ignored, so a negative remaining length never moves the
        // position back.
        if (step > 0) {
            seek(step);
        }
    }

    /**
     * Returns a Boolean value indicating whether the file has been read.
     *
     * @return true if the position reached the length of the stream
     */
    protected final boolean isParseFileEnd() {
        // The length is cached from available() on first use, so the end is measured against what
        // was available then.
        return getPosition() >= getLength();
    }

    /**
     * Parsing the RGB color data, one byte per component.
     *
     * @return the color
     */
    protected final Color parseColorData() {
        // Arguments are evaluated left to right, so the bytes are taken as red, green, blue. Color
        // throws IllegalArgumentException for a value outside 0-255, such as -1 at end of stream.
        return new Color(parseByteTypeData(), parseByteTypeData(), parseByteTypeData());
    }

    /**
     * The Parentheses color parsing. Reads the RGB value, then skips the next byte.
     *
     * @return the color
     */
    protected final Color parseBracketColor() {
        Color empty = Color.black;
        empty = new Color(parseByteTypeData(), parseByteTypeData(), parseByteTypeData());
        // The fourth byte is consumed only to keep the following data aligned.
        parseByteTypeData();
        return empty;
    }

    /**
     * Read a string, the data format is:
     * the Data Type: BYTE (byte)
     * Data content:
     * STRING: the need to read the number of bytes
     *
     * @return the string
     */
    protected final String parseStringData() {
        // The length prefix is one byte, so such strings hold at most 255 bytes.
        return parseBasicData(parseByteTypeData());
    }

    /**
     * Skips the remaining data of the current data block.
     */
    protected final void skipSomeDataForParsing() {
        parseSkip(currentParseStepLength);
    }

    /**
     * Reads a 16-bit value.
     *
     * @return the value
     */
    protected final int prase16HData() {
        return parseSingleCharacterData();
    }

    /**
     * Reads a 32-bit little-endian integer.
     *
     * @return the value
     */
    protected final int parseLongTypeData() {
        return readInt32();
    }

    /**
     * Read a union of four bytes and return the corresponding float value.
     *
     * @return the value
     */
    protected final double praseFloatTypeData() {
        return readSingle();
    }

    /**
     * Decoding the coordinates of 2d from two float values.
     *
     * @return the coordinate
     */
    protected final Coordinate parseCoordinateData() {
        // The first float is x and the second is y, by left-to-right argument evaluation.
        return new Coordinate(praseFloatTypeData(), praseFloatTypeData());
    }

    /**
     * Decodes an array of coordinates. The third byte of the header gives the size.
     *
     * @return the coordinates
     */
    protected final Coordinate[] getGraphicsPoint3dsArray() {
        parseByteTypeData(); // skipped
        parseByteTypeData(); // skipped
        // The header is four bytes and only the third gives the count. Each point is two 16-bit
        // values, so a count of 3 consumes 4 + 12 bytes.
        int size = parseByteTypeData(); // read the size.
        parseByteTypeData(); // skipped
        Coordinate[] pointdArray = new Coordinate[size];
        for (int i = 0; i < size; i++) {
            pointdArray[i] = new Coordinate(parseCoordinateTypeData());
        }
        return pointdArray;
    }

    /**
     * Reads a coordinate from two 16-bit values.
     *
     * @return the coordinate
     */
    protected final Coordinate parseCoordinateTypeData() {
        return new Coordinate(parseSingleCharacterData(), parseSingleCharacterData());
    }

    /**
     * Reads the given number of bytes into an array.
     *
     * @param length
     * @return the bytes read
     */
    protected final byte[] parseByteArrayData(int length) {
        byte[] array = new byte[length];
        read(array, 0, length);
        return array;
    }

    /**
     * Reads a string of the given length in bytes.
     *
     * @param length
     * @return the string
     */
    private String parseBasicData(int length) {
        byte[] buffer = new byte[length];
        read(buffer, 0, length);
        // Decoded with the platform default charset.
        return new String(buffer);
    }

    /**
     * Decoding of a rectangle given by two corner points.
     *
     * @return the rectangle
     */
    protected final Rectangle parseRectangleData() {
        int x = parseSingleCharacterData();
        int y = parseSingleCharacterData();
        return new Rectangle(x, y, getWidthOrHight(x), getWidthOrHight(y));
    }

    /**
     * Sets the stream to read from.
     *
     * @param dataInputStream
     */
    protected final void parseInitialization(DataInputStream dataInputStream) {
        in = dataInputStream;
    }

    /**
     * Reads one byte and advances the position.
     *
     * @return the byte read
     */
    private int read() {
        position++;
        int ret = 0;
        try {
            ret = in.read();
        } catch (IOException e) {
            // Converted to an unchecked exception so the parse methods declare no IOException.
            throw new RuntimeException("Can't read the file.\n" + e.getMessage());
        }
        return ret;
    }

    /**
     * gets the length of the stream.
     *
     * @return the length
     */
    private int getLength() {
        // Zero means not yet fetched; when nothing was available, the stream is queried again on
        // every call.
        if (length == 0) {
            try {
                length = in.available();
            } catch (IOException e) {
                throw new RuntimeException("Can't read the file.\n" + e.getMessage());
            }
        }
        return length;
    }

    /**
     * Try to read len bytes from this input stream
     *
     * @param buffer
     * @param off
     * @param len
     */
    private void read(byte[] buffer, int off, int len) {
        try {
            // The position advances by len; a short read or an I/O error raises an exception.
            position += len;
            in.readFully(buffer, off, len);
        } catch (IOException e) {
            throw new RuntimeException("Can't read the file.\n" + e.getMessage());
        }
    }

    /**
     * gets position
     *
     * @return the position
     */
    private long getPosition() {
        return position;
    }

    /**
     * Reads a 16-bit little-endian value.
     *
     * @return the value
     */
    private int readInt16() {
        int integer = 0;

        final int b1 = read(); //first byte, low
        final int b2 = read(); //second byte, high

        // Unsigned, 0 to 65535: bytes 0x34 then 0x12 give 0x1234 = 4660.
        integer = (b2 << 8) | b1; //y := a << b --> y := a * 2^b
        return integer;
    }

    /**
     * Skips the given number of bytes.
     *
     * @param size
     */
    private void seek(int size) {
        try {
            position += size;
            int remaining = size;
            while (remaining > 0) {
                int skipped = in.skipBytes(remaining);
                if (skipped <= 0) {
                    if (in.read() < 0) {
                        throw new IOException("Unexpected end of file.");
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
        } catch (IOException e) {
            throw new RuntimeException("Can't read the file.\n" + e.getMessage());
        }
    }

    /**
     * one-precision float.
     *
     * @return the value
     */
    private double readSingle() {
        // Reinterprets the 32 bits as an IEEE 754 single-precision float, then widens it to
        // double.
        return Float.intBitsToFloat(readInt32());
    }

    /**
     * Set the point for reading.
     *
     * @param newPosition
     */
    private void setPosition(long newPosition) {
        position = newPosition;
    }

    private int readInt32() {
        int i = 0;

        int ch1 = read(); //1st byte, low
        int ch2 = read(); //2nd byte
        int ch3 = read(); //3rd byte
        int ch4 = read(); //4th byte, high

        // Bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678. A high byte of 0x80 or more gives a
        // negative int.
        i = ch1 | (ch2 << 8) | (ch3 << 16) | (ch4 << 24); //y:= a << b --> y := a * 2^b
        return i;
    }
}
