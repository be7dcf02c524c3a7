/*
 * Normalizes a raw chemical name before conversion. It can decode HTML entities and <i> tags, then
 * removes a trailing qualifier and maps typographic quotes and dashes to ASCII. It then folds
 * letters to lower case while keeping locants and symbols, and rewrites spelled-out Greek letters
 * as Greek characters. get runs these steps in a fixed order, and every call shares the rewriters
 * built once in static fields. The case folding asks keepCharsUnchanged about each position; it
 * tries a series of pattern tests and returns how many characters to copy verbatim. normalize is a
 * separate whitespace cleanup that get does not call.
 */
package beldetia.naming.n2s;

import beldetia.marvin.io.formats.name.util.StringRewriter;
import beldetia.naming.n2s.util.AutomatonRewriter;

import java.util.regex.Pattern;

/**
 * only general standardizing
 */
public class Standardize {

    /**
     * Decodes HTML characters then removes qualifiers ([], (usan)).
     */
    public static String get(String name) {
    	return get(name, true);
    }
    
    /**
     * Optionally decodes HTML characters then removes qualifiers ([], (usan)).
     */
    public static String get(String name, boolean decodeHTML) {
        // Decoding runs before qualifier removal, so entity-encoded parentheses such as
        // "&lpar;...&rpar;" are already plain brackets when the suffixes are checked.
        if (decodeHTML) {
            name = decodeHTML(name);
        }
        // Only one trailing qualifier is removed. The trim that follows is needed because the
        // "(USAN)" branch leaves any space before the qualifier in place.
        name = removeQualifiers(name);
        name = name.trim();
        // Typographic quotes, primes and dashes become ASCII before case folding, so the leading
        // "a-" and "b-" checks below see a plain '-'.
        name = fastRewriter.rewrite(name);
        name = toLowerCase(name);
        // This runs after toLowerCase, so ".ALPHA." is only caught when toLowerCase has lowered
        // it. Names that toLowerCase returns unchanged keep their upper-case forms.
        name = fastRewriter2.rewrite(name);
        // Each rule matches the Greek name only when a non-lowercase character or the end follows
        // it, so "alpha-d-glucose" becomes "α-d-glucose" while "alphabet" is left alone.
        name = rewriter.rewrite(name).trim();
        // substring(1) keeps the hyphen, so "a-glucose" becomes "α-glucose". Only a single leading
        // letter followed by '-' is changed.
        if (name.startsWith("a-") || name.startsWith("A-")) {
            name = "\u03b1" + name.substring(1);
        }
        if (name.startsWith("b-") || name.startsWith("B-")) {
            name = "\u03b2" + name.substring(1);
        }
        return name;
    }

    /**
     * Pairs of text to find and its replacement.
     */
    private static AutomatonRewriter fastRewriter = new AutomatonRewriter(
            "\u0092", "'",
            "\u0094", "\"",
            "\u2032", "'",
            "\u2033", "\"",
            "\u2034", "'''",
            "\u2035", "\"\"",
            "\u2019", "'",
            "\u2010", "-",
            "\u2013", "-",
            "\u2014", "-",
            "<plusmn/>", "\u00b1"
    );
    private static AutomatonRewriter fastRewriter2 = new AutomatonRewriter(
            ".alpha.", "\u03b1",
            ".beta.", "\u03b2",
            ".gamma.", "\u03b3",
            ".omega.", "\u03c9"
    );
    
    private static StringRewriter rewriter = getRewriter();

    private static StringRewriter getRewriter() {
        StringRewriter res = new StringRewriter();
        // Group 1 captures the character after the Greek name, and "$1" puts it back after the
        // Greek letter.
        res.replaceAll("alpha([^a-z]|$)", "\u03b1$1");
        res.replaceAll("beta([^a-z]|$)", "\u03b2$1");
        res.replaceAll("omega([^a-z]|$)", "\u03c9$1");
        return res;
    }
    
    /**
     * Decodes some specific HTML special characters like &lt;
     */
    public static String decodeHTML(String name) {
    	// Numeric entities come first, then named ones. <i> tags are stripped last so that
    	// "&lt;i&gt;" has already become "<i>". Tags containing another '<' are left in place.
    	name = decodeHTMLNumeric(name);
    	name = HTMLrewriter.rewrite(name);
    	name = removeITag.matcher(name).replaceAll("$1");
    	return name;
    }

	private static final Pattern removeITag = Pattern.compile("<[iI]>([^<]*)</[iI]>");
	
	/**
	 * Turns "&#ddd;" and "&#xhh;" references into single chars and copies the text between them. A
	 * reference with no closing ';' or an unparsable number makes the whole input come back
	 * unchanged, even if earlier references decoded. Example: "a&#945;b" starts res as "a", parses
	 * "945" and appends α, then copies "b", giving "aαb".
	 */
	private static String decodeHTMLNumeric(String name) {
		int entityIndex = name.indexOf("&#");
		if (entityIndex == -1) {
			return name;
		}
		StringBuilder res = new StringBuilder(name.substring(0, entityIndex));
		entityIndex += 2;
		while (true) {
			// (char) 59 is ';'. The search starts just after "&#".
			int endEntity = name.indexOf((char) 59, entityIndex);
			if (endEntity == -1) { //broken
				return name;
			}
			String entity = name.substring(entityIndex, endEntity);
			try {
				// Only a lower-case 'x' marks hex, so "&#X3B1;" fails to parse and returns the
				// input unchanged. Each parsed value is cast to one char.
				if (entity.startsWith("x")) {
					entity = entity.substring(1);
					int hex = Integer.parseInt(entity, 16);
					res.append((char) hex);
				} else {
					int val = Integer.parseInt(entity);
					res.append((char) val);
				}
			} catch (NumberFormatException e) {
				//oops, broken
				return name;
			}
			// Steps past ';' and copies the literal text up to the next reference. When no
			// reference is left, the tail is copied and the result returned.
			endEntity++;
			entityIndex = name.indexOf("&#", endEntity);
			if (entityIndex == -1) {
				res.append(name.substring(endEntity));
				return res.toString();
			}
			res.append(name.substring(endEntity, entityIndex));
			entityIndex += 2;
		}
	}

    /**
     * Upper- and lower-case Greek entity names both give the lower-case letter: "&Delta;" and
     * "&delta;" both become δ. Non-breaking and thin spaces become ordinary spaces.
     */
    private static final AutomatonRewriter HTMLrewriter = new AutomatonRewriter(
            "&alpha;", "\u03b1",
            "&Alpha;", "\u03b1",
            "&beta;", "\u03b2",
            "&Beta;", "\u03b2", 
            "&gamma;", "\u03b3", 
            "&Gamma;", "\u03b3", 
            "&delta;", "\u03b4",
            "&Delta;", "\u03b4", 
            "&lambda;", "\u03bb",
            "&lt;", "<",
            "&gt;", ">",
            "&laquo;", "\u00ab",
            "&raquo;", "\u00bb",
            "&prime;", "'",
            "&lpar;", "(",
            "&rpar;", ")",
            "&lcub;", "{",
            "&rcub;", "}"
            ,"&hyphen;", "-"
            ,"&sol;", "/"
            ,"&nbsp;", " "
            ,"&thinsp;", " "
            ,"&plusmn;", "\u00b1"
    );


    /**
     * Renders everything to lower case, except for locants, which are not changed.
     * @param name The name to lower case, assuming that it is a standalone chemical name.
     * @return The lower cased full name, with locants unchanged.
     */
    private static String toLowerCase(String name) {
    	int len = name.length();
    	// Names of three or fewer chars are kept as they are. So are four-char names that are not
    	// one capital followed by lower case ("UREA" is kept, "Urea" is folded), and names where a
    	// capital follows a lower-case letter.
    	if (len <= 3 || (len == 4 && !firstUpperOnly(name)) || hasUpperAfterLower(name)) {
    		return name;
    	}

    	// Digits at least half the length, e.g. "1,2,3" with 3 of 5 chars (6 >= 5), leave the name
    	// unchanged.
    	if (mostlyNumeric(name)) {
    		return name;
    	}
    	
    	// Created at the first char that is lowered; until then, kept chars need no copying
    	// because substring(0, i) recovers them. If nothing is lowered, the original string is
    	// returned.
    	StringBuffer buff = null;
    	for (int i = 0; i < len; i++) {
    		char c = name.charAt(i);
    		int keepUnchanged = keepCharsUnchanged(c, i, len, name);
    		if (keepUnchanged > 0) {
    			if (buff != null) {
    				buff.append(name.substring(i, i + keepUnchanged));
    			}
    			// Skips the extra chars of a multi-char kept run; the loop's i++ covers the last
    			// one.
    			i = i + keepUnchanged - 1;
    		} else {
    			if (buff == null) {
    				buff = new StringBuffer(name.substring(0, i));
    			}
    			buff.append(Character.toLowerCase(c));
    		}
    	}
    	if (buff == null) {
    		return name;
    	}
    	return buff.toString();
    }
    
    private static boolean firstUpperOnly(String name) {
        if (name.length() == 0) {
            return false;
        }
        if (!Character.isUpperCase(name.charAt(0))) {
        	return false;
        }
        for (int i = name.length(); --i >= 1; ) {
            if (!Character.isLowerCase(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    
    private static boolean hasUpperAfterLower(String name) {
    	int len = name.length();
    	if (len == 0) {
    		return false;
    	}
    	char prev1 = name.charAt(0);
    	char prev2 = 0;
    	for (int i = 1; i < len; i++) {
    		char curChar = name.charAt(i);
    		// A capital after a lower-case letter marks mixed case, unless the char before that
    		// letter is a digit. In "4aH" the 'H' does not count.
    		if (Character.isUpperCase(curChar) && Character.isLowerCase(prev1) && !Character.isDigit(prev2)) {
    			return true;
    		}
    		prev2 = prev1;
    		prev1 = curChar;
    	}
    	return false;
    }
    
    private static boolean mostlyNumeric(String name) {
    	int len = name.length();
    	int numeric = 0;
    	for (int i = len; --i >= 0; ) {
    		char c = name.charAt(i);
    		if (Character.isDigit(c)) {
    			numeric++;
    		}
    	}
    	// Comparing digits*2 with the length avoids division. For "1a2b", 4 >= 4 gives true.
    	return numeric * 2 >= len;
    }
    
    /**
     * @return the number of chars that should be kept unchanged. This is greater than one only for special patterns. 0 means that the char is not kept unchanged
     */
    static int keepCharsUnchanged(char c, int i, int len, String name) {
    	// Non-capitals return 1: they are copied as they are and never start a lowered run. The
    	// tests run in order and the first match decides.
    	if (!Character.isUpperCase(c)) {
            return 1;
        }
        if (isSingle(c, i, len, name)) { //single character symbols
            return 1;
        }
        if (isDoubleUpper(c, i, len, name)) {
            return 2;
        }
        if (isUpperAfterLocant(c, i, len, name)) {
            return 1;
        }
        if (isRomanNumeral(c, i, len, name)) {
            return 1;
        }
        if (isCasNameVersion(c, i, len, name)) {
            return 3;
        }
    	int res = countUpperThenNumber(i, len, name);
    	if (res != 0) {
    		return res;
    	}
    	return 0;
    }

    static boolean isSingle(char c, int i, int len, String name) {
    	// A capital with no letter on either side, such as the N in "N,N-" or the H in "1H-".
    	return (i == 0 || !Character.isLetter(name.charAt(i - 1)))
        		&& (i + 1 == len || !Character.isLetter(name.charAt(i + 1)));
    }

    static boolean isDoubleUpper(char c, int i, int len, String name) {
            if (i + 1 >= len) {
                return false;
            }
            // These exclusions let endings such as "OL" in "PROPAN-1-OL" fold to lower case
            // instead of being kept as a two-capital symbol.
            if (((c == 'Y') && (name.substring(i).startsWith("YL")))) {
                return false;   //"YL" like in 5-YL
            }
            if (((c == 'O') && (name.substring(i).startsWith("OL")))) {
                return false;   //"OL" like in 5-OL
            }
            if (((c == 'D') && (name.substring(i).startsWith("DI-")))) {
                return false;   //"DI-" prefix
            }
            // Otherwise two capitals bounded by non-letters or the string ends are kept, e.g. "NH"
            // in "-NH2".
            return ((i == 0 || !Character.isLetter(name.charAt(i - 1)))
            		&& Character.isUpperCase(name.charAt(i + 1))
            		&& (i + 2 == len || !Character.isLetter(name.charAt(i + 2))));
    }

    static boolean isUpperAfterLocant(char c, int i, int len, String name) {
    	if (i < 2) {
    		return false;
    	}
        // A capital after a digit and then a lower-case letter, as the H in "4aH".
        return Character.isDigit(name.charAt(i - 2)) && Character.isLowerCase(name.charAt(i - 1));
    }

    static boolean isRomanNumeral(char c, int i, int len, String name) {
        if (!isRomanNumeral(c)) {
            return false;
        }
        for (int j = i; --j >= 0; ) {
            char prev = name.charAt(j);
            if (prev == ' ' || prev == '(') {
                break;
            }
            if (!isRomanNumeral(prev)) {
                return false;
            }
        }
        for (int j = i; ++j < len; ) {
            char next = name.charAt(j);
            if (next == ' ' || next == ')') {
                break;
            }
            if (!isRomanNumeral(next)) {
                return false;
            }
        }
        return true;
    }
    
    static boolean isRomanNumeral(char c) {
    	return ((c == 'I') || (c == 'V') || (c == 'X'));
    }
    
    static boolean isCasNameVersion(char c, int i, int len, String name) {
        if (c != 'C') {
            return false;
        }
        if (i == 0 || i >= len - 2) {
            return false;
        }
        // Matches a digit, then "CI", then ')' or ','. In "(9CI)" the three chars "CI)" are kept
        // together.
        if (Character.isDigit(name.charAt(i-1)) && name.charAt(i+1) == 'I' && (name.charAt(i+2) == ')' || name.charAt(i+2) == ',')) {
            return true;
        }
        return false;
    }
    
    /**
     * @return the length of the upper case run starting at i if it is followed by a digit, otherwise 0
     */
    static int countUpperThenNumber(int i, int len, String name) {
    	// res counts the run including the char at i. It is returned only when a digit ends the
    	// run, so "NCH3" gives 3. Any other non-capital, or reaching the end, gives 0.
    	int res = 1;
    	while (i + res < len) {
    		char c = name.charAt(i + res);
    		if (Character.isDigit(c)) {
    			return res;
    		}
    		if (!Character.isUpperCase(c)) {
    			return 0;
    		}
    		res++;
    	}
    	return 0;
    }

    private static String[] qualifiers = {"(USAN)"};
    
    private static String removeQualifiers(String name) {
    	for (String qual: qualifiers) {
    		if (name.endsWith(qual)) {
    			return name.substring(0, name.length() - qual.length());
    		}
    	}
    	// A " [...]" suffix is dropped only when it spans at most 12 chars from the space.
    	// "aspirin [INN]" gives "aspirin".
    	if (name.endsWith("]")) {
    		final int start = name.lastIndexOf(" [");
    		if (start != -1 && name.length() - start <= 12) {
    			return name.substring(0, start);
    		}
    	}
    	// Only the last '(' is examined: "(german)" in any case, or exactly "(VAN)".
    	if (name.endsWith(")")) {
    		final int start = name.lastIndexOf("(");
    		if (start != -1) {
    			String end = name.substring(start + 1, name.length() - 1);
    			if (end.equalsIgnoreCase("german") || end.equals("VAN")) {
    				return name.substring(0, start).trim();
    			}
    		}
    	}
    	return name;
    }

    /**
     * Patches typical typos that should not be accepted by the converter.
     * @param name the starting name
     * @return a better formed name
     */
    public static String normalize(String name) {
        // Spaces are collapsed first, so each replace below handles a single space: "2 - methyl (
        // x )" ends as "2-methyl (x)".
        name = name.replaceAll(" +", " ");
        name = name.replace("( ", "(");
        name = name.replace(" )", ")");
        name = name.replace(" -", "-");
        name = name.replace("- ", "-");
        return name;
    }
}
