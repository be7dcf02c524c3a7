package beldetia.naming.n2s.lex.data;

import beldetia.formats.MolFormatException;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.Molecule;

/**
 * A structure of the lexicon given by its CXSMILES; the atom labels of the CXSMILES are the
 * locants of the atoms.
 */
public class StructureToken extends Str {

    private String structure;

    public StructureToken(String name, String structure) {
        super(name);
        this.structure = structure;
    }

    @Override
    public String getValue() {
        return structure;
    }

    public void setValue(String structure) {
        this.structure = structure;
    }

    @Override
    public boolean isCyclic() {
        return getParentMol().getSSSR().length > 0;
    }

    @Override
    public Str cloneMe() {
        return clone();
    }

    @Override
    public Molecule createParentMolecule() {
        try {
            return Formats.importCxSmiles(structure);
        } catch (MolFormatException e) {
            throw new RuntimeException("Invalid structure of " + name + ": " + structure, e);
        }
    }
}
