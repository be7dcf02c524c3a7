package beldetia.sss.screen.handler;

import beldetia.sss.SearchConstants;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The screen handler of structure tables: the descriptor counts the atoms of common elements
 * and all heavy atoms (query atoms of queries are not counted). A target passes if it has at
 * least as many atoms of each kind as the query (at most as many in superstructure search, as
 * many in full and duplicate search of queries without query atoms).
 */
public class ElementCountScreenHandler implements AfterEnumSHCreator, ScreenHandler, ScreenHandlerBytes {

    /** The elements counted one by one. */
    private static final int[] ELEMENTS = {6, 7, 8, 16, 15, 9, 17, 35, 53, 5, 14, 34};
    /** Index of the heavy atom count. */
    private static final int HEAVY = ELEMENTS.length;
    /** Index of the flag of query atoms. */
    private static final int QUERY = HEAVY + 1;

    @Override
    public ScreenHandler constructScreenHandler() {
        return this;
    }

    @Override
    public ScreenHandlerBytes getBytesHandler() {
        return this;
    }

    private static byte[] describe(Molecule mol) throws UnsupportedMoleculeException {
        if (mol == null) {
            throw new UnsupportedMoleculeException("No molecule.");
        }
        int[] counts = new int[QUERY + 1];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int z = a.getAtno();
            if (z == 1) {
                continue;
            }
            if (a.isQuery() || z >= MolAtom.LIST) {
                counts[QUERY] = 1;
                continue;
            }
            counts[HEAVY]++;
            for (int k = 0; k < ELEMENTS.length; k++) {
                if (ELEMENTS[k] == z) {
                    counts[k]++;
                }
            }
        }
        byte[] d = new byte[counts.length];
        for (int k = 0; k < counts.length; k++) {
            d[k] = (byte) Math.min(counts[k], 255);
        }
        return d;
    }

    @Override
    public byte[] generateQueryDescriptor(Molecule query, ScreenOptions options)
            throws UnsupportedMoleculeException {
        return describe(query);
    }

    @Override
    public byte[] generateTargetDescriptor(Molecule target) throws UnsupportedMoleculeException {
        return describe(target);
    }

    @Override
    public boolean accept(byte[] query, byte[] target, ScreenOptions options) {
        int type = options == null ? SearchConstants.SUBSTRUCTURE : options.getSearchType();
        boolean queryAtoms = query[QUERY] != 0 || target[QUERY] != 0;
        for (int k = 0; k < HEAVY + 1; k++) {
            int q = query[k] & 0xff;
            int t = target[k] & 0xff;
            boolean capped = q == 255 || t == 255;
            switch (type) {
                case SearchConstants.SUPERSTRUCTURE:
                    if (t > q && !capped && !queryAtoms) {
                        return false;
                    }
                    break;
                case SearchConstants.FULL:
                case SearchConstants.DUPLICATE:
                case SearchConstants.EXACT:
                    if (q > t || (!queryAtoms && !capped && q != t)) {
                        return false;
                    }
                    break;
                default:
                    if (q > t && !capped) {
                        return false;
                    }
            }
        }
        return true;
    }

    @Override
    public byte[] intersect(byte[] a, byte[] b) {
        boolean differ = false;
        for (int k = 0; k < a.length && k < b.length; k++) {
            differ |= a[k] != b[k];
            a[k] = (byte) Math.min(a[k] & 0xff, b[k] & 0xff);
        }
        if (differ && a.length > QUERY) {
            a[QUERY] = 1;
        }
        return a;
    }
}
