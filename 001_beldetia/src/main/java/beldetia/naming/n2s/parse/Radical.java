package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;

/**
 * A suffix that makes the structure a substituent (-yl, -ylidene...): its structure is the
 * bond to the parent, so its value is kept without the leading marker.
 */
public class Radical extends Suffix {

    public Radical(String name, String value, LocantList locants, int multiplier) {
        super(name, value, locants, multiplier, RADICAL);
    }

    @Override
    public Radical clone() {
        return (Radical) super.clone();
    }
}
