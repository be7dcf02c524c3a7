package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

public class Polyacene extends SpecialFusedRingSystem {

  int[] ringOrder;
  
  boolean polyaphene;
  
  /**
   * Accepts only two or more six-membered rings fused in a line. From four rings on, at most one
   * bend is allowed, and only at the middle ring. With 4 rings a bend may be centred on ring 1 or
   * 2, with 5 rings only on ring 2. A bend marks the system as a polyaphene.
   */
  static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
    int[][] rings = rs.getRings();
    int nrings = rings.length;
    if (nrings < 2) {
      return null;
    }
    for (int i = nrings; --i >= 0;) {
      if (rings[i].length != 6) {
        return null;
      }
    }
    int[] ringOrder = rs.getLinearFusedRings();
    if (ringOrder == null) {
      return null;
    }
    boolean polyaphene = false;
    for (int i = nrings; --i >= 2;) {
      if (!rs.straight(ringOrder[i - 2], ringOrder[i - 1], ringOrder[i])) {
        if (!polyaphene && nrings > 3 && (i == 1 + nrings / 2 || i == 1 + (nrings - 1) / 2)) {
          polyaphene = true;
        } else {
          return null;
        }
      }
    }
    return new Polyacene(m, atomIndexMap, rs, ringOrder, polyaphene);
  }

  private Polyacene(Molecule m, int[] atomIndexMap, RingSystem rs, int[] ringOrder, boolean polyaphene) {
    super(m, atomIndexMap, rs);
    this.ringOrder = ringOrder;
    this.polyaphene = polyaphene;
  }

  @Override
  boolean maximizeFusions() {
    return polyaphene;
  }

  @Override
  String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
    StringBuffer res = new StringBuffer();
    // The prefix comes from the SSSR ring count of the whole system; two and three rings keep
    // their retained names.
    int nrings = originalMolecule.getSSSR().length;
    if (nrings < 4) {
      return nrings == 2 ? "naphthalene" : "anthracene";
    }
    res.append(Chem.greek(nrings));
    Util.appendRemovingVowel(polyaphene ? "aphene":"acene", res);
    return res.toString();
  }

  @Override
  int[][][] recognize() {
    int[][] numberings = rs.linearFusedNumberings(ringOrder, originalMolecule.getAtomCount());
    // The result always has 4 slots. Slots beyond the numberings returned stay null, so more than
    // 4 numberings would overflow.
    int[][][] res = new int[4][][];
    for (int i = numberings.length; --i >= 0;) {
      res[i] = new int[][]{null, numberings[i]};
    }
    return res;
  }

}
