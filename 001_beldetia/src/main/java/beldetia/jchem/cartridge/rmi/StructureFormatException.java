/*
 * RemoteException whose public constructors take their message from a wrapped exception, which one
 * of them prefixes with a caller string and ": ". The wrapped exception is not kept as the cause.
 * Its stack trace is logged only when debug logging is enabled.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.util.JCartLogger;

import java.rmi.RemoteException;

public class StructureFormatException extends RemoteException {

	private static final long serialVersionUID = -5600541479724766691L;
	private static JCartLogger logger =
		JCartLogger.getLogger(StructureFormatException.class);

	private StructureFormatException(String msg) {

		super(msg);
	}

	public StructureFormatException(String string, Exception mfe) {

		this(string + ": " + mfe.getMessage());
		if (logger.isDebugEnabled()) {
			logger.debug(JCartLogger.stackTrace(mfe));
		}
	}

	public StructureFormatException(Exception exception) {

		this(exception.getMessage());
		if (logger.isDebugEnabled()) {
			logger.debug(JCartLogger.stackTrace(exception));
		}
	}

}
