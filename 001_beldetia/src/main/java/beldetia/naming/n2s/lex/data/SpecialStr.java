/*
 * Named placeholder structure that carries an extra string value and cannot be built into a
 * molecule: createParentMolecule throws and getAtomInCore finds no atom.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class SpecialStr extends Str {

	private String value;

	public SpecialStr(String name) {
		this(name, "");
	}
	public SpecialStr(String name, String value) {
		super(name);
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	public boolean isVal(String val) {
		return val.equals(value); 
	}

	public Str cloneMe() {
		return clone();
	}

	public Molecule createParentMolecule() {
		throw new RuntimeException("Special structure");
	}
	
	public MolAtom getAtomInCore(Locant l) {
		return null; // unique match for "at"
	}
	
    /**
     * Entries named per or ano are never allowed as parent; other names defer to Str.
     */
    public boolean cannotBeParent() {
    	if (is("per")) // no word boundary check here, percarbonate <> per
    		return true;
    	if (is("ano"))
    		return true;
        return super.cannotBeParent();
    }
}
