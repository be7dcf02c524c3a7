package beldetia.marvin.modelling.newmd;

import java.io.PrintStream;

/**
 * Debug switches of the MD code: each bit of debuglevel turns one dump on, written to
 * debugstream. Bit 4 dumps the B matrix.
 */
public class Debug {

    public static int debuglevel = 0;

    public static PrintStream debugstream = System.err;

    private Debug() {
    }
}
