package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;

/**
 * The ending of a salt ("-ide", "-ate" of an anion with its counter ion as a separate word).
 */
public class SaltEnding extends Suffix {

    public SaltEnding(String name, String value, LocantList locants, int multiplier) {
        super(name, value, locants, multiplier, SALT);
    }
}
