package beldetia.naming.n2s.lex.data;

/**
 * A part of a name that is bonded to a structure: a substituent structure or a suffix.
 */
public interface Part {

    /**
     * True if the name of the part is the given text.
     */
    boolean is(String name);
}
