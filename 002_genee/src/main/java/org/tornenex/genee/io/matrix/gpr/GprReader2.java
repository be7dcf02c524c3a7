/*
 * Reads a tab-separated GPR spot layout into a map from spot id to position and diameter, plus the
 * JpegOrigin and PixelSize header values. The constructor does all the work in one pass. It takes
 * the header row and column counts from the second line, scans that many header lines for the two
 * settings, and skips the column-header line. It then turns each data row into a GprValue passed
 * to add(). Subclasses can override add() to filter entries or stop reading early by returning
 * false.
 */
package org.tornenex.genee.io.matrix.gpr;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;

public class GprReader2 {

    /**
     * Spot record: pixel position and diameter as read from columns six to eight; toString prints
     * only the position, e.g. "120, 340".
     */
    public static class GprValue {
        private int x;
        private int y;
        private int diameter;

        public GprValue(int x, int y, int diameter) {
            this.x = x;
            this.y = y;
            this.diameter = diameter;
        }

        public int getDiameter() {
            return diameter;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        @Override
        public String toString() {
            return x + ", " + y;
        }
    }

    protected int jpegOriginX;
    protected int jpegOriginY;
    /**
     * Keyed by the trimmed spot id; get returns null for an id never added.
     */
    protected Map<String,GprValue> map = new HashMap<String, GprValue>();
    protected int pixelSize;

    public GprReader2(String file) throws IOException {
        BufferedReader br = null;
        try {
            br = IOUtil.getBufferedReader(file);
            String line = br.readLine();	// ATF 1.0
            line = br.readLine();			// header row count and column count
            String[] dim = IOUtil.split(line);
            int rows = ParserHelper.parseInt(dim[0]);
            int columns = ParserHelper.parseInt(dim[1].trim());
            for (int i=0; i<rows; ++i) {
                line = br.readLine();
                // Example: a header line "JpegOrigin=120,340" in quotes gives the token 120,340
                // plus the closing quote; x parses "120", and y drops the trailing quote before
                // parsing 340.
                if (line.startsWith("\"JpegOrigin")) {
                    String token = line.split("=")[1];
                    String[] xy = token.split(",");
                    jpegOriginX = ParserHelper.parseInt(xy[0].trim());
                    jpegOriginY = ParserHelper.parseInt(xy[1].substring(0,xy[1].length()-1).trim());
                }
                else if (line.startsWith("\"PixelSize")) {
                    String token = line.split("=")[1];
                    // Same pattern: the text after '=' loses its last character, the closing
                    // quote, before it is parsed as an int.
                    pixelSize = ParserHelper.parseInt(token.substring(0,token.length()-1).trim());
                }
            }
            line = br.readLine();   // headers
            // Sized from the header column count and reused for every data row.
            String[] tokens = new String[columns];
            while ( (line = br.readLine()) != null) {
                IOUtil.split(line,tokens,'\t');
                String id = tokens[4];
                // The id token still carries its surrounding quotes, so the quoted form is
                // compared.
                if ("\"Empty\"".equals(id)) {
                    continue;
                }
                int endIndex = id.indexOf(' ');
                // Keeps the text from index 9 up to the first space; an id with no space gives
                // indexOf -1 and substring throws.
                id = id.substring(9, endIndex);
                int x = ParserHelper.parseInt(tokens[5]);
                int y = ParserHelper.parseInt(tokens[6]);
                int dia = ParserHelper.parseInt(tokens[7]);
                // A false return ends the constructor at once; the finally block still closes the
                // reader.
                if ( !add(id, new GprValue(x, y, dia))) {
                    return;
                }
            }

        }
        finally {
            if (br != null) {
                br.close();
            }
        }
    }

    public GprValue get(String id) {
        return map.get(id);
    }

    public int getJpegOriginX() {
        return jpegOriginX;
    }

    public int getJpegOriginY() {
        return jpegOriginY;
    }

    public int getPixelSize() {
        return pixelSize;
    }

    /**
     * Default hook stores every entry, so a later row with the same id replaces the earlier one.
     */
    protected boolean add(String id, GprValue val) {
        map.put(id, val);
        return true;
    }

    /**
     * Manual check: loads a fixed local file and prints the position of one spot id.
     */
    public static void main(String[] args) throws Exception {
        String file = "C:\\Documents and Settings\\user.workstation\\Desktop\\datasets\\smobs\\gpr\\SMM1A1-14044413-BO007.gpr";
        GprReader2 reader = new GprReader2(file);
        GprReader2.GprValue value = reader.get("01-A21");
        System.out.println("value: " + value);
    }
}
