package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

import org.openscience.cdk.smarts.Smarts;

/**
 * Writes SMARTS: every atom and bond as the query it stands for (query strings as they are).
 */
public class SmartsExport extends MolExportModule {

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        try {
            return Smarts.generate(CDKConverter.toQuery(m)) + "\n";
        } catch (RuntimeException e) {
            throw new MolExportException("Cannot write SMARTS: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isCleanable() {
        return false;
    }
}
