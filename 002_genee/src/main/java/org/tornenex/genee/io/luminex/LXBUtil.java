package org.tornenex.genee.io.luminex;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tornenex.genee.io.util.IOUtil;

/**
 * Reads Luminex LXB files, which are in the flow cytometry standard (FCS 3.0) layout: a header
 * with the offsets of the TEXT and DATA segments, keyword/value pairs in TEXT, and one record per
 * event (bead) in DATA. The bead region (parameter "RID") and reporter intensity ("RP1") of each
 * event are kept.
 */
public class LXBUtil {
    private static final Pattern WELL_IN_NAME = Pattern.compile("([A-Pa-p][0-9]{1,2})$");

    private LXBUtil() {
    }

    /**
     * Loads the file at the path, or from the stream when one is given (the path then only names
     * it). The well comes from the $WELLID keyword, else from the end of the file name (such as
     * "plate_A7.lxb").
     */
    public static LXBData loadLXB(String path, InputStream in) throws IOException {
        byte[] bytes;
        InputStream is = in != null ? in : new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            bytes = out.toByteArray();
        } finally {
            if (in == null) {
                is.close();
            }
        }
        String header = new String(bytes, 0, Math.min(58, bytes.length), StandardCharsets.US_ASCII);
        if (bytes.length < 58 || !header.startsWith("FCS")) {
            throw new IOException(path + " is not an LXB (FCS) file.");
        }
        int textStart = Integer.parseInt(header.substring(10, 18).trim());
        int textEnd = Integer.parseInt(header.substring(18, 26).trim());
        Map<String, String> keywords = parseText(new String(bytes, textStart, textEnd - textStart + 1, StandardCharsets.ISO_8859_1));
        long dataStart = Long.parseLong(header.substring(26, 34).trim());
        if (dataStart == 0) {
            dataStart = Long.parseLong(keywords.get("$BEGINDATA").trim());
        }
        int parameters = Integer.parseInt(keywords.get("$PAR").trim());
        int events = Integer.parseInt(keywords.get("$TOT").trim());
        String dataType = keywords.containsKey("$DATATYPE") ? keywords.get("$DATATYPE").trim() : "I";
        ByteOrder order = "4,3,2,1".equals(keywords.get("$BYTEORD")) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        int[] bits = new int[parameters];
        String[] names = new String[parameters];
        int ridIndex = -1;
        int rp1Index = -1;
        for (int p = 0; p < parameters; p++) {
            bits[p] = Integer.parseInt(keywords.get("$P" + (p + 1) + "B").trim());
            String name = keywords.get("$P" + (p + 1) + "N");
            names[p] = name == null ? null : name.trim().toUpperCase();
            if ("RID".equalsIgnoreCase(name)) {
                ridIndex = p;
            } else if ("RP1".equalsIgnoreCase(name)) {
                rp1Index = p;
            }
        }
        if (ridIndex == -1 || rp1Index == -1) {
            throw new IOException(path + " has no RID or RP1 parameter.");
        }
        ByteBuffer data = ByteBuffer.wrap(bytes);
        data.order(order);
        data.position((int) dataStart);
        LXBData lxb = new LXBData();
        lxb.analytes = new int[events];
        lxb.values = new float[events];
        lxb.parameters = new HashMap<String, float[]>();
        for (int p = 0; p < parameters; p++) {
            if (names[p] != null) {
                lxb.parameters.put(names[p], new float[events]);
            }
        }
        for (int e = 0; e < events; e++) {
            for (int p = 0; p < parameters; p++) {
                double value;
                if (dataType.equals("F")) {
                    value = data.getFloat();
                } else if (dataType.equals("D")) {
                    value = data.getDouble();
                } else if (bits[p] == 16) {
                    value = data.getShort() & 0xffff;
                } else {
                    value = data.getInt() & 0xffffffffL;
                }
                if (names[p] != null) {
                    lxb.parameters.get(names[p])[e] = (float) value;
                }
                if (p == ridIndex) {
                    lxb.analytes[e] = (int) value;
                } else if (p == rp1Index) {
                    lxb.values[e] = (float) value;
                }
            }
        }
        String well = keywords.get("$WELLID");
        if (well == null) {
            Matcher m = WELL_IN_NAME.matcher(IOUtil.getBaseFileName(path));
            well = m.find() ? m.group(1).toUpperCase() : null;
        }
        lxb.well = well == null ? null : well.trim();
        return lxb;
    }

    private static Map<String, String> parseText(String text) {
        Map<String, String> keywords = new HashMap<String, String>();
        char delimiter = text.charAt(0);
        String[] tokens = text.substring(1).split(Pattern.quote(String.valueOf(delimiter)), -1);
        for (int i = 0; i + 1 < tokens.length; i += 2) {
            keywords.put(tokens[i].toUpperCase(), tokens[i + 1]);
        }
        return keywords;
    }

    /**
     * The events of one well: the bead region and the reporter value of each event.
     */
    public static class LXBData {
        public String well;
        public int[] analytes;
        public float[] values;
        /**
         * The values of every parameter, by its upper-case name ($PnN), one per event.
         */
        public Map<String, float[]> parameters;
    }
}
