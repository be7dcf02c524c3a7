/*
 * Token holding an integer parsed from a string, with one trailing '*' removed, and a category
 * that the constructor forces to MULTIPLIER for any value below 5. For example "3*" with
 * CARBONCHAIN yields 3 and MULTIPLIER, while "12" keeps its given type; a type above MAXTYPE
 * becomes BOTH.
 */
package beldetia.naming.n2s.lex.data;

public class Number extends Token {

	public static final int BOTH = 0; //any number, eg.one, two, three
	public static final int MULTIPLIER = 1; //values between 1 and 4
	public static final int CARBONCHAIN = 2; //value >= 5, both -yl and -ery, but ending with -o... 2-hydroxypentan-1-one are not accepted 

	private static final int MAXTYPE = 2;
	
	private int value;
	private int type;
	
	public Number(String name, String value, int type) {
		this.name = name;
	
		if (type > MAXTYPE)
			type = BOTH;
		this.type = type;
		
		// remove trailing *
		if (value.endsWith("*"))
			value = value.substring(0, value.length() - 1);
		// Throws NumberFormatException if the remaining text is not an integer.
		this.value = Integer.parseInt(value);
		if (this.value < 5)
			this.type = MULTIPLIER;
	}
	
	public int getData() {
		return value;
	}
	
	/**
	 * Does not reapply the constructor's below-5 MULTIPLIER rule.
	 */
	public void setData(int value) {
		this.value = value;
	}

	public void setType(int type) {
		if (type < BOTH || type > MAXTYPE)
			type = BOTH;
		this.type = type;
	}
	
	public int getType() {
		return type;
	}

	public String getValue() {
		return Integer.toString(value);
	}

	public String getTypeInString() {
		switch (type) {
		case BOTH:
			return "BOTH";
		case MULTIPLIER:
			return "MULTIPLIER";
		case CARBONCHAIN:
			return "CARBONCHAIN";
		default:
			return "ERROR " + type;
		}
	}
}
