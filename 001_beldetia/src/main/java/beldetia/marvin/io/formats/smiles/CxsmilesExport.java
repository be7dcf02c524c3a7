package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Writes Extended SMILES: SMILES with a "|...|" layer (labels, radicals, coordinates
 * with the "+c" option).
 */
public class CxsmilesExport extends SmilesExport {
    public CxsmilesExport() {
        cx = true;
    }

    /**
     * True if extended SMILES can describe the molecule: no R-group definitions, atom lists,
     * query atoms or bonds, link nodes, multicenters or S-groups.
     */
    public static boolean canBeDescribedByCxsmiles(Molecule mol) {
        if (mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0) {
            return false;
        }
        if (mol.getSgroupCount() > 0) {
            return false;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int z = a.getAtno();
            if (z == MolAtom.LIST || z == MolAtom.NOTLIST || z == MolAtom.MULTICENTER || z == MolAtom.LP
                    || a.getQuerystr() != null || a.isLinkNode() || a.getQPropNames().size() > 0) {
                return false;
            }
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            int t = b.getType();
            if ((t >= MolBond.SINGLE_OR_DOUBLE && t <= MolBond.ANY) || b.getQuerystr() != null
                    || (b.getFlags() & (MolBond.TOPOLOGY_MASK | MolBond.CTUNSPEC)) != 0) {
                return false;
            }
        }
        return true;
    }
}
