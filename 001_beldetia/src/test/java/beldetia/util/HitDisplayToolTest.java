package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class HitDisplayToolTest {

    @Test
    public void hitAtomsAndBondsGetTheHitColorAndAMissGivesNoHit() throws Exception {
        HitColoringAndAlignmentOptions hco = new HitColoringAndAlignmentOptions();
        // the cartridge passes the options as text
        HitColoringAndAlignmentOptions.setOptions(hco, "hitColoring:y hitColor:#00FF00 nonHitColor:blue");
        assertEquals(new Color(0, 255, 0), hco.hitColor);

        Molecule query = MolImporter.importMol("C=O");
        HitDisplayTool tool = new HitDisplayTool(hco, new MolSearchOptions(SearchConstants.SUBSTRUCTURE),
                null, query);
        Molecule target = MolImporter.importMol("CCC=O");
        Molecule[] hits = tool.getHits(target, (Molecule) null, 0);
        assertEquals(1, hits.length);
        Molecule hit = hits[0];
        int hitSet = hit.getAtom(3).getSetSeq();
        assertEquals(hitSet, hit.getAtom(2).getSetSeq());
        assertEquals(hco.hitColor.getRGB(), hit.getDocument().getAtomSetRGB(hitSet));
        int nonHitSet = hit.getAtom(0).getSetSeq();
        assertEquals(Color.blue.getRGB(), hit.getDocument().getAtomSetRGB(nonHitSet));
        for (int i = 0; i < hit.getBondCount(); i++) {
            MolBond b = hit.getBond(i);
            boolean inHit = b.getType() == MolBond.DOUBLE;
            assertEquals(inHit ? hitSet : nonHitSet, b.getSetSeq());
        }
        assertNull(tool.getHit(MolImporter.importMol("CCO")));
    }
}
