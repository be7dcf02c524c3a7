/*
 * Evaluates an expression against one chemical structure given as text. The string is imported
 * into a Molecule, standardized with a pooled Standardizer when a config is given, and passed in a
 * MolContext to a pooled ChemJEP for the expression. The string-based evaluate delegates to the
 * Molecule-based one, then turns the result into text: numbers go through InteropUtil's number
 * format, and molecules are exported in the requested or input format, as one string or as an
 * array. Standardizers and parsers are taken from Pools keyed by their config or expression string
 * and handed back after use.
 */
package beldetia.jchem.interop;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.TableInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InteropEval {
	private static Logger logger = Logger.getLogger(InteropEval.class.getName());

	public Object evaluate(String query, String standizerConfig,
			String expression, String outFormat, boolean toArray,
			boolean numberResultOnly) throws Exception {
		Object result = null;

		if (logger.isLoggable(Level.FINE))
			logger.fine("query=" + query + ", standizerConfig="
					+ standizerConfig + ", expression=" + expression
					+ ", outFormat=" + outFormat + ", toArray=" + toArray
					+ ", numberResultOnly=" + numberResultOnly);

		// A null query or a single space is replaced by a molfile with zero atoms and zero bonds,
		// so the expression still runs against an empty structure.
		if (query == null || query.equals(" ")) {
			query = "\n  Empty structure\n" + "\n"
					+ "  0  0  0  0  0  0            999 V2000\n" + "M  END";
		}

		Molecule mol = null;
		try {
			mol = MolImporter.importMol(query);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(
					"Problem importing query structure: " + query + ": " + e);
		}

		// With no output format given, molecule results are written in the format the query was
		// read in.
		if (outFormat == null)
			outFormat = mol.getInputFormat();

		result = evaluate(mol, standizerConfig, expression, numberResultOnly);

		if (result != null) {
			if (!(result instanceof Molecule) && !(result instanceof Molecule[])) {
				// Strings pass unchanged; other values are formatted, and if the formatter rejects
				// the type with IllegalArgumentException, String.valueOf is used instead.
				if(!(result instanceof String)) {
					try {
						result = InteropUtil.getNumberFormat().format(result);
					} catch(IllegalArgumentException iae) {
						result = String.valueOf(result);
					}
				}
			} else {
				if (toArray)
					result = InteropMiscellanious.exportMoleculesToArray(result,
							outFormat);
				else
					result = exportMolecules(result, outFormat);
			}
		}

		if (logger.isLoggable(Level.FINE))
			logger.fine("Returning '" + result + "'");

		return result;
	}

	public Object evaluate(Molecule mol, String standizerConfig,
			String expression, boolean numberResultOnly) throws Exception {

		if (logger.isLoggable(Level.FINE))
			logger.fine("mol=" + mol.toFormat("cxsmarts")
					+ ", standardizerConfig=" + standizerConfig
					+ ", expression=" + expression + ", numberResultOnly="
					+ numberResultOnly);

		Object result = null;
		Standardizer standardizer = null;

		// With a null config the standardizer stays null; it is still passed to standardize and to
		// recycleStandardizer.
		if (standizerConfig != null) {
			standardizer = Pools.getCreateStandardizer(standizerConfig);
		}

		TableInfo.standardize(mol, standardizer, true);

		Pools.recycleStandardizer(standizerConfig, standardizer);

		MolContext context = new MolContext();
		context.setMolecule(mol);

		// Parsers are pooled by expression text, so calls with the same expression reuse a
		// compiled instance.
		ChemJEP jep = Pools.getCreateChemJep(expression);

		result = jep.evaluate(context);

		Pools.recycleChemJep(expression, jep);

		// Booleans become numbers (true gives Integer 1, false gives 0), so they pass the
		// numberResultOnly check and number formatting.
		if (result instanceof java.lang.Boolean) {
			Boolean b = (Boolean) result;
			result = b.booleanValue() ? new Integer(1) : new Integer(0);
		}

		if (result instanceof java.lang.Double
				|| result instanceof java.lang.Integer
				|| result instanceof java.lang.Float
				|| result instanceof java.lang.Long) {

			// A Double or Float NaN becomes null, so the caller returns null rather than a
			// formatted NaN.
			if (result instanceof java.lang.Double) {
				if (Double.isNaN(((Double) result).doubleValue())) {
					result = null;
				}
			} else if (result instanceof java.lang.Float) {
				if (Float.isNaN(((Float) result).floatValue())) {
					result = null;
				}
			}
		} else {
			// Any other result, including null, a String or a Molecule, is rejected when only a
			// number is allowed.
			if (numberResultOnly)
				throw new Exception("Expression " + expression + " yields "
						+ (result == null ? "null" : result.getClass().getName())
						+ ". Expressions must yield one single number!");
		}

		if (logger.isLoggable(Level.FINE))
			logger.fine("Returning '" + result + "'");

		return result;
	}

	/**
	 * Molecule output in given format.
	 */
	private final static String exportMolecules(Object molecules,
			String outFormat) throws Exception {
		return exportMolecules(molecules, outFormat, null);
	}

	/**
	 * Molecule output in given format.
	 */
	private final static String exportMolecules(Object molecules,
			String outFormat, String[] productIds) throws Exception {
		String result = null;

		if (molecules == null)
			return result;

		// Array elements are written in order through one exporter into memory, then decoded as
		// US-ASCII into a single string.
		if (molecules instanceof Molecule[]) {
			Molecule[] mols = (Molecule[]) molecules;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			MolExporter exporter = new MolExporter(bout, outFormat);
			for (int ix = 0; ix < mols.length; ix++) {
				exporter.write(mols[ix]);
			}
			result = new String(bout.toByteArray(), "US-ASCII");
		} else if (molecules instanceof Molecule) {
			Molecule mol = (Molecule) molecules;
			result = MolExporter.exportToFormat(mol, outFormat);
		} else {
			throw new IllegalArgumentException("Invalid argument type: "
					+ molecules.getClass().getName());
		}
		return result;
	}

}
