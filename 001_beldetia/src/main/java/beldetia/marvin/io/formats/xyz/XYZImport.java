package beldetia.marvin.io.formats.xyz;

import java.io.IOException;
import java.util.StringTokenizer;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.modules.BondsFromCoords;
import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Reads XYZ files: the atom count, a comment line (the name), then one line per atom with the
 * element symbol (or atomic number) and x, y, z in Ångström. Several structures may follow
 * each other. Bonds are made from the distances, double bonds where the valences ask for them.
 */
public class XYZImport extends MolImportModule {

    /** Makes the bonds from the coordinates. */
    protected BondsFromCoords bondsFromCoords = new BondsFromCoords();

    private StringTokenizer tokens;

    /**
     * Reads the next line and splits it into tokens; null at the end of the input.
     */
    protected String readLine() throws IOException {
        String line = molInputStream.readLine();
        tokens = line == null ? null : new StringTokenizer(line);
        return line;
    }

    /**
     * Returns the next token of the line as an integer.
     */
    protected int readInteger() throws MolFormatException {
        try {
            return Integer.parseInt(nextToken());
        } catch (NumberFormatException e) {
            throw new MolFormatException("Integer expected in line " + getLineCount(), e);
        }
    }

    /**
     * Returns the next token of the line as a number.
     */
    protected double readCoordinate() throws MolFormatException {
        try {
            return Double.parseDouble(nextToken().replace('D', 'E'));
        } catch (NumberFormatException e) {
            throw new MolFormatException("Number expected in line " + getLineCount(), e);
        }
    }

    /**
     * Returns the next token of the line.
     */
    protected String nextToken() throws MolFormatException {
        if (tokens == null || !tokens.hasMoreTokens()) {
            throw new MolFormatException("Unexpected end of line " + getLineCount());
        }
        return tokens.nextToken();
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String line;
        do {
            line = readLine();
        } while (line != null && line.trim().length() == 0);
        if (line == null) {
            return false;
        }
        int n = readInteger();
        mol.clearForImport("xyz");
        String comment = readLine();
        mol.setName(comment == null ? "" : comment.trim());
        mol.setDim(3);
        for (int i = 0; i < n; i++) {
            if (readLine() == null) {
                throw new MolFormatException("Unexpected end of XYZ data");
            }
            String sym = nextToken();
            int atno = Character.isDigit(sym.charAt(0)) ? Integer.parseInt(sym) : MolAtom.numOf(sym);
            MolAtom a = mol.reuseAtom(atno, i);
            if (sym.equals("D")) {
                a.setMassno(2);
            }
            a.setXYZ(readCoordinate(), readCoordinate(), readCoordinate());
        }
        mol.endReuse(n);
        bondsFromCoords.calc(mol);
        setBondOrders(mol);
        return true;
    }

    /**
     * Every atom of the file is explicit, so no atom gets implicit hydrogens; instead, bonds
     * between atoms that their single bonds leave unsaturated become double bonds where a
     * Kekulé form gives them one.
     */
    protected static void setBondOrders(Molecule mol) {
        IAtomContainer ac = CDKConverter.toCDK(mol, false);
        boolean[] unsat = new boolean[mol.getAtomCount()];
        for (int i = 0; i < unsat.length; i++) {
            unsat[i] = mol.getAtom(i).getImplicitHcount() > 0;
            ac.getAtom(i).setImplicitHydrogenCount(0);
        }
        boolean any = false;
        for (int j = 0; j < mol.getBondCount(); j++) {
            MolBond b = mol.getBond(j);
            if (b.getType() == MolBond.SINGLE && unsat[mol.indexOf(b.getAtom1())] && unsat[mol.indexOf(b.getAtom2())]) {
                IBond cb = ac.getBond(j);
                cb.setOrder(IBond.Order.UNSET);
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
                any = true;
            }
        }
        if (any) {
            try {
                Kekulization.kekulize(ac);
                for (int j = 0; j < mol.getBondCount(); j++) {
                    if (ac.getBond(j).getOrder() == IBond.Order.DOUBLE) {
                        mol.getBond(j).setType(MolBond.DOUBLE);
                    }
                }
            } catch (CDKException e) {
                // no such form: the bonds stay single
            }
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setImplicitHcount(0);
        }
    }
}
