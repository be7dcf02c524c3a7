package beldetia.marvin.io.formats.name.nameexport;

import java.util.ArrayList;

/**
 * What is attached to a parent part: substituents and suffixes.
 */
class Modifiers {

    /**
     * A suffix of the name of a part.
     */
    static class Suffix {
        final String suffix;

        Suffix(String suffix) {
            this.suffix = suffix;
        }
    }

    ArrayList<Substituent> substituents;
    final ArrayList<Suffix> suffixes = new ArrayList<Suffix>();
    boolean noBrackets;
}
