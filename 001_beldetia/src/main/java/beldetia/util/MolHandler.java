package beldetia.util;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.Fingerprinter;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

/**
 * Holds a molecule made from its text (any format the importer reads) and computes its
 * hashed path fingerprint.
 */
public class MolHandler {

    private Molecule molecule;
    private boolean queryMode;

    public MolHandler() {
    }

    public MolHandler(String structure) throws MolFormatException {
        this(structure, false);
    }

    /**
     * @param structure the molecule as text
     * @param queryMode read SMILES as SMARTS (query structures)
     */
    public MolHandler(String structure, boolean queryMode) throws MolFormatException {
        this.queryMode = queryMode;
        setMolecule(structure);
    }

    public MolHandler(byte[] structure) throws MolFormatException {
        this(structure, false);
    }

    public MolHandler(byte[] structure, boolean queryMode) throws MolFormatException {
        this.queryMode = queryMode;
        setMolecule(structure);
    }

    public MolHandler(Molecule m) {
        molecule = m;
    }

    public void setQueryMode(boolean b) {
        queryMode = b;
    }

    public boolean isQueryMode() {
        return queryMode;
    }

    public void setMolecule(Molecule m) {
        molecule = m;
    }

    public void setMolecule(String structure) throws MolFormatException {
        setMolecule(structure == null ? new byte[0] : structure.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the molecule from its text; in query mode SMILES is read as SMARTS.
     */
    public void setMolecule(byte[] structure) throws MolFormatException {
        try {
            beldetia.formats.MolInputStream mis = new beldetia.formats.MolInputStream(
                    new java.io.ByteArrayInputStream(structure));
            if (queryMode && "smiles".equals(mis.getFormat())) {
                molecule = MolImporter.importMol(structure, "smarts");
            } else if (queryMode && "cxsmiles".equals(mis.getFormat())) {
                molecule = MolImporter.importMol(structure, "cxsmarts");
            } else {
                molecule = MolImporter.importMol(structure);
            }
        } catch (MolFormatException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * True for the line formats of SMILES and SMARTS (no coordinates).
     */
    public static boolean isDaylightFormat(String fmt) {
        if (fmt == null) {
            return false;
        }
        String f = fmt.toLowerCase();
        int c = f.indexOf(':');
        if (c >= 0) {
            f = f.substring(0, c);
        }
        return f.equals("smiles") || f.equals("cxsmiles") || f.equals("smarts") || f.equals("cxsmarts");
    }

    /**
     * Returns the hashed path fingerprint of the molecule.
     *
     * @param numberOfInts length of the fingerprint in 32 bit integers
     * @param bitCount bits set per path (the hashing sets one)
     * @param maxPathLength longest path (in bonds) that is hashed
     */
    public byte[] generateFingerprintInBytes(int numberOfInts, int bitCount, int maxPathLength) {
        int bits = numberOfInts * 32;
        Fingerprinter fp = new Fingerprinter(bits, maxPathLength);
        BitSet bs;
        try {
            bs = fp.getBitFingerprint(CDKConverter.toCDK(molecule, false)).asBitSet();
        } catch (CDKException e) {
            throw new IllegalStateException("Fingerprint could not be computed: " + e.getMessage(), e);
        }
        byte[] b = new byte[numberOfInts * 4];
        for (int i = bs.nextSetBit(0); i >= 0 && i < bits; i = bs.nextSetBit(i + 1)) {
            b[i >> 3] |= 1 << (i & 7);
        }
        return b;
    }
}
