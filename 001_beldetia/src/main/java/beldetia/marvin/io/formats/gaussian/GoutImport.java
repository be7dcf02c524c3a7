/*
 * Reads one molecule from a Gaussian text log and returns it as a 3D structure. `readMol` first
 * takes the command text and the title text from the dash-separated header blocks. It then tries
 * to read the title as SMILES to learn bond orders. Next it reads each orientation coordinate
 * block and its energy line into the same molecule, so the result holds the last geometry and the
 * last energy found. `initMolImport` must supply the stream before `readMol`; `lineCount`,
 * `connectivityOK` and `bondsFromCoords` are reset on each `readMol` call.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modules.BondsFromCoords;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * <p/>
 * Title: GoutImport
 * </p><p/>
 * <p/>
 * Import module for Gaussian log file containing formatted output of
 * gaussian program.
 * </p>
 */

public class GoutImport extends MolImportModule {

    /**
     * Shared by every helper; each read advances the same position, so the helpers' call order in
     * `readMol` follows the order of sections in the log.
     */
    private MolInputStream istream;
    private int lineCount = 0;
    private boolean connectivityOK = false;
    private BondsFromCoords bondsFromCoords = null;

    public GoutImport() {
        super();
    }


    /**
     * Initializes the input stream for molecule import.
     *
     * @param  mis  the input stream.
     */
    public void initMolImport(MolInputStream mis) {
        this.istream = mis;
    }


    /**
     * Imports molecules from the input. After the last molecule is read
     * it returns false.
     *
     * @param  mol  the import the molecule in this object.
     * @return true, if the molecule is successfully imported,
     *         and false if the last molecule found.
     * @throws java.io.IOException  If io problems occur.
     */
    public boolean readMol(Molecule mol) throws IOException {
        mol.clearForImport("gout");
        // A new bond calculator is made for each molecule; `findCoordinates` runs it on every
        // geometry block to rebuild bonds from atom positions.
        bondsFromCoords = new BondsFromCoords();
        bondsFromCoords.initParser();
        bondsFromCoords.parseOption("b", 0);

        lineCount = 1;
        connectivityOK = false;

        // A null command block means the input ran out before another header; this is the only
        // path on which `readMol` returns false.
        String commandLine = getCommandLine();
        if (commandLine == null) {
            return false;
        }
        String headerLine = getHeaderLine();

        // The SMILES molecule is filled and made hydrogen-explicit only when the title parses.
        // This lets its atoms be matched against the full atom list of the geometry.
        Molecule mSmiles = createMol();
        if (fillFromSmiles(headerLine, mSmiles) == null) {
            System.err.println("No SMILES string found in header");
        } else {
            mSmiles.hydrogenize(true);
            connectivityOK = true;
        }

        mol.setDim(3);

        double energy = 0.0;
        // Each pass needs a coordinate block and then an energy line, and stops when either search
        // hits end of input or a termination line. For an optimisation with three geometry steps
        // the loop runs three times, because atoms are reused by index and "Energy" is
        // overwritten. A geometry read without a following energy still stays in `mol`.
        while (findCoordinates(mol) && findEnergy(mol)) {
        }
        // Set whether or not any energy line was found.
        mol.setProperty("Energy_unit", "Hartree");

        mol.setProperty("Gaussian_commandline", commandLine);
        mol.setProperty("Gaussian_titleline", headerLine);
        if (connectivityOK) {
            // Replaces the coordinate-derived bonds with the SMILES bond orders when the two
            // structures match.
            mergeBondTypes(mSmiles, mol);
        }
        // Returns true even if no coordinate block was found.
        return true;
    }


    /* -------------------------------------------------------------------
    *                     private helper methods
    * ------------------------------------------------------------------- */

    /**
     * Reads the command line at the beginning of the file.
     */
    private String getCommandLine() throws IOException {
        String line = "";
        String commandLine = null;

        // Passes three separator lines to reach the block that holds the command text; if input
        // ends here, the next read gives null.
        findLineStartingWith("-");
        findLineStartingWith("-");
        findLineStartingWith("-");

        line = istream.readLine();
        lineCount++;
        if (line == null) {
            return null;
        }

        // The dash test starts at the second character, skipping the leading column. An empty line
        // is kept as content but adds nothing. Lines are joined with no separator, so " #p opt"
        // followed by " freq" gives "#p optfreq".
        while (!line.startsWith("-", 1)) {
            if (commandLine == null) {
                commandLine = "";
            }
            if (line.length() > 1) {
                commandLine += line.substring(1);
            }
            line = istream.readLine();
            lineCount++;
            if (line == null) {
                return commandLine;
            }
        }
        return commandLine;
    }


    /**
     * Get title line in the header.
     */
    private String getHeaderLine() throws IOException {
        String line = "";
        String headerLine = null;

        // The separator that closed the command block has already been consumed, so this skips to
        // the separator that opens the title block.
        findLineStartingWith("-");

        line = istream.readLine();
        lineCount++;
        if (line == null) {
            return null;
        }

        while (!line.startsWith("-", 1)) {
            if (headerLine == null) {
                headerLine = "";
            }
            if (line.length() > 1) {
                headerLine += line.substring(1);
            }
            line = istream.readLine();
            lineCount++;
            if (line == null) {
                return headerLine;
            }
        }
        return headerLine;
    }


    /**
     * Find first line which contains a given string at its beginning.
     */
    private String findLineStartingWith(String st) throws IOException {
        String line = "";

        // Starting from an empty string forces at least one read; a line matches only when `st`
        // appears at index 1.
        while (!line.startsWith(st, 1)) {
            line = istream.readLine();
            lineCount++;
            if (line == null) {
                return null;
            }
        }
        return line;
    }


    /**
     * Finds the next orientation block and reads its atomic coordinates
     * into the molecule.
     */
    private boolean findCoordinates(Molecule mol) throws IOException {
        String line = "";
        int atomCount = 0;
        // The scan stops at a termination or "Initial command" line, which marks the end of one
        // job's output.
        while (!line.startsWith("Normal termination", 1) &&
                !line.startsWith("Error termination", 1) &&
                !line.startsWith("Initial command", 1)) {
            line = istream.readLine();
            lineCount++;
            if (line == null) {
                return false;
            }
            StringTokenizer st = new StringTokenizer(line);
            String oName = null;
            // Only a line of exactly two tokens such as "Standard orientation:" matches; `oName`
            // is read once and then compared against all three names.
            if ((st.countTokens() == 2) &&
                    ((oName = st.nextToken()).equals("Standard") ||
                    oName.equals("Z-Matrix") ||
                    oName.equals("Input")) &&
                    st.nextToken().equals("orientation:")) {
                // skip lines until coordinates
                line = istream.readLine();
                // The four lines after the title hold the table heading; the next line read is the
                // first atom row.
                line = istream.readLine();
                line = istream.readLine();
                line = istream.readLine();
                lineCount += 4;
                if (line == null) {
                    return false;
                }
                int nAtoms = 0;
                line = istream.readLine();
                if (line == null) {
                    return false;
                }

                st = new StringTokenizer(line);
                do {
                    st.nextToken(); // center number
                    // A row has six tokens: centre number, atomic number, atomic type, x, y, z. A
                    // malformed number throws `NumberFormatException` out of `readMol`.
                    int atNo = Integer.valueOf(
                            st.nextToken()).intValue(); // atomic num
                    st.nextToken(); // atomic type
                    double x = Double.valueOf(st.nextToken()).doubleValue();
                    double y = Double.valueOf(st.nextToken()).doubleValue();
                    double z = Double.valueOf(st.nextToken()).doubleValue();

                    // Reusing atom slots by index lets each later block overwrite the previous
                    // geometry instead of appending to it.
                    MolAtom atom = mol.reuseAtom(atNo, nAtoms);
                    atom.setXYZ(x, y, z);
                    nAtoms++;
                    line = istream.readLine();
                    if (line == null) {
                        break;
                    }
                    st = new StringTokenizer(line);
                } while (st.countTokens() > 5);
                // Drops any atoms left over beyond `nAtoms` from earlier use of the molecule.
                mol.endReuse(nAtoms);
                bondsFromCoords.calc(mol);

                // Marks every bond the bond table lists for some atom pair; any bond not marked is
                // removed below.
                BitSet bonds = new BitSet(mol.getBondCount());
                for (int i = 0; i < mol.getAtomCount(); i++) {
                    for (int j = 0; j < i; j++) {
                        if (mol.getBondTable().getBondIndex(i, j) != -1) {
                            bonds.set(mol.getBondTable().getBondIndex(i, j));
                        }
                    }
                }
                // Removal runs from the highest index down, so removing a bond does not shift the
                // indices of bonds still to be checked.
                for (int i = mol.getBondCount() - 1; i >= 0; i--) {
                    if (!bonds.get(i)) {
                        mol.removeBond(i);
                    }
                }

                return true;
            }
        }
        return false;
    }


    /**
     * Finds the next energy line and stores its value in the
     * "Energy" property.
     */
    private boolean findEnergy(Molecule mol) throws IOException {
        String line = "";
        int atomCount = 0;
        while (!line.startsWith("Normal termination", 1) &&
                !line.startsWith("Error termination", 1) &&
                !line.startsWith("Initial command", 1)) {
            line = istream.readLine();
            lineCount++;
            if (line == null) {
                return false;
            }

            StringTokenizer st = new StringTokenizer(line);
            // Matches lines such as "SCF Done: E(RB3LYP) = -40.5 A.U."; the fifth token, -40.5, is
            // the value kept.
            if ((st.countTokens() > 4) &&
                    st.nextToken().equals("SCF") &&
                    st.nextToken().equals("Done:")) {

                st.nextToken();
                st.nextToken(); // skip keyword and "=" sign
                String en = st.nextToken();
                // The parse only checks that the token is numeric; a bad token throws, and the
                // text form is what gets stored.
                Double.valueOf(en).doubleValue();
                mol.setProperty("Energy", en);

                return true;
            } else if (((st = new StringTokenizer(line)).countTokens() > 1) && st.nextToken().equals("Energy=")) {

                String en = st.nextToken();
                Double.valueOf(en).doubleValue();
                mol.setProperty("Energy", en);

                return true;
            }
        }
        return false;
    }


    /**
     * Find the end of the file. Returns the last valid line.
     */
    private String findLastLine() throws IOException {
        String line = "";
        // Returns the termination or "Initial command" line that stops the scan, or null at end of
        // input.
        while (!line.startsWith("Normal termination", 1) &&
                !line.startsWith("Error termination", 1) &&
                !line.startsWith("Initial command", 1)) {
            line = istream.readLine();
            lineCount++;
            if (line == null) {
                return null;
            }
        }
        return line;
    }


    public Molecule createMol() {
        // An empty molecule with dimension 0, used as the target for parsed SMILES.
        Molecule mol = new Molecule();
        mol.setDim(0);
        return mol;
    }


    public Molecule fillFromSmiles(String smilesString, Molecule mol) {
        // Parses into a temporary molecule and returns null when parsing throws `IOException` or
        // yields no atoms; null tells `readMol` the title held no SMILES.
        Molecule smilesMol = createMol();
        SmilesImport smilesImport = new SmilesImport();
        try {
            smilesImport.readMol(smilesString, smilesMol);
            if (smilesMol.getAtomCount() == 0) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        int numAtoms = smilesMol.getAtomCount();
        for (int i = 0; i < numAtoms; i++) {
            // Only atomic numbers are copied into `mol`; bonds are then rebuilt by atom index with
            // their bond types.
            mol.reuseAtom(smilesMol.getAtom(i).getAtno(), i);
        }
        mol.endReuse(numAtoms);

        int numBonds = smilesMol.getBondCount();
        for (int i = 0; i < numBonds; i++) {
            int atomIndex1 = smilesMol.indexOf(smilesMol.getBond(i).getAtom1());
            int atomIndex2 = smilesMol.indexOf(smilesMol.getBond(i).getAtom2());
            int order = smilesMol.getBond(i).getType();

            MolBond bond = new MolBond(mol.getAtom(atomIndex1), mol.getAtom(atomIndex2), order);
            mol.add(bond);
        }

        mol.valenceCheck();
        return mol;
    }


    private void mergeBondTypes(Molecule bondSource, Molecule bondTarget) {
        // The search ignores bond types and geometry, so it matches the SMILES graph against the
        // coordinate-derived bonds by connectivity alone.
        Substructure3DSearch search = new Substructure3DSearch();
        search.setMolecules(bondSource, bondTarget);
        search.setIgnoreBondType(true);
        search.setIgnoreGeometryMatching(true, 0.);
        if (search.findFirst()) {
            bondTarget.removeAllBonds();
            // `map` turns a source atom index into a target atom index. All target bonds are
            // removed first, so the result holds only the source bonds with their orders.
            int[] map = search.getResult();
            int numBonds = bondSource.getBondCount();
            for (int i = 0; i < numBonds; i++) {
                int atomIndex1 = map[bondSource.indexOf(bondSource.getBond(i).getAtom1())];
                int atomIndex2 = map[bondSource.indexOf(bondSource.getBond(i).getAtom2())];
                int order = bondSource.getBond(i).getType();

                MolBond bond = new MolBond(bondTarget.getAtom(atomIndex1), bondTarget.getAtom(atomIndex2), order);
                bondTarget.add(bond);
            }
            bondTarget.setProperty("anyBondsFromCoords", null);
        } else {
            // When no match is found, the target keeps its coordinate-derived bonds, and both
            // structures are printed to standard error.
            System.err.println("Match NOT found");

            System.err.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
            System.err.println(bondSource.toFormat("smiles"));

            System.err.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
            System.err.println(bondTarget.toFormat("sdf"));
            System.err.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        }
    }
}
