/*
 * Writes log lines to a file or to standard error, one line per message as "id command : message".
 * The id is the molecule's _MOLCOUNT property followed by a tab, or empty when the molecule or
 * property is absent.
 */
package beldetia.calculator;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class SimpleLogger extends CalculatorLogger {
	private static final String MOLCOUNT_PROP = "_MOLCOUNT";
	private PrintStream os;

	public SimpleLogger(String path) throws FileNotFoundException {
		os = new PrintStream(new FileOutputStream(path));
	}

	public SimpleLogger() {
		os = System.err;
	}
 	
	@Override
	protected void log(Molecule molecule, Level logLevel, String command, String... logData) {
		if (!logLevel.equals(logLevel)){
			return;
		}
		String id = "";
		if (molecule != null) {
			id = MPropHandler.convertToString(molecule.properties(), MOLCOUNT_PROP);
			id = id == null ? "" : id + "\t";
		}
		for (int j = 0; j < logData.length; j++) {
			os.println(id  + command + " : " + logData[j]);
		}
	}

	@Override
	public void log(Molecule mol, String command, Throwable ex) {
		log(mol, Level.ERROR, command, ex.toString());
	}
}
