/*
 * Runs one chemical name through both parser pipelines side by side and prints what each produces,
 * for debugging name-to-structure conversion. main takes the name from its single argument or from
 * a classpath resource and standardizes it. It then prints the lexer's token tree and builds a
 * structure with IUPACParserCore and again with RevolutionParser. Each stage sits in its own try
 * block, so a failure prints its stack trace and the next stage still runs. The two results are
 * compared as SMILES text, and any difference is printed.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.NameImport;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.Dearomatizer;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class NameImportDebugger {

	/**
	 * Builds the four printed columns: token name, class name without its package, value and type
	 * text. Class.toString gives, for example, "class a.b.Foo", and cutting after the last dot
	 * leaves "Foo"; a nested class keeps its "Outer$Inner" form.
	 */
	private static String[] getTokenInfo(Token token) {
		String[] info = new String[4];
		info[0] = token.getName();
		info[1] = token.getClass().toString();
		int index = info[1].lastIndexOf('.');
		info[1] = info[1].substring(index + 1);
		info[2] = token.getValue();
		info[3] = token.getTypeInString();
		return info;
	}

	private static void test(String name) {
		try {
			System.out.println(new NameImport().importName(name).toFormat("mrv"));
		} catch (MolFormatException e) {
			System.out.println(e.toString());
			e.printStackTrace(System.out);
		}
	}

	public static void main(String[] args) throws MolFormatException {

                boolean dataMining = false;
                
		String name;
		// Any argument count other than exactly one, including none, falls back to the first line
		// of the debug resource.
		if (args.length == 1) {
			name = args[0];
		} else {
			name = readDebuggingInstructions();
		}

		System.out.println("Name: " + name);
		System.out.println();
		
		name = Standardize.get(name);
		
		try {
                    ArrayList<Token> list;
                    list = NameLexer.parse(name, dataMining);
                    printTokens(list);
		} catch (Exception e){
			e.printStackTrace(System.out);
		}

                // Stays null when the first parser fails, so the final comparison then prints
                // "null !=".
                String oldSmiles = null;
		try {
			System.out.println("\nREVOLUTION");
			// These are static switches on shared parser classes, and they are not switched back
			// here.
			IUPACParserCore.revolution = true;
			IUPACParserCore.debug = true;
			ArrayList<beldetia.marvin.io.formats.name.nameimport.lex.data.Token> tokens;
			tokens = beldetia.marvin.io.formats.name.nameimport.lex.NameLexer.parse(name, dataMining);
			Structure s = IUPACParserCore.parseTokens(tokens);
			System.out.println();
			Molecule res = s.getMolecule();
			oldSmiles = displayMolecule(res);
			System.out.println(oldSmiles);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		try {
			System.out.println("\nREVOLUTION 2");
			RevolutionParser.debug = true;
			Dearomatizer.dbg = true;
		
        	ArrayList<Token> list;
			list = NameLexer.parse(name, dataMining);
                        Str s = new RevolutionParser().parse(list, dataMining);
			System.out.println();
			Molecule res = s.getCompleteStructureClear();
                        String newSmiles;
                        // Falls back to dictionary SMILES when cxsmiles export throws, so a
                        // molecule that cannot be written in that format is still printed.
                        try {
                            newSmiles = res.toFormat("cxsmiles");
                        } catch (Exception e){
                            newSmiles = displayMolecule(res);
                        }
			System.out.println(newSmiles);
                        SystematicNameConverter.check(res);
                        String fixedSmiles;
                        try {
                            fixedSmiles = res.toFormat("cxsmiles");
                        } catch (Exception e){
                                fixedSmiles = displayMolecule(res);
                            }
                            // Printed only when the SMILES written after
                            // SystematicNameConverter.check differs from the one written before
                            // it; the later text is then the one compared with the first parser's
                            // result.
                            if (! fixedSmiles.equals(newSmiles)){
                                System.out.println("Fixed to: " + fixedSmiles);
                                newSmiles = fixedSmiles;
                            }
                            if (! newSmiles.equals(oldSmiles)) {
                                System.out.println(oldSmiles + " !=");
                            }
			} catch (Exception e) {
                            e.printStackTrace(System.out);
			}
	}

	/**
	 * Reads only the first line; an empty resource gives null, which main then prints and passes
	 * on to Standardize.
	 */
	private static String readDebuggingInstructions() {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(NameImportDebugger.class.getResourceAsStream("/beldetia/naming/n2s/debug")))) {
			return r.readLine();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * Appends a valence-error marker to the dictionary SMILES, so such structures stand out in the
     * comparison output.
     */
    private static String displayMolecule(Molecule molecule) {
        String res = beldetia.marvin.io.formats.name.nameexport.Util.getDictionarySmiles(molecule);
        if (molecule.hasValenceError()){
            res += " [valence error]";
        }
        return res;
    }

	private static void printTokens(ArrayList<Token> list) {
		printTokens(list, 0);
		System.out.println();
	}

	/**
	 * Prints one row per token, indented by one tab per nesting depth, and recurses into each
	 * bracket token's inner list at depth + 1. A column shorter than 8 characters gets a second
	 * tab, which keeps rows aligned on 8-wide tab stops.
	 */
	private static void printTokens(ArrayList<Token> list, int depth) {
		for (int i = 0; i < list.size(); i++) {
			for (int j = 0; j < depth; j++) {
				System.out.print('\t');
			}
			Token token = list.get(i);
			String[] info = getTokenInfo(token);
			for (int j = 0; j < info.length; j++) {
				System.out.print(info[j] + "\t");
				if (info[j].length() < 8) {
					System.out.print("\t");
				}
			}
			System.out.println();
			if (token instanceof BracketToken) {
				printTokens(((BracketToken) token).getInside(), depth + 1);
			}
		}
	}
}
