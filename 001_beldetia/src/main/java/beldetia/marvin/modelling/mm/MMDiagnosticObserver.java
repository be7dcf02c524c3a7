package beldetia.marvin.modelling.mm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * Default observer: every tune is enabled and every evaluation hook does nothing.
 */
public class MMDiagnosticObserver {
	/**
	 * Tune IDs must stay distinct, because getTuneShortName maps a value back to its field name by
	 * reflection.
	 */
	public final static int FFTUNE_ANGLESCALEZERO = 1;

	public final static int FFTUNE_DIHEDRALDOWNSCALED = 2;

	public final static int FFTUNE_INVERSIONDOWNSCALED = 3;

	public final static int DRTUNE_ANGLELOWERREGION = 4;

	public final static int DRTUNE_HIDRAZINEDIH = 5;
	
	public static final String getTuneDescription(int tuneID) {
		switch(tuneID) {
		case FFTUNE_ANGLESCALEZERO:
			return ("Angle scale value 0.0 found");
		case FFTUNE_DIHEDRALDOWNSCALED:
			return ("Dihedral energy component downscale region reached. Downscale can be disabled.");
		case FFTUNE_INVERSIONDOWNSCALED:
			return ("Inversion energy component downscale region reached. Downscale can be disabled.");
		case DRTUNE_ANGLELOWERREGION:
			return ("Bond angle energy component lower angle region reached. Modified energy term can be disabled.");
		case DRTUNE_HIDRAZINEDIH:
			return ("Dreiding sp2 Nitrogene neighbouring dihedral parametes tuning in Dreiding");
		default: 
			throw new UnsupportedOperationException("Internal error. tuneID=" + tuneID + " unknown.");
		}
	}
	
	public boolean isTuneEnabled(int tuneID) {
		return true;
	}
	
	/**
	 * The extra parameters are ignored here. The result depends only on the tune ID.
	 */
	public boolean isTuneEnabled(int tuneID, int iParam1, int iParam2) {
		return isTuneEnabled(tuneID);
	}
	

	public void notifyAngleEvaluation(int a1, int a2, int a3,
			double fi, double fi0) {
	}

	public void notifyDihedralEvaluation(int a1, int a2, 
			     int a3, int a4, double psi,
			     double psi0) {
	}

	public void notifyInversionEvaluation(int a1, int a2, 
			     int a3, int a4, double fi,
			     double fi0) {
	}

	// modifier mask selecting the public static final tune constants
	private static final int PUSTFI = Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;
	
	/**
	 * Returns short name of constant field of this class.
	 * @param tuneID  ID to be looked for
	 * @return field name
	 * @throws UnsupportedOperationException if ID does not exists
	 */
	public final static String getTuneShortName(int tuneID) {
		String ret = null;
		// PUSTFI itself is private, so it never matches the mask and is never reported as a tune.
		Field[] fields = MMDiagnosticObserver.class.getDeclaredFields();
		for(int i = 0; i < fields.length; i++) {
			try {
				// getInt throws for a matching field that is not an int, and that surfaces as
				// UnsupportedOperationException.
				if((fields[i].getModifiers() & PUSTFI) == PUSTFI && fields[i].getInt(null) == tuneID) {
					if (ret == null) {
						ret = fields[i].getName();
					} else {
						// Constants sharing a value are joined with "?", e.g. "A?B", and a warning
						// is printed.
						ret += "?" + fields[i].getName();
						System.err.println("Multiple fields found for tuneID=" + tuneID + " " + ret);
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
				throw new UnsupportedOperationException("Internal error: " + e.getMessage());
			}
		}
		
		if (ret == null ) {
			throw new UnsupportedOperationException("Internal error. tuneID=" + tuneID + " unknown.");
		} 

		return ret;
	}
	
	
	/**
	 * Returns numerical ID of constant of this class.
	 * @param tuneShortName short name of constant. Returned by <code>getTuneShortName()</code>.
	 * @return integer ID 
	 * @throws UnsupportedOperationException if name does not exists
	 */
	public final static int getTuneID(String tuneShortName) {
		try {
			// getField finds public fields only. Any lookup or access failure becomes
			// UnsupportedOperationException.
			Field field = MMDiagnosticObserver.class.getField(tuneShortName);
			return field.getInt(null);
		}catch(Exception e) {
			e.printStackTrace();
			throw new UnsupportedOperationException("Internal error. Tune short name not found: " +  tuneShortName);
		}
	}
	
	/**
	 * Returns short names of this class defined constants.
	 * @return string array
	 */
	public final static String[] getTuneShortNames() {
		Vector names = new Vector();
		// getDeclaredFields guarantees no order, so the names need not follow declaration or ID
		// order.
		Field[] fields = MMDiagnosticObserver.class.getDeclaredFields();
		for(int i = 0; i < fields.length; i++) {
			if((fields[i].getModifiers() & PUSTFI) == PUSTFI) {
				names.add(fields[i].getName());
			}
		}
		String[] ret = new String[names.size()];
		for(int i = 0; i < names.size(); i++) {
			ret[i] = (String) names.get(i);
		}
		return ret;
	}

	
}
