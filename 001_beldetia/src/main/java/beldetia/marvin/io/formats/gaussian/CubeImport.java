/*
 * Reads one molecule from Gaussian cube text. It skips two comment lines, takes the atom count
 * from the third line and skips the three axis lines. Each atom line then gives an atomic number
 * and Bohr coordinates scaled to Angstroms. It returns false whenever a line it needs is missing.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.formats.xyz.XYZImport;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

public class CubeImport extends XYZImport {
    private static final double BOHR_TO_ANGSTROMS_FACTOR = 0.529177200;


    private static double convertAfterImport(double value) {
        return value * BOHR_TO_ANGSTROMS_FACTOR;
    }

    public boolean readMol(Molecule mol) throws IOException {
        mol.clearForImport("cube");
        mol.setDim(3);
        if(!skipLines(2)) {
            return false;
        }

        if(readLine() == null) {
            return false;
        }
        int atomCount = readInteger();

        if(!skipLines(3)) {
            return false;
        }

        for(int i=0;i<atomCount;i++) {
            if(readLine() == null) {
                return false;
            }
            int atno = readInteger();

            readCoordinate(); // skip the charge column
            double x = convertAfterImport(readCoordinate());
            double y = convertAfterImport(readCoordinate());
            double z = convertAfterImport(readCoordinate());
            MolAtom atom = mol.reuseAtom(atno, i);
            atom.setXYZ(x, y, z);
        }
        mol.endReuse(atomCount);
        // Atom lines carry no bonds, so connectivity is derived from the coordinates before bond
        // orders are assigned.
        bondsFromCoords.calc(mol);
        setBondOrders(mol);

        return true;
    }

    private boolean skipLines(int n) throws IOException {
        for(int i=0;i<n;i++) {
            if(readLine() == null) {
                return false;
            }
        }
        return true;
    }
}
