package org.tornenex.genee.compound;

import gnu.trove.list.array.TFloatArrayList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.stats.Sorting;

/**
 * This class computes the combination index and median effects for drug combinations.
 *
 */
public class CombinationIndex {

    /**
     * Fits a median-effect line of log(fa/(1-fa)) against log(dose) for each single drug and for
     * the combination. The combination is appended last so it can be split off at the end.
     */
    public static MedianEffectResult computeMedianEffect(List<? extends Drug> individualDrugs, Drug combinedDrug) {
        List<Drug> list = new ArrayList<Drug>();
        list.addAll(individualDrugs);
        list.add(combinedDrug);

        List<MedianEffect> medianEffects = new ArrayList<MedianEffect>();
        int ndrugs = list.size();
        for (int drugIndex = 0; drugIndex < ndrugs; drugIndex++) {
            Drug drug = list.get(drugIndex);
            float[] dose = drug.getDose();
            float[] fractionEffected = drug.getFractionEffected();
            SimpleRegression regression = new SimpleRegression();
            for (int j = 0; j < dose.length; j++) {
                // fa is fraction affected, or inhibited, i.e. 1 - cell viability
                float fa = fractionEffected[j];

                float x = log10(dose[j]);
                // Only infinite y is skipped. When fa is 0, the ratio is 0 and y maps to -1
                // through the local log10. For example, fa 0.8 gives y = log10(4), about 0.602.
                float y = log10(fa / (1 - fa)); // note, when fa is 1, this is infinity
                // in that case, we ignore it
                if (!Float.isInfinite(y)) {
                    // we use x and y values for linear regression, which gives us slope (m) and b
                    regression.addData(x, y);
                }
            }
            // Dm is the dose at which y = 0, i.e. fa = 50%
            // antilog of the x intercept = Dm
            float xIntercept = (float) (-regression.getIntercept() / regression.getSlope());
            // For example, intercept -1 and slope 2 give an x intercept of 0.5, so Dm = 10^0.5,
            // about 3.16.
            float Dm = (float) Math.pow(10, xIntercept);
            // m is slope
            float m = (float) regression.getSlope();
            if (Float.isNaN(xIntercept)) {
                // we get a NaN when the regression has too few usable points
                xIntercept = 0;
                // With Dm 0 and m 1, getDx later returns 0 for any fa.
                Dm = 0;
                m = 1;
            }

            // r and the intercept are stored as the regression reports them, even when the
            // fallback above applied.
            MedianEffect medianEffect = new MedianEffect(drug, Dm, m, (float) regression.getR(),
                    (float) regression.getIntercept());
            medianEffects.add(medianEffect);
        }
        MedianEffectResult r = new MedianEffectResult();
        // The last effect is the combination because it was appended last to the drug list.
        r.comboEffect = medianEffects.remove(medianEffects.size() - 1);
        r.individualEffects = medianEffects;
        return r;
    }

    /**
     * @param fa the fraction effected at which we compute the combination index
     * @param individualDrugs the collection of the drugs given separately (drug a and drug b)
     * @param comboDrug  a single drug combination that combines the drugs, in the same ratio (e.g. 1 to 1)
     * @param mutuallyExclusive when true, calculate for the mutually exclusive case
     * @return the normalized combination index
     */
    public static float getCI(float fa, List<MedianEffect> individualDrugs, MedianEffect comboDrug,
                              boolean mutuallyExclusive) {
        // Computes Dx at fa for each single drug and for the combination, then splits the combined
        // dose by the combination's ratio.
        float[] DxArray = new float[individualDrugs.size()];
        int ndrugs = individualDrugs.size();
        for (int drugIndex = 0; drugIndex < ndrugs; drugIndex++) {
            MedianEffect medianEffect = individualDrugs.get(drugIndex);
            float Dx = getDx(fa, medianEffect.getDm(), medianEffect.getM());
            DxArray[drugIndex] = Dx;
        }

        float DxCombo = getDx(fa, comboDrug.getDm(), comboDrug.getM());

        float CI = normalizeCombinationIndex(DxArray, DxCombo, comboDrug.getDrug().getRatio(), mutuallyExclusive);
        return CI;
    }

    /**
     * Same as above, but from parallel arrays in which Dm[i] and m[i] belong to drug i.
     */
    public static float getCI(float fa, float[] Dm, float[] m,
                              float comboDm, float comboM, float[] ratio,  boolean mutuallyExclusive) {

        float[] DxArray = new float[Dm.length];
        int ndrugs = DxArray.length;
        for (int drugIndex = 0; drugIndex < ndrugs; drugIndex++) {
            float Dx = getDx(fa, Dm[drugIndex], m[drugIndex]);
            DxArray[drugIndex] = Dx;
        }

        float DxCombo = getDx(fa, comboDm, comboM);

        float CI = normalizeCombinationIndex(DxArray, DxCombo, ratio, mutuallyExclusive);
        return CI;
    }

    /**
     * Dose giving effect fa: Dx = Dm * (fa/(1-fa))^(1/m). For example, fa 0.75, Dm 2 and m 1 give
     * 2 * 3 = 6. At fa 0.5, Dx equals Dm, and fa 1 gives infinity.
     */
    public static float getDx(float fa, float Dm, float m) {
        float Dx = (float) (Dm * Math.pow(fa / (1 - fa), 1 / m));
        return Dx;
    }

    /**
     * Scales a dose of the first drug by the ratio. For example, ratio {1, 3} and dose 2 give {2,
     * 6}.
     */
    private static float[] getIndividualDoses(float[] ratio, float drugADose) {
        float[] d = new float[ratio.length];
        float base = ratio[0];
        for (int i = 0; i < d.length; i++) {
            d[i] = ratio[i] / base * drugADose;
        }
        return d;
    }

    /**
     * Splits the combined dose into the share of each drug according to the ratio, and sums the share of
     * each drug divided by the dose of that drug given alone. When the drugs are not mutually exclusive,
     * the product of the shares divided by the product of the individual doses is added.
     *
     * @param individualDoses Fx or Dx, importantly this is not normalized.
     * @param combinedD Dx or Fx, importantly this is not normalized.
     * @param ratio the ratio between the doses
     * @param mutuallyExclusive true if mutually exclusive
     * @return the normalized CI
     */
    public static float normalizeCombinationIndex(float[] individualDoses, float combinedD, float[] ratio,
                                                  boolean mutuallyExclusive) {
        // The ratio needs at least as many entries as there are doses. For example, ratio {1, 3}
        // and combinedD 8 give D = {2, 6}. With individual doses {4, 12}, CI = 0.5 + 0.5 = 1. When
        // not mutually exclusive, 12/48 = 0.25 is added, giving 1.25.
        float[] D = new float[individualDoses.length];
        float total = 0;
        int ratioCount = ratio.length;
        for (int i = 0; i < ratioCount; i++) {
            total += ratio[i];
        }
        int doseCount = individualDoses.length;
        for (int i = 0; i < doseCount; i++) {
            D[i] = combinedD * (ratio[i] / total);
        }

        float CI = 0;
        int doseCount2 = individualDoses.length;
        for (int i = 0; i < doseCount2; i++) {
            CI += D[i] / individualDoses[i];
        }
        if (!mutuallyExclusive) {
            float numerator = 1;
            float denom = 1;
            int doseCount3 = D.length;
            for (int i = 0; i < doseCount3; i++) {
                numerator *= D[i];
                denom *= individualDoses[i];
            }
            CI += numerator / denom;
        }
        return CI;
    }

    private static float log10(float d) {
        // zero maps to -1 instead of negative infinity
        return (float) (d == 0 ? -1 : Math.log10(d));
    }

    /**
     * A drug's dose and fraction affected are parallel arrays. A combination also carries a ratio.
     */
    public interface Drug {
        public float[] getDose();

        public float[] getFractionEffected();

        public String getDrugName();

        public float[] getRatio();

        public boolean isCombined();
    }

    public static class DefaultDrug implements Drug {
        private float[] dose;
        private String drugName;
        private float[] fractionEffected;
        // ratio, per drug. so 1 to 3 would be a true ratio of 1 to 3, or 1/4
        private float[] ratio;

        public DefaultDrug() {
        }

        public DefaultDrug(String drugName) {
            this.drugName = drugName;
        }

        @Override
        public float[] getDose() {
            return dose;
        }

        @Override
        public String getDrugName() {
            return drugName;
        }

        @Override
        public float[] getFractionEffected() {
            return fractionEffected;
        }

        @Override
        public float[] getRatio() {
            return ratio;
        }

        @Override
        public boolean isCombined() {
            // A drug counts as combined exactly when a ratio has been set.
            return ratio != null;
        }

        public void setDose(float[] dose) {
            this.dose = dose;
        }

        public void setDrugName(String drugName) {
            this.drugName = drugName;
        }

        public void setFractionEffected(float[] fractionEffected) {
            this.fractionEffected = fractionEffected;
        }

        public void setRatio(float[] ratio) {
            this.ratio = ratio;
        }
    }

    /**
     * Holds the median-effect parameters of a drug: Dm, the slope m, the correlation r and the y intercept.
     *
     */
    public static class MedianEffect {
        private float Dm;
        private Drug drug;
        private float m;
        private float r;
        private float yInt;

        public MedianEffect(Drug drug, float Dm, float m, float r, float yInt) {
            this.Dm = Dm;
            this.m = m;
            this.r = r;
            this.yInt = yInt;
            this.drug = drug;
        }

        public float getDm() {
            return Dm;
        }

        public Drug getDrug() {
            return drug;
        }

        public float getM() {
            return m;
        }

        public float getB() {
            return yInt;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append(drug.getDrugName());
            buf.append(", Dm: ");
            buf.append(Dm);
            buf.append(", m: ");
            buf.append(m);
            buf.append(", r: ");
            buf.append(r);
            buf.append(", b: ");
            buf.append(yInt);
            return buf.toString();
        }

        public float getR() {
            return r;
        }

        public void setR(float r) {
            this.r = r;
        }

        public float getyInt() {
            return yInt;
        }

        public void setyInt(float yInt) {
            this.yInt = yInt;
        }

        public void setDm(float dm) {
            Dm = dm;
        }

        public void setDrug(Drug drug) {
            this.drug = drug;
        }

        public void setM(float m) {
            this.m = m;
        }
    }

    public static class MedianEffectResult {
        MedianEffect comboEffect;
        List<MedianEffect> individualEffects;

        @Override
        public String toString() {
            return comboEffect + "\n" + individualEffects;
        }
    }

    /**
     * Collects dose and fraction pairs for one drug name. Equality and hash code use only the
     * name.
     */
    public static class TmpDrug {
        private TFloatArrayList doseList = new TFloatArrayList();
        private String drugName;
        private TFloatArrayList fractionList = new TFloatArrayList();

        public void add(float dose, float fractionAffected) {
            doseList.add(dose);
            fractionList.add(fractionAffected);
        }

        public Drug createDrug() {
            DefaultDrug drug = new DefaultDrug();
            float[] tmpDoseArray = doseList.toArray();
            // Indices sort the doses ascending, and fractions are reordered by the same indices so
            // each pair stays aligned.
            int[] indices = Sorting.index(tmpDoseArray, true);
            float[] dose = new float[indices.length];
            float[] fraction = new float[indices.length];
            int indexCount = indices.length;
            for (int i = 0; i < indexCount; i++) {
                fraction[i] = fractionList.getQuick(indices[i]);
            }

            // A name containing '/' marks a combination.
            boolean isCombination = isCombination();
            if (isCombination) {
                drug.setRatio(getRatio());
                System.out.println("ratio " + ToStringUtil.toString(getRatio(), ", "));
            }
            int indexCount2 = indices.length;
            for (int i = 0; i < indexCount2; i++) {
                if (isCombination) {
                    dose[i] = tmpDoseArray[indices[i]];
                    // A combination needs at least two ratio entries. The dose is scaled by
                    // ratio[1]/ratio[0], so with ratio {1, 3} a dose of 2 becomes 6.
                    dose[i] *= getRatio()[1] / getRatio()[0];
                } else {
                    dose[i] = tmpDoseArray[indices[i]];
                }
            }
            drug.setDose(dose);

            drug.setDrugName(drugName);
            drug.setFractionEffected(fraction);
            return drug;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof TmpDrug) {
                TmpDrug t = (TmpDrug) obj;
                return t.drugName.equals(drugName);
            }
            return false;
        }

        // the ratio follows the last comma of the name, as colon separated integers
        public float[] getRatio() {
            // For example, "A/B, 1:2" gives {1, 2}. Without a comma the whole name is parsed, and
            // a token that is not an integer throws NumberFormatException.
            int comma = drugName.lastIndexOf(',');
            String ratio = drugName.substring(comma + 1).trim();
            String[] tokens = ratio.split(":");
            TFloatArrayList list = new TFloatArrayList(tokens.length);
            for (String token : tokens) {
                if (token != null) {
                    token = token.trim();
                    if (!token.equals("")) {
                        list.add(Integer.parseInt(token));
                    }
                }
            }
            return list.toArray();
        }

        @Override
        public int hashCode() {
            return drugName.hashCode();
        }

        public boolean isCombination() {
            return drugName.indexOf('/') != -1;
        }

        public void setDrugName(String drug) {
            drugName = drug;
        }
    }
}
