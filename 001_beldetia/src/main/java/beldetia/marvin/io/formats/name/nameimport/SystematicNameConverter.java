package beldetia.marvin.io.formats.name.nameimport;

import beldetia.marvin.io.formats.name.nameimport.lex.NameLexer;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.N2S;
import beldetia.struc.Molecule;

/**
 * The converter of systematic names of the old name parser.
 */
public class SystematicNameConverter implements NameConverter {

    private boolean prefixMode;

    public Molecule convert(String name) throws NameFormatException {
        try {
            Molecule mol = IUPACParserCore.parseTokens(NameLexer.parse(name, prefixMode)).getMolecule();
            N2S.getState().systematic = true;
            return mol;
        } catch (NameFormatException e) {
            if (prefixMode) {
                throw new NamePrefixException("");
            }
            throw e;
        }
    }

    public boolean setPrefixMode(boolean prefixMode) {
        this.prefixMode = prefixMode;
        return true;
    }
}
