package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Plain stand-in for the parser that assembles the structure of a systematic name from its
 * tokens (the assembly rules and their lexicon are not served anywhere): the tokens are written
 * back into the name they were read from, which the old parser
 * ({@link IUPACParserCore}, backed by OPSIN) converts; the result is the root structure as a
 * structure token.
 */
public class RevolutionParser {

    /** Prints the reconstructed name when set. */
    public static boolean debug = false;

    /**
     * Parses the tokens of a name into its root structure.
     *
     * @throws NameImportException if the name cannot be converted
     */
    public Str parse(List<Token> tokens, boolean prefixMode) {
        String name = write(tokens);
        if (debug) {
            System.out.println("name: " + name);
        }
        try {
            Molecule mol = IUPACParserCore.parseTokens(
                    beldetia.marvin.io.formats.name.nameimport.lex.NameLexer.parse(name, prefixMode)).getMolecule();
            return new StructureToken(name, mol.toFormat("smiles"));
        } catch (NameFormatException e) {
            throw new NameImportException(e);
        }
    }

    /**
     * Writes the tokens as the text of a name.
     */
    static String write(List<Token> tokens) {
        StringBuilder sb = new StringBuilder();
        for (Token t : tokens) {
            if (t instanceof BracketToken) {
                BracketToken b = (BracketToken) t;
                sb.append(b.getOpen()).append(write(b.getInside()));
                if (b.isClosed()) {
                    sb.append(b.getClose());
                }
            } else if (t instanceof Hydro || t instanceof LocantList) {
                sb.append(t.getValue());
            } else {
                sb.append(t.getName());
            }
        }
        return sb.toString();
    }

    /**
     * Gives the hetero atoms of a ring their locants: the given ones in order, else 1, 2, 3...
     */
    public static void setLocants(List<HeteroAtomStr> heteroAtoms, LocantList locants, int ringSize) {
        for (int i = 0; i < heteroAtoms.size(); i++) {
            Locant l = locants != null && i < locants.size() ? locants.getLocant(i)
                    : LocantList.simpleList(Math.min(i + 1, ringSize)).getLocant(0);
            heteroAtoms.get(i).setLocantInParent(l);
        }
    }
}
