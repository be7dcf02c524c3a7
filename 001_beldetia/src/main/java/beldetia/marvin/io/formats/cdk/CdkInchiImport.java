package beldetia.marvin.io.formats.cdk;

import java.io.IOException;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

/**
 * Reads InChI through CDK's InChI library, for machines where the native library of the own
 * InChI module cannot be loaded. A record is an "InChI=" line, optionally with its "AuxInfo="
 * line.
 */
public class CdkInchiImport extends MolImportModule {

    @Override
    public boolean readMol(Molecule m) throws MolFormatException, IOException {
        String inchi = null;
        String line;
        while ((line = molInputStream.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("InChI=")) {
                if (inchi != null) {
                    molInputStream.putBackLine();
                    break;
                }
                inchi = line;
            }
        }
        if (inchi == null) {
            return false;
        }
        try {
            InChIToStructure s = InChIToStructure.fromInChI(inchi, SilentChemObjectBuilder.getInstance());
            String status = String.valueOf(s.getStatus());
            if (status.equals("ERROR")) {
                throw new MolFormatException("Cannot read InChI: " + s.getMessage());
            }
            CDKConverter.fromCDK(s.getAtomContainer(), m);
            m.setDim(0); // an InChI has no coordinates (CDK gives every atom the point 0,0)
            m.setInputFormat("inchi");
        } catch (CDKException | RuntimeException | LinkageError e) {
            throw new MolFormatException("Cannot read InChI: " + e.getMessage(), e);
        }
        return true;
    }
}
