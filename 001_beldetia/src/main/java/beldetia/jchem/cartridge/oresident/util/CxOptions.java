/*
 * Parses a string of name-divider-value tokens into a map keyed by lower-cased names, and turns
 * the map back into text. A leading sep= token can replace the separator, tokens are split on the
 * separator, and empty tokens are skipped. Each token is split at its first divider, or matched
 * against a list of allowed names when one is given. Options registered as repeatable collect
 * their values in a list, and other options keep the last value. toString writes a sep= prefix and
 * then every name, divider, value and separator, so options that use the ':' divider can be parsed
 * again.
 */
package beldetia.jchem.cartridge.oresident.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CxOptions {

    /**
     * Starts as the constructor's separator and is replaced by a sep= prefix.
     */
    private String delimiter;
    private char divider;
    /**
     * Values are Strings, or Lists of Strings for repeatable names.
     */
    private Map optMap = new HashMap();
    private ArrayList repeatableOptions = new ArrayList();

    public CxOptions(String optionString) {
        this(null, optionString, " ", ':');
    }

    public CxOptions(String[] p_allowedOptions, String optionString) {
        this(p_allowedOptions, optionString, " ", ':');
    }

    public CxOptions(String[] p_allowedOptions, String optionString, String separator, char divider) {
        this(p_allowedOptions, null, optionString, separator, divider);

	}


	/**
	 * Repeatable names are registered before parsing; if they were not, later occurrences would
	 * overwrite earlier ones instead of adding to a list.
	 */
	public CxOptions(String[] p_allowedOptions , String[] repeatableOptions, String optionString, String separator, char divider) {
        if (repeatableOptions != null) {
            for (int i = 0; i < repeatableOptions.length; i++) {
                String rableOpt = repeatableOptions[i];
                addRepeatableOption(rableOpt);
            }
        }
        delimiter = separator;
        this.divider = divider;
        String[] l_allowedOptions = null;
        if (p_allowedOptions != null) {
            l_allowedOptions = new String[p_allowedOptions.length];
            for (int ix = 0; ix < l_allowedOptions.length; ix++) {
                // Allowed names are lower-cased because they are compared against lower-cased
                // tokens.
                l_allowedOptions[ix] = p_allowedOptions[ix].toLowerCase();
            }
        }
        if (optionString == null) {
            optionString = "";
        }
        // A blank string gives no options, but the separator and divider are still set.
        if (optionString.trim().length() == 0) {
            return;
        }
        // sep= must start the string and ends at the first space: "sep=! a:1!b:2" sets separator
        // "!" and parses "a:1!b:2". "sep= x" keeps a single space.
        if (optionString.startsWith("sep=")) {
            int firstSpacePos = optionString.indexOf(" ");
            if (firstSpacePos == -1) {
                throw new IllegalArgumentException(
                        "The separator string option must be ended with a space (which is not part of the separator string).");
            }
            delimiter = optionString.substring("sep=".length(), firstSpacePos);
            if (delimiter.length() == 0) {
                delimiter = " ";
            }
            optionString = optionString.substring(firstSpacePos + 1);
        }
        // Starting at minus the separator length makes the first token begin at index 0.
        int lastIdx = 0 - delimiter.length();
        // With separator " ", "a:1  b:2" yields the tokens "a:1", "" and "b:2"; the empty one is
        // skipped.
        for (int nextIdx = optionString.indexOf(delimiter); nextIdx != -1; nextIdx = optionString.indexOf(delimiter, lastIdx + 1)) {
            String token = optionString.substring(lastIdx + delimiter.length(), nextIdx);
            if (token.length() > 0) {
                processOption(l_allowedOptions, token, divider);
            }
            lastIdx = nextIdx;
        }
        // A trailing separator leaves this last token empty, and it is skipped.
        String token = optionString.substring(lastIdx + delimiter.length());
        if (token.length() > 0) {
            processOption(l_allowedOptions, token, divider);
        }
	}

    private void processOption(String[] allowedOptions, String option, char divider) {
        if (allowedOptions == null) {
            processOption(option, divider);
        } else {
            processOptionCheckAllowed(allowedOptions, option, divider);
        }
	}

    /**
     * The first allowed name that prefixes the lower-cased token together with the divider wins,
     * and the value keeps its case: "FP_SIZE=512" with '=' stores fp_size as "512". If nothing
     * matches, a blank name part is ignored and any other name throws.
     */
    private void processOptionCheckAllowed(String[] allowedOptions, String option, char divider) {
        for (int ix = 0; ix < allowedOptions.length; ix++) {
            String extOpt = allowedOptions[ix] + divider;
            if (option.toLowerCase().startsWith(extOpt)) {
                String optValue = option.substring(extOpt.length());
                setOption(allowedOptions[ix], optValue);
                return;
            }
        }
        int idx = option.indexOf(divider);
        if (idx > -1) {
            option = option.substring(0, idx);
        }
        if (option.trim().length() == 0) {
            return;
        }
        throw new IllegalArgumentException("Illegal option: " + option);
	}

    private void processOption (String option, char divider) {
		// Only the first divider splits, so "t:a:b" stores t as "a:b"; a token with no divider
		// throws.
		int nameEnd = option.indexOf(divider);
		if (nameEnd == -1) {
			throw new IllegalArgumentException("Option without value: >" + option + "<");
		}
		int valueStart = nameEnd + 1;
		String name = option.substring(0, nameEnd);
		String value = option.substring(valueStart);
        setOption(name.toLowerCase(), value);
	}

    private void setOption(String optionName, String optionValue) {
        optionName = optionName.toLowerCase();
        if (repeatableOptions.contains(optionName)) {
            List valueList = (List) optMap.get(optionName);
            if (valueList == null) {
                valueList = new ArrayList();
                optMap.put(optionName, valueList);
            }
            valueList.add(optionValue);
        } else {
            // A second occurrence of an option that is not repeatable replaces the first.
            optMap.put(optionName, optionValue);
        }
    }

    public boolean getBoolValue(String option, boolean def) {
		String value = getStringValue(option);
		if (value == null) {
			return def;
		}
		// Only y or n, in any case, are accepted; any other text throws, so the return after it is
		// never reached.
		return getBooleanValue(option, value, def);
	}

	public static boolean getBooleanValue(String name, String value, boolean def) {
		if (value == null) {
			return def;
		}
		if (value.equalsIgnoreCase("y") ) {
			return true;
		}
		if (value.equalsIgnoreCase("n") ) {
			return false;
		}
		throwBadOptionValueException(value.toCharArray(), name);
		return false;
	}	
	
    
    public char[] getValue(String option) {
        // The cast to String, here and in getStringValue, throws ClassCastException for a
        // repeatable option that holds a list.
        String value = (String)optMap.get(option.toLowerCase());
        if (value == null) {
            return null;
        }
        return value.toCharArray();
    }

    public String getStringValue(String option) {
        return (String)optMap.get(option.toLowerCase());
    }

    public String getStringValue(String option, String dfltValue) {
    	String val = (String)optMap.get(option.toLowerCase());
        if (val == null) {
            return dfltValue;
        }
        return val;
    }

    public int getIntValue(String option, int dfltValue) {
        int v = dfltValue;
        String s = getStringValue(option);
        if (s != null) {
            v = Integer.parseInt(s);
        }
        return v;
    }

    public void setOptionValue(String optName, String value) {
        // Unlike parsing, this checks no allowed list and refuses repeatable names.
        if (repeatableOptions.contains(optName.toLowerCase())) {
            throw new IllegalArgumentException(optName + " is repeatable");
        } else {
            optMap.put(optName.toLowerCase(), value);
        }
    }

    /** never throws exception, alternatively check if optName is repeatable */
    public void removeOption(String optName) {
        optMap.remove(optName.toLowerCase());
    }

    public Iterator optionNames() {
        return optMap.keySet().iterator();
    }

    public boolean containsOptionName(String name) {
        return optMap.keySet().contains(name.toLowerCase());
    }

    public void addRepeatableOption(String optionName) {
        repeatableOptions.add(optionName.toLowerCase());
    }

    public ArrayList getValueList(String optionName) {
        optionName = optionName.toLowerCase();
        if (!repeatableOptions.contains(optionName)) {
            throw new IllegalArgumentException(optionName + " is not a repeatable option");
        }
        // Returns null when the repeatable option never appeared, which main checks for.
        return (ArrayList)optMap.get(optionName);
    }

    /**
     * Order follows the HashMap, not the input, and every value, including the last, is followed
     * by the separator.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (delimiter != null) {
            sb.append("sep=").append(delimiter).append(" ");
        }
        Iterator names = optMap.keySet().iterator();
        while (names.hasNext()) {
            String name = (String)names.next();
            Object value = optMap.get(name);
            if (value instanceof List) {
                Iterator values = ((List) value).iterator();
                while (values.hasNext()) {
                    sb.append(name).append(divider).append(values.next()).append(delimiter);
                }
            } else {
                sb.append(name).append(divider).append(value).append(delimiter);
            }
        }
        return sb.toString();
    }

	public static void throwBadOptionValueException(char[] carr, String optionName) {
		throw new IllegalArgumentException("Value '" + new String(carr) + "' for option '" + optionName + "'");
	}
		

	/**
	 * With "sep=!" overriding the "," argument, the commas inside the values stay intact, and the
	 * three autoCalcCt tokens collect under autocalcct in one list.
	 */
	public static void main(String[] args) {
		
		String[] allowedOptions = new String[] { "JCHEMPROPERTIESTABLE", "TABLESPACE",
				"STORAGE", "DEBUGLEVEL", "ABSOLUTESTEREO", "FP_SIZE", "FP_BIT", "PAT_LENGTH", "STD_CONFIG", "REGENERATETABLE",
				"BUILDTYPE", "PASSWORD", "STRUCTURALFP_CONFIG", "HALTONBADFORMAT", 
				"TABLETYPE", "AUTOCALCCT", "REFRESHPERIOD"
		};
		String[] repeatableOptions = new String[] {"AUTOCALCCT"};
 		String param = "sep=! autoCalcCt=numeric(30,15);logp()"
				+ "!autoCalcCt=numeric(10,0);rotatableBondCount()"
				+ "!autoCalcCt=numeric(30,15);pKa(\"acidic\",\"2\")"

 		        + "!JCHEMPROPERTIESTABLE=JCHEMPROPERTIES"
				+ "!tableType=anyStructures";

		CxOptions jcOptions = new CxOptions(allowedOptions, repeatableOptions, param, ",", '=');
		String[] ctArray = null;
		ArrayList ctlist = jcOptions.getValueList("AUTOCALCCT");
		if (ctlist != null) {
			ctArray = new String[ctlist.size()];
			ctlist.toArray(ctArray);

		}
		
		// A null string gives no options and a space separator, so this prints "sep=  t:na ".
		CxOptions o = new CxOptions(null);
		o.setOption("t", "na");
		System.err.println(o.toString());

	}

	/**
	 * A null array prints "null" instead of throwing.
	 */
	public static void log(char[] carr) {
		if (carr == null) {
			System.out.println("null");
			return;
		}
	    System.out.println(new String(carr));
	}

	public static void log(boolean b) {
	    System.out.println(b);
	}

}
