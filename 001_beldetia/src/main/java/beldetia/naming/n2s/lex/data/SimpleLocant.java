/*
 * Single locant whose int value encodes more than a number. Values above 100 carry a letter in the
 * last two digits, so 501 prints as "5a"; values at the top of the int range print as Greek-letter
 * names, and primes counts trailing apostrophes. The ortho/meta/para flag makes 2, 3 and 4 print
 * as o, m and p, while getAtom can fall back to the plain digits.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.UtilLegacy;
import beldetia.struc.MolAtom;

public class SimpleLocant extends Locant {
	public char greekLetter = 0; // 0 or a-z
	private boolean isOrthoMetaPara = false;
	
	public boolean isSimpleNumber() {
		return greekLetter == 0 && !isOrthoMetaPara && value < 1000;
	}
	
	public SimpleLocant(int value) {
		this.value = value;
	}
	public SimpleLocant(int value, char greekLetter) {
		this.value = value;
		this.greekLetter = greekLetter;
	}
	public SimpleLocant(int value, int parent) {
		this.value = value;
		// The second argument is stored as the prime count.
		primes = parent;
	}
	
	public SimpleLocant(int value, boolean isOrthoMetaPara)
    {
	    this.value = value;
	    this.isOrthoMetaPara  = isOrthoMetaPara;
    }

	@Override
	public int getSimpleValue() {
		return value;
	}

	public boolean isOne() {
		return getValue() == 1;
	}

	public boolean isOrthoMetaPara() { return isOrthoMetaPara; }
	
	public boolean isGreekLetter()
	{
		return UtilLegacy.isGreekLetter(value);
	}
	
	public char getAsGreekLetter() {
		switch ( value ) {
    		case 2147483644: return 'a';
    		case 2147483645: return 'b';
		}
    	return 0;
    }
	
	public boolean isNumGreekLocant() {
		return greekLetter != 0;
	}
	
	/**
	 * Scaling values below 100 by 100 places a plain number just before its lettered forms: 5
	 * gives 500, 5a stays 501, 6 gives 600.
	 */
	protected int getSortOrder() {
		if (value < 100)
			return value*100;
		return value;
	}
	
	public MolAtom getAtom(Str s) {
		MolAtom res = s.getLocantMap().get(toString(false));
		// For cyclic structures, an ortho/meta/para locant not found under "o", "m" or "p" is
		// looked up again under its digits.
		if ( res == null && s.isCyclic() && isOrthoMetaPara )
			res = s.getLocantMap().get(toString(true));
		return res;
	}
	
	public String getBasicLocantString() {
		return toString(true);
	}
	private String toString(boolean forLocantMap) {
		int value = this.value;
		if (value == 2147483644) return "alpha";
		if (value == 2147483645) return "beta";
		if (value == 2147483646) return "gamma";
		if (value == Integer.MAX_VALUE) return "omega";
		char asc = '.'; // invalid locant
		if (value > 100) {
			// handle IUPAC example: 5a'
			asc = (char)((value % 100) + 96);
			value /= 100;
		}
		String val = Integer.toString(value);
		// Only 2, 3 and 4 are valid ortho/meta/para values; any other value throws.
		if ( !forLocantMap && isOrthoMetaPara ) { 
			switch(this.value) {
    			case 2: val = "o"; break;
                case 3: val = "m"; break;
                case 4: val = "p"; break;
                default:
                	throw new RuntimeException("Wrong OMP: " + this.value);
			}
        }
		if (asc != '.')
			val += asc;
		for (int i = 0; i < primes; i++)
			val += "'";
		return val;
	}
	
	public String toString() {
		String val = toString(false);
		if (greekLetter != 0)
			val += " greek(" + greekLetter + ")";
		return val;
	}
}
