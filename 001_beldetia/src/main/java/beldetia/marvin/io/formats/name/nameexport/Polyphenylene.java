/*
 * Recognises a star of rings: a centre ring fused to every other ring, where each outer ring is
 * six-membered and fused only to the centre. The name is the Chem.multiplier of the outer-ring
 * count followed by "phenylene". recognize yields two numberings per outer ring. Each numbering
 * starts from the fusion neighbour atom, and the two calls pass different start and step
 * arguments.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

public class Polyphenylene extends SpecialFusedRingSystem {

  int size;
  
  int center;

  static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
    int[][] rings = rs.getRings();
    if (rings.length < 3) {
      return null;
    }
    // Ring 0 is tried as the centre first. If ring 0 has just one fusion it is an outer ring, so
    // its single fused neighbour becomes the centre.
    int center = 0;
    int[] centerRing = rings[center];
    int[][] fusions = rs.getFusions(center);
    if (fusions.length == 1) {
      center = fusions[0][0];
      centerRing = rings[center];
      fusions = rs.getFusions(center);
    }
    
    if (fusions.length != rings.length - 1) {
      return null;
    }
    // The centre needs two atoms per fusion. For example, 3 outer rings give 3 fusions and need a
    // 6-atom centre.
    if (fusions.length * 2 != centerRing.length) {
      return null;
    }
    for (int r = rings.length; --r >= 0;) {
      if (r == center) {
        continue;
      }
      if (rings[r].length != 6) {
        return null;
      }
      if (rs.getFusions(r).length != 1) {
        return null;
      }
    }
    return new Polyphenylene(m, atomIndexMap, rs, fusions.length, center);
  }

  private Polyphenylene(Molecule m, int[] atomIndexMap, RingSystem rs, int size, int center) {
    super(m, atomIndexMap, rs);
    this.size = size;
    this.center = center;
  }

  @Override
  String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
    StringBuffer res = new StringBuffer();
    res.append(Chem.multiplier(size));
    Util.appendRemovingVowel("phenylene", res);
    return res.toString();
  }

  @Override
  int[][][] recognize() {
    // There are size*2 entries, two for each outer ring. Their element 0 arrays stay zero-filled.
    int[][][] res = new int[size * 2][2][originalMolecule.getAtomCount()];
    int n = 0;
    // This walks the indexes from size down to 0, which covers all size+1 rings, and skips the
    // centre.
    for (int i = size + 1; --i >= 0;) {
      if (i == center) {
        continue;
      }
      rs.fusedNumberingFromNextFusionNeighbourAtom(i, 0, 1, res[n++][1]);
      rs.fusedNumberingFromNextFusionNeighbourAtom(i, -1, -1, res[n++][1]);
    }
    return res;
  }

}
