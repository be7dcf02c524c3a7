/*
 * Computes quality-control figures for one array sample held as a column of a dataset view. These
 * are intensity summaries, the means of the lowest and highest tenths, the percentages of P, M and
 * A calls, the 3'/5' and 3'/M ratios of the GAPDH and beta-actin control probes, and the
 * intensities of four spike probes. All the work happens in the constructor, which reads values
 * through the view and a map from probe id to row; the getters only return stored results. The
 * constructor narrows the view with setIndices and resets it to null after each trimmed mean, so
 * the view ends unfiltered.
 */
package org.tornenex.genee.cmap.geo;

import gnu.trove.list.array.TIntArrayList;

import java.util.Map;

import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.DatasetColumnView;

public class AffyQCStats {

    /**
     * Detection call of the first spike probe. It keeps the char default of zero when that probe
     * has no call.
     */
    private char biobPCall;
    private float gap35Ratio; // GAPDH 3'/5' ratio
    private float act35Ratio;  // beta-actin 3'/5' ratio
    private float gap3mRatio;// GAPDH 3'/M ratio
    private float act3mRatio; // beta-actin 3'/M ratio
    private float meanInt;
    private float sdInt;
    private float medianInt;
    private float minInt;
    private float minRob10;
    private float maxInt;
    private float maxRob10;
    private float pcall;
    private float mcall;
    private float acall;
    /**
     * Spike intensities, in the order of the spike id array that was chosen.
     */
    private float[] spikeIntensity;
    private boolean spkAscend;

    /**
     * Every probe id used for the ratios and spikes must be in probeIdToRowIndex. A missing id
     * makes get return null, and unboxing that null to an int row throws NullPointerException.
     */
    public AffyQCStats(DatasetColumnView columnView, Map<String, Integer> probeIdToRowIndex) {

        meanInt = FloatListStatUtils.mean(columnView);
        sdInt = FloatListStatUtils.stdev(columnView);
        medianInt = FloatListStatUtils.median(columnView);
        minInt = FloatListStatUtils.min(columnView);
        maxInt = FloatListStatUtils.max(columnView);

        // minRob10
        float q2 = FloatListStatUtils.percentile(columnView, 10);
        // Ties at the cutoff are included, so this subset can hold more than a tenth of the rows.
        TIntArrayList indices = new TIntArrayList();
        final int nrows = columnView.size();
        for (int i = 0; i < nrows; i++) {

            float value = columnView.getValue(i);
            if (value <= q2) {
                indices.add(i);
            }

        }
        // With the view narrowed, mean covers only the selected rows. The null reset must come
        // before the next percentile, or the 90th percentile would be taken over the low subset.
        columnView.setIndices(indices.toArray());
        minRob10 = FloatListStatUtils.mean(columnView);
        columnView.setIndices(null);

        //maxRob10
        float q3 = FloatListStatUtils.percentile(columnView, 90);
        indices = new TIntArrayList();
        final int nrowsHigh = columnView.size();
        for (int i = 0; i < nrowsHigh; i++) {

            float value = columnView.getValue(i);
            if (value >= q3) {
                indices.add(i);
            }

        }
        columnView.setIndices(indices.toArray());
        maxRob10 = FloatListStatUtils.mean(columnView);
        columnView.setIndices(null);

        // PMA calls
        float pCount = 0;
        float aCount = 0;
        float mCount = 0;
        final int nrowsCall = columnView.size();
        for (int i = 0; i < nrowsCall; i++) {

            // The call is read from column 1 of the view as a Character. Null entries, and
            // characters other than A, P and M, are left out of every count.
            Character call = (Character) columnView.getObjectValue(i, 1);
            if (call == null) {
                continue;
            }
            if (call.charValue() == 'A') {
                aCount++;
            } else if (call.charValue() == 'P') {
                pCount++;
            } else if (call.charValue() == 'M') {
                mCount++;
            }
        }
        // Percentages are of the counted calls only: for 60 P, 10 M and 30 A, pcall is 100 * 60 /
        // 100 = 60. With no counted calls, total is 0 and the float divisions give NaN.
        float total = aCount + pCount + mCount;
        pcall = 100 * (pCount / total);
        mcall = 100 * (mCount / total);
        acall = 100 * (aCount / total);


        String[] num = {
            "AFFX-HUMGAPDH/M33197_3_at",
            "AFFX-HSAC07/X00351_3_at",
            "AFFX-HUMGAPDH/M33197_3_at",
            "AFFX-HSAC07/X00351_3_at"
        };

        String[] denom = {
            "AFFX-HUMGAPDH/M33197_5_at",
            "AFFX-HSAC07/X00351_5_at",
            "AFFX-HUMGAPDH/M33197_M_at",
            "AFFX-HSAC07/X00351_M_at"
        };


        // Pairs num[i] with denom[i]: a 3' signal of 1200 over a 5' signal of 800 gives 1.5. The
        // slot order decides which field each ratio is stored in below.
        float[] ratios = new float[num.length];
        for (int i = 0; i < denom.length; i++) {

            ratios[i] = columnView.getValue(probeIdToRowIndex.get(num[i])) /
                    columnView.getValue(probeIdToRowIndex.get(denom[i]));
        }

        gap35Ratio = ratios[0];
        act35Ratio = ratios[1];
        gap3mRatio = ratios[2];
        act3mRatio = ratios[3];


        String[] spikes = {"AFFX-r2-Ec-bioB-3_at", "AFFX-r2-Ec-bioC-3_at", "AFFX-r2-Ec-bioD-3_at", "AFFX-r2-P1-cre-3_at"};
        // If any of the first four spike ids is missing from the map, the whole alternate set is
        // used instead; ids from the two sets are never mixed.
        boolean alternateSpikes = false;
        for (int i = 0; i < spikes.length; i++) {

            if (!probeIdToRowIndex.containsKey(spikes[i])) {
                alternateSpikes = true;
                break;
            }

        }


        if (alternateSpikes) {
            spikes = new String[]{"AFFX-BioB-3_at", "AFFX-BioC-3_at", "AFFX-BioDn-3_at",  "AFFX-CreX-3_at"};
        }

        Character biobCall = (Character) columnView.getObjectValue(probeIdToRowIndex.get(spikes[0]), 1);
        if (biobCall != null) {
            biobPCall = biobCall.charValue();
        }

        spikeIntensity = new float[spikes.length];
        // Starts true and is cleared by the first spike whose value is not strictly above the one
        // before it, so intensities 10, 20, 20, 40 give false.
        spkAscend = true;


        for (int i = 0; i < spikes.length; i++) {

            float value = columnView.getValue(probeIdToRowIndex.get(spikes[i]));
            if (i > 0 && (value <= columnView.getValue(probeIdToRowIndex.get(spikes[i - 1])))) {
                spkAscend = false;
            }

            spikeIntensity[i] = value;
        }

    }

    public float getAcall() {
        return acall;
    }

    public float getAct35Ratio() {
        return act35Ratio;
    }

    public float getAct3mRatio() {
        return act3mRatio;
    }

    public char getBiobPCall() {
        return biobPCall;
    }

    public float getGap35Ratio() {
        return gap35Ratio;
    }

    public float getGap3mRatio() {
        return gap3mRatio;
    }

    public float getMaxInt() {
        return maxInt;
    }

    public float getMaxRob10() {
        return maxRob10;
    }

    public float getMcall() {
        return mcall;
    }

    public float getMeanInt() {
        return meanInt;
    }

    public float getMedianInt() {
        return medianInt;
    }

    public float getMinInt() {
        return minInt;
    }

    public float getMinRob10() {
        return minRob10;
    }

    public float getPcall() {
        return pcall;
    }

    public float getSdInt() {
        return sdInt;
    }

    public float[] getSpikeIntensity() {
        return spikeIntensity;
    }

    public boolean isSpkAscend() {
        return spkAscend;
    }
}
