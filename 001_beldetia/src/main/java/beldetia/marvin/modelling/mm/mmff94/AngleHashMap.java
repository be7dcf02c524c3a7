package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.ExtraAngleParameters;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AngleHashMap extends FFProviderHM {

	@Deprecated
	public FFComponentProvider getParams(int at, int iType, int jType, int kType) {
		
		// Angle parameters are symmetric about the central atom, so both i-j-k and k-j-i are
		// tried.
		if(getParams(at + " " + iType + " " + jType + " " + kType) != null){
			return getParams(at + " " + iType + " " + jType + " " + kType);
		}
		if(getParams(at + " " + kType + " " + jType + " " + iType) != null){
			return getParams(at + " " + kType + " " + jType + " " + iType);
		}
		return null;
	}

	/**
	 * Gives back FFComponentProvider of the <code>atomIndeces</code>.
	 * If no exact parameters are found, it falls back to the extra
	 * parameters, taking theta0 from a wildcard entry for the central
	 * atom type when one exists.
	 */
	public FFComponentProvider getParams(int angleType, int[] atomIndeces, MMFFMolecule mol) {	
		String key = angleType + " " + getKeyForIndeces(atomIndeces, mol);
		if(getParams(key) != null){
			return getParams(key);
		}

		// Wildcard key with 0 for both end atoms: angle type 1 with central type 6 gives "1 0 6
		// 0".
		key = angleType + " " + 0 + " " + Tools.getAtomType(atomIndeces[1], mol) + " " + 0;
		if(getParams(key) != null){
			// The extra parameters supply the rest, but theta0 comes from the wildcard entry.
			ExtraAngleParameters ret = (ExtraAngleParameters) extraComponentProviderHM.getParams(atomIndeces, mol);
			ret.setTheta0(getParams(key).getOptimalValues()[0]);
			return ret;
		}

		return (ExtraAngleParameters) extraComponentProviderHM.getParams(atomIndeces, mol);
	}
		

	/**
	 * The parameter files list each angle with the smaller end type first, so the key is made
	 * in that order whichever way the angle is read.
	 */
	@Override
	public String getKeyForIndeces(int[] atomIndeces, MMFFMolecule mol) {
		int i = Tools.getAtomType(atomIndeces[0], mol);
		int k = Tools.getAtomType(atomIndeces[2], mol);
		return Math.min(i, k) + " " + Tools.getAtomType(atomIndeces[1], mol) + " " + Math.max(i, k);
	}

	@Override
	public void xmlImport(XMLParser xml) {
		NodeList nl = xml.readParameters("angle");
		int length = nl.getLength();
		for (int i = 0; i < length; i++) {
			AngleParameters ap = new AngleParameters();
			ap.setAt(Integer.parseInt(((Element) nl.item(i)).getAttribute("AT")));
			ap.setI(Integer.parseInt(((Element) nl.item(i)).getAttribute("i")));
			ap.setJ(Integer.parseInt(((Element) nl.item(i)).getAttribute("j")));
			ap.setK(Integer.parseInt(((Element) nl.item(i)).getAttribute("k")));
			ap.setKa(Double.parseDouble(((Element) nl.item(i)).getAttribute("ka")));
			// Stored in radians: a file value of 120 becomes about 2.0944.
			ap.setTheta0(Double.parseDouble(((Element) nl.item(i)).getAttribute("theta0")) * Math.PI / 180);
			ap.setSource(((Element) nl.item(i)).getAttribute("source"));
			ap.setSmiles(((Element) nl.item(i)).getAttribute("smiles"));
			// Only the file order is stored. Reversed lookups are left to the getters.
			String key = ap.getAt() + " " + ap.getI() + " " + ap.getJ() + " " + ap.getK();
			addParams(key, ap);
	    }

	}
}
