package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.smarts.Smarts;

/**
 * Writes SMARTS: every atom and bond as the query it stands for (query strings as they are);
 * a reaction as reactants, agents and products between "&gt;" signs.
 */
public class SmartsExport extends MolExportModule {

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        try {
            RxnMolecule r = RxnMolecule.getReaction(m);
            if (r != null && r.isReaction()) {
                return side(r, RxnMolecule.REACTANTS) + ">" + side(r, RxnMolecule.AGENTS) + ">"
                        + side(r, RxnMolecule.PRODUCTS) + "\n";
            }
            return Smarts.generate(CDKConverter.toQuery(m)) + "\n";
        } catch (RuntimeException e) {
            throw new MolExportException("Cannot write SMARTS: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the SMARTS of the components of one side of a reaction, joined by dots.
     */
    private static String side(RxnMolecule r, int type) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < r.getComponentCount(type); i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(Smarts.generate(CDKConverter.toQuery(r.getComponent(type, i))));
        }
        return sb.toString();
    }

    @Override
    public boolean isCleanable() {
        return false;
    }
}
