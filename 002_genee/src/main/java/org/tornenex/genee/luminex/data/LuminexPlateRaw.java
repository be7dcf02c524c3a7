/*
 * Holds one plate's readings as a float matrix whose rows toString labels with drugs[i] and
 * concentrations[i], plus cell-line tags with bead numbers, bead-only and PCR-only control rows,
 * colour maps and a name-keyed stats map. A copy made by the copy constructor gets its own matrix
 * but keeps the other members in common with its source.
 */
package org.tornenex.genee.luminex.data;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuminexPlateRaw {


    private String plateName;

    private List<float[]> pcrOnly;
    private List<float[]> beadsOnly;

    private float[][] rawData;

    private Map<String, float[]> stats = new HashMap<String, float[]>();
    private String[] cellLines;
    private int[] beadNumber;
    private float concentrations[];
    private String[] drugs;
    private Map<String, Color> drugToColor;
    private Map<String, Color> cellLineToColor;
    private String source;


    /**
     * Clones each row of the source matrix, so a write to one copy's values does not reach the
     * other. The control lists, label arrays, stats map and colour maps are the same objects in
     * both instances.
     */
    public LuminexPlateRaw(final LuminexPlateRaw old) {
        super();
        this.rawData = new float[old.getDataArray().length][];
        for(int i=0;i<old.getDataArray().length;i++) {
            rawData[i] = old.getDataArray()[i].clone();
        }
        plateName = old.plateName;
        beadsOnly = old.beadsOnly;
        pcrOnly = old.pcrOnly;
        stats = old.stats;
        cellLines = old.cellLines;
        beadNumber = old.beadNumber;
        concentrations = old.concentrations;
        drugs =  old.drugs;
        source = old.source;
        drugToColor = old.drugToColor;
        cellLineToColor = old.cellLineToColor;
    }

    /**
     * Stores every argument by reference and then requires luminexStrings and beadNumber to be
     * equal in length. For example, 3 tags and 2 bead numbers throw with the message "LUA Tag:3
     * Bead number: 2".
     */
    public LuminexPlateRaw(final String plate,
                           final String source,
                           final List<float[]> beadsOnly,
                           final List<float[]> pcrOnly,
                           final String[] luminexStrings,
                           final int[] beadNumber,
                           final float[][] data,
                           final String[] drugNames,
                           final float[] concentrations,
                           final Map<String, Color> drugToColor,
                           final Map<String, Color> cellLineToColor
                           ) {
        this.drugToColor = drugToColor;
        this.cellLineToColor = cellLineToColor;
        this.source = source;
        this.cellLines = luminexStrings;
        this.beadNumber=  beadNumber;
        this.beadsOnly = beadsOnly;
        this.pcrOnly = pcrOnly;
        rawData = data;
        this.drugs = drugNames;
        this.concentrations = concentrations;
        plateName = plate;
        if(luminexStrings.length != beadNumber.length) {
            throw new IllegalArgumentException("LUA Tag:" + luminexStrings.length + " Bead number: " + beadNumber.length);
        }
    }

    public List<float[]> getBeadsOnly() {
        return beadsOnly;
    }

    public String[] getCellLines() {
        return cellLines;
    }

    /**
     * Takes the width of row 0 as the width of every row, so a matrix with no rows throws
     * ArrayIndexOutOfBoundsException here.
     */
    public int getColumnCount() {
        return rawData[0].length;
    }

    public float[] getConcentrations() {
        return concentrations;
    }


    public float[][] getDataArray() {
        return rawData;
    }

    public String[] getDrugs() {
        return drugs;
    }

    public List<float[]> getPcrOnly() {
        return pcrOnly;
    }

    public String getPlateName() {
        return plateName;
    }
    public int getRowCount() {
        return rawData.length;
    }

    /**
     * Returns null for a key with no entry in the map.
     */
    public float[] getStat(final String key) {
        return stats.get(key);
    }


    @Override
    public String toString() {

        StringBuilder buf = new StringBuilder();
        buf.append(plateName);
        // Uses the default locale with at most four decimals, so 0.123456 prints as 0.1235. The
        // concentration is appended unformatted.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(4);

        int size = getRowCount();
        // Row i reads drugs[i] and concentrations[i], so both arrays must be at least as long as
        // the matrix has rows.
        for(int i=0;i<size;i++) {
            buf.append("\n");
            buf.append(drugs[i]);
            buf.append("\t");
            buf.append(concentrations[i]);
            for(int j=0; j<getColumnCount();j++) {
                buf.append("\t");
                buf.append(nf.format(rawData[i][j]));
            }
        }
        return buf.toString();
    }
}
