/*
 * Manual checks for the combination index calculations in CombinationIndex, printing results to
 * standard output. Each test either builds median effect parameters directly or derives them with
 * computeMedianEffect from dose and fraction-affected series for single drugs and their mixture.
 * It then asks getCI for values at chosen effect levels. main calls only testTable2.
 */
package org.tornenex.genee.compound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.ParserHelper;

public class TestCombinationIndex {




    private static void showGui(List<CombinationIndex.MedianEffect> individualEffects, CombinationIndex.MedianEffect comboEffect, boolean mutuallyExclusive) {
    }

    /**
     * Median effects are given directly rather than fitted; the mix holds the two drugs in a 190:1
     * ratio, and the index is requested at an effect level of 0.9.
     */
    private static   void test1(){
        CombinationIndex.MedianEffect ribose = new CombinationIndex.MedianEffect(new CombinationIndex.DefaultDrug("ribose"), 156.1f, 0.968f, 0, 0);
        CombinationIndex.MedianEffect adp = new CombinationIndex.MedianEffect(new CombinationIndex.DefaultDrug("adp"), 1.657f, 1.043f, 0, 0);
     	CombinationIndex.DefaultDrug mixDrug = new CombinationIndex.DefaultDrug("mix");
        mixDrug.setRatio(new float[]{190, 1});
        CombinationIndex.MedianEffect mix = new CombinationIndex.MedianEffect(mixDrug, 107f, 1.004f, 0, 0);


     	float ci = CombinationIndex.getCI(.900f, Arrays.<CombinationIndex.MedianEffect>asList(ribose, adp), mix, true);
        System.out.println(ci);

    }

    private static void  test2() throws Exception{

        // Expects a sheet with a header row, then one row per measurement: drug name first, then
        // two numeric columns handed to TmpDrug.add in that order.
        String[][] data = ((Array2DContentHandler) new ExcelReader("C:\\Documents and Settings\\user\\Desktop\\test.xls", new Array2DContentHandler()).getContentHandler()).getData();
        // LinkedHashMap keeps drugs in first-seen order, which matters below because the last drug
        // becomes the combination.
        Map<String, CombinationIndex.TmpDrug> drugToTreatment = new LinkedHashMap<String, CombinationIndex.TmpDrug>();
        for(int i = 1; i < data.length; i++){
            String drug = data[i][0];
         	CombinationIndex.TmpDrug t = drugToTreatment.get(drug);
            if(t == null){
                t = new CombinationIndex.TmpDrug();
                t.setDrugName(drug);
                drugToTreatment.put(drug, t);
            }
            t.add(ParserHelper.parseFloat(data[i][1]), ParserHelper.parseFloat(data[i][2]));
        }

        List<CombinationIndex.Drug> individualDrugs = new ArrayList<CombinationIndex.Drug>();
     	for(CombinationIndex.TmpDrug t : drugToTreatment.values()){
            individualDrugs.add(t.createDrug());
        }

        // The last drug read is treated as the mixture. Example: a name column of A, A, B, B, Mix,
        // Mix gives individual drugs A and B and the combination Mix. createDrug must return a
        // DefaultDrug here or the cast fails.
        CombinationIndex.DefaultDrug combinedDrug = (CombinationIndex.DefaultDrug) individualDrugs.remove(individualDrugs.size() - 1);   

        CombinationIndex.MedianEffectResult medianEffectResult =
                CombinationIndex.computeMedianEffect(individualDrugs, combinedDrug);

        for(CombinationIndex.MedianEffect m : medianEffectResult.individualEffects){
            System.out.println(m);
        }

        System.out.println(medianEffectResult.comboEffect);



        // The same fitted effects are queried at five effect levels; the printed labels are fixed
        // strings, not derived from the level.
        float ci = CombinationIndex.getCI(.45f, medianEffectResult.individualEffects, medianEffectResult.comboEffect, true);
        System.out.println(".45 = " + ci);

        ci = CombinationIndex.getCI(.701f, medianEffectResult.individualEffects, medianEffectResult.comboEffect, true);
        System.out.println("0.701 = " + ci);

        ci = CombinationIndex.getCI(.91f, medianEffectResult.individualEffects, medianEffectResult.comboEffect, true);
        System.out.println(".0.9100 = " + ci);

        ci = CombinationIndex.getCI(.968f, medianEffectResult.individualEffects, medianEffectResult.comboEffect, true);
        System.out.println("0.968 = " + ci);

        ci = CombinationIndex.getCI(.5f, medianEffectResult.individualEffects, medianEffectResult.comboEffect, true);
        System.out.println(".5 = " + ci);

        showGui(medianEffectResult.individualEffects, medianEffectResult.comboEffect, true);


    }

    private static   void testTable2(){
        CombinationIndex.DefaultDrug fiveFu = new CombinationIndex.DefaultDrug("fivefu");
     	// Seven dose points per drug; each dose array lines up index by index with its
     	// fraction-affected array.
     	fiveFu.setDose(new float[]{4, 8, 16, 32, 64, 128, 256});
        fiveFu.setFractionEffected(new float[]{.348f, .475f, .661f, .827f, .923f, .966f, .985f});

        CombinationIndex.DefaultDrug hu = new CombinationIndex.DefaultDrug("hu");
        hu.setDose(new float[]{50, 100, 200, 400, 800, 1600, 3200});
        hu.setFractionEffected(new float[]{.605f, .741f, .889f, .962f, .984f, .990f, .994f });

        CombinationIndex.DefaultDrug mix = new CombinationIndex.DefaultDrug("mix");
        // The mix dose is the total of both drugs (4 + 50, 8 + 100, ...).
        mix.setDose(new float[]{54, 108, 216, 432, 864, 1728, 3456});
    	mix.setFractionEffected(new float[]{.208f, .168f, .345f, .747f, .885f, .957f, .977f});
        // 1 : 12.5 matches the dose pairs, for example 4 : 50 and 8 : 100.
        mix.setRatio(new float[]{1, 12.5f});

        CombinationIndex.MedianEffectResult medianEffectResult =
                CombinationIndex.computeMedianEffect(Arrays.asList(fiveFu, hu), mix);

        for(CombinationIndex.MedianEffect m : medianEffectResult.individualEffects){
        }

        float ci;

        // Runs once, for an effect level of 0.05.
        for(int i = 0; i < 1; i++){
            ci = CombinationIndex.getCI( .05f*(i+1), medianEffectResult.individualEffects, medianEffectResult.comboEffect, true);
            System.out.println(.05*(i+1) + " = " + ci);
        }


        float fiveFuD = 8.039f;
        float fiveFuM = 1.187f;
        float huD = 34.09f;
        float huM = 1.196f;
        float mixD = 225.8f;
        float mixM = 1.407f;

        // Repeats the 0.05 query with hard-coded parameters instead of the fitted ones, so the two
        // printed values can be compared.
        ci = CombinationIndex.getCI(.05f, new float[]{fiveFuD, huD}, new float[]{fiveFuM, huM}, mixD, mixM, new float[]{1.f, 12.5f}, true);

        System.out.println("Paper 0.05 - " + ci);


        showGui(medianEffectResult.individualEffects, medianEffectResult.comboEffect, true);

    }



    public static void  test4(){



        /*
        #0: Dm  0.00217
        #0: Mm  1.24783
        #0: DAM 0.32016
        #0: MAM 1.45990
        #0: DPM 0.11471 -> 0.00115
        #0: MPM 1.57160

         */
		float pac = 0.00217f;
     	float pacM = 1.24783f;
        float cis = 0.32016f;
        float cisM = 1.45990f;
        float com = 0.11471f;
        // Overrides the previous value, so getCI receives 0.00115, as the block comment above
        // records.
        com = 0.00115f;
        float m = 1.57160f;

        float ci = CombinationIndex.getCI( .45f, new float[]{pac,cis}, new float[]{pacM, cisM}, com, m, new float[]{100.f, 1.f}, true);

        System.out.println(ci);

      }


    private static   void test3(){
        CombinationIndex.MedianEffect ph = new CombinationIndex.MedianEffect(new CombinationIndex.DefaultDrug("Phen"), 36.81f, 1.303f, 0, 0);
        CombinationIndex.MedianEffect adp = new CombinationIndex.MedianEffect(new CombinationIndex.DefaultDrug("adp"), 1.187f, 1.187f, 0, 0);
        CombinationIndex.DefaultDrug mixDrug = new CombinationIndex.DefaultDrug("mix");
        // Builds the effects with a 17.4:1 mixture and passes them to showGui with the
        // mutually-exclusive flag set to false; no index is computed.
        mixDrug.setRatio(new float[]{17.4f, 1f});
        CombinationIndex.MedianEffect mix = new CombinationIndex.MedianEffect(mixDrug, 9.116f, 1.742f, 0, 0);

     	showGui(Arrays.<CombinationIndex.MedianEffect>asList(ph, adp), mix, false);
    }


    public static void main(String[] args) throws Exception {
       testTable2();

    }
}
