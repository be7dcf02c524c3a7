package beldetia.marvin.io.formats.cdk;

import java.io.IOException;
import java.io.StringWriter;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.Mol2Writer;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

/**
 * Writes Mol2 files through CDK.
 */
public class Mol2Export extends MolExportModule {

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        IAtomContainer ac = CDKConverter.toCDK(m, false);
        ac.setTitle(m.getName());
        // the writer puts the title in a comment and the ID on the molecule record's name line
        ac.setID(m.getName());
        try {
            // the atom typing of the writer needs bond orders: aromatic bonds keep their flag
            Kekulization.kekulize(ac);
        } catch (CDKException e) {
            // no Kekulé form: the aromatic atoms stay untyped
        }
        StringWriter sw = new StringWriter();
        try {
            Mol2Writer w = new Mol2Writer(sw);
            w.write(ac);
            w.close();
        } catch (CDKException | IOException | RuntimeException e) {
            throw new MolExportException("Cannot write Mol2: " + e.getMessage(), e);
        }
        return sw.toString();
    }
}
