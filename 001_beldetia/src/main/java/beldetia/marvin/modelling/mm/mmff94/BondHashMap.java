/*
 * Loads bond-stretching parameters from the XML "bond" entries and keys them by the two atom
 * types. It answers lookups by type pair, and also returns the reference bond length for a bond,
 * choosing among stored entries by bond type.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.ExtraBondParameters;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BondHashMap extends FFProviderHM {

	@Deprecated
	public FFComponentProvider getParams(int iType, int jType) {
		
		// Tries the types in the given order first, then reversed; for example, (5, 1) checks "5
		// 1" and then "1 5". If neither is stored, the result is null.
		if(getParams(iType + " " + jType) != null){
			return getParams(iType + " " + jType);
		}

		if(getParams(jType + " " + iType) != null){
			return getParams(jType + " " + iType);
		}
		
		return null;
	}
	

	@Override
	public void xmlImport(XMLParser xml) {
		NodeList nl = xml.readParameters("bond");
		for (int i = 0; i < nl.getLength(); i++) {
			BondParameters bp = new BondParameters();
			bp.setBt(Integer.parseInt(((Element) nl.item(i)).getAttribute("BT")));
			bp.setI(Integer.parseInt(((Element) nl.item(i)).getAttribute("i")));
			bp.setJ(Integer.parseInt(((Element) nl.item(i)).getAttribute("j")));
			bp.setKb(Double.parseDouble(((Element) nl.item(i)).getAttribute("kb")));
			bp.setR0(Double.parseDouble(((Element) nl.item(i)).getAttribute("r0")));
			bp.setSource(((Element) nl.item(i)).getAttribute("source"));
			bp.setSmiles(((Element) nl.item(i)).getAttribute("smiles"));
			// The key leaves out BT, so entries for the same type pair with different BT values
			// share one key.
			String key = bp.getI() + " " + bp.getJ();
			addParams(key, bp);
		}
	}
	
	/**
	 * Decides internally whether the FFComponentProvider is a
	 * BondParameter or an extra one and then casts the returned object.
	 * 
	 * Gives back optimal distance of i and j atoms
	 */
	public double getOptimalValues(int[] atomIndeces, MMFFMolecule mol) {	

		// Extra parameters give their value directly; the inherited lookup is repeated in each
		// branch.
		if(getParams(atomIndeces, mol) instanceof ExtraBondParameters){
			return getParams(atomIndeces, mol).getOptimalValues()[0];
		}else{
			BondParameters bp = (BondParameters) getParams(atomIndeces, mol);
			// When several entries share the key, it picks the one whose BT equals the bond's type
			// from Tools. With no match, it falls through to the outer entry's r0.
			if(bp.isMultipleFFComponentProvider()){
				for(int i = 0; i < bp.size(); i++){
					BondParameters bp2 = ((BondParameters) bp.getFFComponentProvider(i));
					if(Tools.getBondType(atomIndeces, mol) == bp2.getBt()){
						return bp2.getOptimalValues()[0];
					}
				}
			}
			return bp.getOptimalValues()[0];
		}
	}
}
