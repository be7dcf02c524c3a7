package beldetia.descriptors;

import beldetia.sss.SearchConstants;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Screening descriptor of Markush structures: the largest number of atoms of each counted
 * element that a structure of the Markush structure can have (the root, and for each R atom the
 * richest member of its R-group). A query descriptor counts the atoms of the query; a target
 * that has fewer atoms of an element than a substructure query cannot match.
 */
public class MarkushDescriptor extends MolecularDescriptor {

    private MarkushDescriptorParameters params;
    private int searchType = SearchConstants.SUBSTRUCTURE;

    public MarkushDescriptor() {
        this(new MarkushDescriptorParameters());
    }

    public MarkushDescriptor(MarkushDescriptorParameters params) {
        this.params = params;
    }

    @Override
    public void setParameters(String settings) {
        params = new MarkushDescriptorParameters(settings);
    }

    @Override
    protected boolean isBinary() {
        return false;
    }

    private float[] count(Molecule mol, boolean maximum) {
        int[] el = params.getElements();
        float[] c = new float[el.length];
        Molecule root = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        for (int i = 0; i < root.getAtomCount(); i++) {
            MolAtom a = root.getAtom(i);
            for (int k = 0; k < el.length; k++) {
                if (a.getAtno() == el[k]) {
                    c[k]++;
                }
            }
            if (maximum && a.getAtno() == MolAtom.RGROUP && mol instanceof RgMolecule) {
                RgMolecule rg = (RgMolecule) mol;
                int g = rg.findRgroupIndex(a.getRgroup());
                if (g < 0) {
                    continue;
                }
                float[] best = new float[el.length];
                for (int j = 0; j < rg.getRgroupMemberCount(g); j++) {
                    float[] mc = count(rg.getRgroupMember(g, j), true);
                    for (int k = 0; k < el.length; k++) {
                        best[k] = Math.max(best[k], mc[k]);
                    }
                }
                for (int k = 0; k < el.length; k++) {
                    c[k] += best[k];
                }
            }
        }
        return c;
    }

    /**
     * Generates the descriptor of a (Markush) target.
     */
    @Override
    public void generate(Molecule mol) throws MDGeneratorException {
        if (mol == null) {
            throw new MDGeneratorException("No molecule.");
        }
        values = count(mol, true);
    }

    /**
     * Generates the descriptor of a query.
     */
    public void generateQueryDescriptor(Molecule query, MarkushScreenOptions options)
            throws MDGeneratorException {
        if (query == null) {
            throw new MDGeneratorException("No query.");
        }
        values = count(query, false);
        searchType = options.getSearchType();
    }

    /**
     * Tells whether a target may match this query descriptor.
     */
    public boolean acceptTarget(MarkushDescriptor target) {
        if (values == null || target.values == null) {
            return true;
        }
        if (searchType == SearchConstants.SUPERSTRUCTURE || searchType == SearchConstants.SIMILARITY) {
            return true;
        }
        for (int k = 0; k < values.length && k < target.values.length; k++) {
            if (values[k] > target.values[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the number of bytes of the descriptor data.
     */
    public int getDataSize() {
        return toData().length;
    }
}
