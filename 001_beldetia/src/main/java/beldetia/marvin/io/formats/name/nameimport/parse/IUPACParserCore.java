package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.util.List;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;
import uk.ac.cam.ch.wwmm.opsin.OpsinResult;

/**
 * Plain stand-in for the old systematic name parser (its lexicon and rules are not served
 * anywhere): the tokens are joined into the name again, which OPSIN converts to a structure.
 */
public class IUPACParserCore {

    /** Kept for the debugger; both modes parse the same way here. */
    public static boolean revolution = false;
    /** Prints the name and the OPSIN result when set. */
    public static boolean debug = false;

    private IUPACParserCore() {
    }

    /**
     * @throws NameFormatException if OPSIN cannot convert the name
     */
    public static Structure parseTokens(List<Token> tokens) throws NameFormatException {
        StringBuilder sb = new StringBuilder();
        for (Token t : tokens) {
            sb.append(t.getText());
        }
        String name = sb.toString();
        OpsinResult result = NameToStructure.getInstance().parseChemicalName(name);
        if (debug) {
            System.out.println(name + ": " + result.getStatus() + " " + result.getMessage());
        }
        String smiles = result.getSmiles();
        if (smiles == null) {
            throw new NameFormatException("Name could not be parsed: " + name
                    + (result.getMessage() == null || result.getMessage().isEmpty() ? "" : " (" + result.getMessage() + ")"));
        }
        try {
            Molecule mol = MolImporter.importMol(smiles, "smiles");
            mol.setName(name);
            return new Structure(mol);
        } catch (MolFormatException e) {
            throw new NameFormatException(e);
        }
    }
}
