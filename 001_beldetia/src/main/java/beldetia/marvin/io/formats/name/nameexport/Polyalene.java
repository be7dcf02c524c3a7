/*
 * Recognises a fused system of exactly two rings of equal size. It builds the name from Chem.greek
 * of that size followed by "alene", and gets candidate numberings from the ring system's linear
 * fused numbering over rings 0 and 1.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

public class Polyalene extends SpecialFusedRingSystem {

  int size;
  
  static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
    int[][] rings = rs.getRings();
    if (rings.length != 2) {
      return null;
    }
    if (rings[0].length != rings[1].length) {
      return null;
    }
    int len = rings[0].length;
    // Two six-membered rings are refused here.
    if (len == 6) {
      return null;
    }
    // Five-membered pairs qualify only when the molecule has no hetero atoms.
    if (len == 5 && HeteroAnalyser.hasHeteroAtoms(m)) {
      return null;
    }
    return new Polyalene(m, atomIndexMap, rs, len);
  }

  private Polyalene(Molecule m, int[] atomIndexMap, RingSystem rs, int size) {
    super(m, atomIndexMap, rs);
    this.size = size;
  }

  @Override
  String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
    StringBuffer res = new StringBuffer();
    res.append(Chem.greek(size));
    Util.appendRemovingVowel("alene", res);
    return res.toString();
  }

  @Override
  int[][][] recognize() {
    int[][] numberings = rs.linearFusedNumberings(new int[]{0, 1}, originalMolecule.getAtomCount());
    // Four slots are allocated, and they are filled from the end of numberings. Any slot beyond
    // numberings.length stays null, and element 0 of each filled slot is null.
    int[][][] res = new int[4][][];
    for (int i = numberings.length; --i >= 0;) {
      res[i] = new int[][]{null, numberings[i]};
    }
    return res;
  }

}
