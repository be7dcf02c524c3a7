/*
 * Converts a systematic chemical name into a Molecule. It lexes the name into tokens, parses them
 * into a structure tree and builds the complete structure, then rejects results that fail valence
 * checks. Runtime failures during parsing, building or checking are rethrown as
 * NameFormatException with the tokens attached, while a few blacklisted words give null. Before
 * rejecting a result, check tries a narrow repair of three-valent sulfur atoms flagged by the
 * checker. The per-instance prefixMode feeds both lexer and parser.
 */
package beldetia.naming.n2s;

import beldetia.checkers.ValenceErrorChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class SystematicNameConverter implements NameConverter {
    private boolean prefixMode;

    @Override
    public Molecule convert(String name) throws NameFormatException {
        if (blackListed(name)) {
            return null;
        }
        	// The lexer runs outside the try, so its own exceptions are not rewrapped. Its flag is
        	// on in prefix mode or when the OCR correction option is set.
        	ArrayList<Token> tokens = NameLexer.parse(name, prefixMode || N2S.getOptions().ocrCorrection);
        	try {
        		Str root = new RevolutionParser().parse(tokens, prefixMode);
        		Molecule mol = root.getCompleteStructureClear();
        		check(mol);
        		// The state flag is set only after the structure has passed check.
        		N2S.getState().systematic = true;
        		return mol;
        	} catch (RuntimeException e) {
        		final NameFormatException nfe;
        		if (N2S.getOptions().dataMining) {
        			nfe = new NamePrefixException(name);
        		} else {
        			// An exception without a message is described by its first stack frame, so the
        			// failure point is kept.
        			if (e.getMessage() == null && e.getStackTrace().length > 0) {
        				nfe = new NameFormatException("NPE: " + e.getStackTrace()[0].toString());
        			} else {
            			nfe = new NameFormatException(e);
        			}
        		}
        		if (tokens != null) {
        			Bridge.setTokens(nfe, tokens);
        		}
        		throw nfe;
        	}
    }

    static void check(Molecule mol) {
        ValenceErrorChecker checker = new ValenceErrorChecker();
        StructureCheckerResult result = checker.check(mol);
        // Each atom listed in a checker result must be repaired, or the name is rejected.
        // Util.hasValenceError then applies its own per-element rules.
        if (result != null) {
            if (!valenceFixes(result)) {
                throw new RuntimeException("Valence error");
            }
        }
        if (Util.hasValenceError(mol)) {
            throw new RuntimeException("Valence error (special check)");
        }
    }

    private static boolean valenceFixes(StructureCheckerResult result) {
        for (MolAtom a : result.getAtoms()) {
            if (!fixValence(a)) {
                return false;
            }
        }
        return true;
    }

    private static boolean fixValence(MolAtom a) {
        // The change counter is recorded so the end of the method can tell whether anything was
        // altered. Resetting a set valence property bumps it directly.
        final long grinv = a.getParent().getGrinvCC();
        if (a.getValenceProp() != -1) {
            a.setValenceProp(-1);
            a.getParent().incGrinvCCOnly();
        }
        final int val = a.getValence();
        final int h = a.getImplicitHcount();
        final int charge = a.getCharge();
        final int radical = a.getRadical();
        switch (a.getAtno()) {
            case 16:
                // Neutral three-valent sulfur with no implicit H: a single-bonded O- neighbour is
                // neutralised and its bond made double. Without one, the sulfur becomes a radical.
                if (val == 3 && h == 0 && charge == 0 && radical == 0) {
                    MolAtom Ominus = getNeighbour(a, MolBond.SINGLE, 8, -1);
                    if (Ominus != null) {
                        Ominus.setCharge(0);
                        a.getBondTo(Ominus).setType(MolBond.DOUBLE);
                    } else {
                        a.setRadical(MolAtom.RAD1);
                    }
                }
                break;
        }
        // nothing was changed, so the valence cannot have been fixed
        if (a.getParent().getGrinvCC() == grinv) {
            return false;
        }
        a.valenceCheck();
        return !a.hasValenceError();
    }

    private static MolAtom getNeighbour(MolAtom a, int bondType, int atno, int charge) {
        // Returns the first ligand with the given element and charge joined by the given bond
        // type, or null.
        for (final MolAtom b : a.getLigands()) {
            if ((b.getAtno() == atno) && (b.getCharge() == charge)) {
                MolBond bond = a.getBondTo(b);
                if (bond.getType() == bondType) {
                    return b;
                }
            }
        }
        return null;
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        this.prefixMode = prefixMode;
        return true;
    }

    private static boolean blackListed(String name) {
        // Case-insensitive: a trailing " but" or one of four exact words is rejected.
        name = name.toLowerCase();
        if (name.endsWith(" but")) {
            return true;
        }
        if (name.equals("tell") || name.equals("formal")) {
            return true;
        }
        if (name.equals("germ") || name.equals("voltage")) {
            return true;
        }
        return false;
    }
}
