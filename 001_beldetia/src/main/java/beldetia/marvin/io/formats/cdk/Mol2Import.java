package beldetia.marvin.io.formats.cdk;

import java.io.IOException;
import java.io.StringReader;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.io.Mol2Reader;
import org.openscience.cdk.silent.AtomContainer;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

/**
 * Reads Mol2 files through CDK, one "@&lt;TRIPOS&gt;MOLECULE" block at a time.
 */
public class Mol2Import extends MolImportModule {

    @Override
    public boolean readMol(Molecule m) throws MolFormatException, IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        boolean started = false;
        while ((line = molInputStream.readLine()) != null) {
            if (line.startsWith("@<TRIPOS>MOLECULE")) {
                if (started) {
                    molInputStream.putBackLine();
                    break;
                }
                started = true;
            }
            if (started) {
                sb.append(line).append('\n');
            }
        }
        if (!started) {
            return false;
        }
        try {
            Mol2Reader r = new Mol2Reader(new StringReader(sb.toString()));
            IAtomContainer ac = r.read(new AtomContainer());
            r.close();
            for (IBond b : ac.bonds()) {
                if (b.isAromatic()) {
                    // an "ar" bond comes with a single order
                    b.setOrder(IBond.Order.UNSET);
                }
            }
            CDKConverter.fromCDK(ac, m);
            CDKConverter.fixAromaticHydrogens(m);
        } catch (CDKException | RuntimeException e) {
            throw new MolFormatException("Error in Mol2 data: " + e.getMessage(), e);
        }
        return true;
    }
}
