package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.PeriodicSystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The record layout of skc files as this project reads and writes it. No outside description
 * of the format is known, so the record codes, the table below, the code escape and the atom
 * codes are this project's own, worked out from what the reader does with each record.
 * <p>
 * A file is a series of records: a record code, a 16-bit little-endian length (counting the
 * length field itself) and the record's data. A code takes one byte; the byte value
 * {@link #getMinContrastValue(int, int) getMinContrastValue(bits, 1)} (0) announces a second
 * byte, and the code is then that byte plus {@code getMinContrastValue(bits, 2)} (256). The
 * largest code, {@link #getMaxContrastValue(int)} (511), is a filler that readers pass over.
 * <p>
 * Atom codes are atomic numbers; 270 is an atom list, 271 a NOT list, 272 an abbreviation and
 * 275 an R-group atom.
 */
public final class ChemUtil {

    /** Handler of a record: properties of any object. */
    public static final int GENERAL = 0;
    /** Handler of a record: atom properties. */
    public static final int ATOM = 1;
    /** Handler of a record: bond properties. */
    public static final int BOND = 2;
    /** Handler of a record: S-group properties. */
    public static final int SGROUP = 3;

    /** Length column of a record whose data length varies. */
    public static final int VARIABLE = -1;

    /**
     * The records, three numbers each: the record code, the length of its data in bytes
     * ({@link #VARIABLE} when it varies) and the handler that reads it. A nested section
     * (code 19) has no data of its own: the section's records follow it.
     */
    public static final int[] skcDataArray = {
        // records of any object
        1, 1, GENERAL,     // file version
        2, 2, GENERAL,     // start of a section: expected number of objects
        3, 1, GENERAL,     // new object of the given kind
        5, 1, GENERAL,     // pen width
        6, 1, GENERAL,     // pen style
        7, 4, GENERAL,     // bracket color (RGB and a spare byte)
        8, 0, GENERAL,     // special flag
        9, 1, GENERAL,     // generic style
        11, VARIABLE, GENERAL, // font: name, size in tenths of a point, style bits
        12, 2, GENERAL,    // parent
        13, 8, GENERAL,    // bounds: two corners
        15, 4, GENERAL,    // rounded rectangle corner sizes
        17, VARIABLE, GENERAL, // points of a polyline
        19, 0, GENERAL,    // nested section of the current object
        21, VARIABLE, GENERAL, // text block
        48, 4, GENERAL,    // reaction attach point
        49, 1, GENERAL,    // R-group number
        50, VARIABLE, GENERAL, // R-group logic
        56, 1, GENERAL,    // arrow direction
        57, 1, GENERAL,    // arrow style
        64, VARIABLE, GENERAL, // comment
        65, VARIABLE, GENERAL, // comment
        88, 3, GENERAL,    // pen color
        89, 3, GENERAL,    // fill color
        97, 1, GENERAL,    // generic use flag
        205, 16, GENERAL,  // arc: end, start, point on the arc, center
        220, 1, GENERAL,   // arrow type
        229, 6, GENERAL,   // arrow head length and width
        230, 5, GENERAL,   // arrow shaft spacing
        231, 1, GENERAL,   // width symbol
        243, 1, GENERAL,   // circle or arc flag
        // atom records
        22, 8, ATOM,       // coordinates
        23, VARIABLE, ATOM, // atom code (R-group atoms: count and numbers follow)
        24, VARIABLE, ATOM, // atom list
        25, VARIABLE, ATOM, // alias
        26, 2, ATOM,       // atom number for mapping
        27, 1, ATOM,       // charge + 16
        28, 1, ATOM,       // radical
        29, 1, ATOM,       // mass number - 2 * atomic number + 19
        30, 1, ATOM,       // valence
        31, 1, ATOM,       // ring bond count query + 3
        32, 1, ATOM,       // substitution count query + 3
        33, 0, ATOM,       // stereo flag
        34, 0, ATOM,       // no hydrogens query
        35, 0, ATOM,       // unsaturated query
        36, VARIABLE, ATOM, // extra label
        37, 2, ATOM,       // display flags
        38, 1, ATOM,       // hydrogen position
        53, 1, ATOM,       // R-group attachment point
        60, VARIABLE, ATOM, // abbreviation attachment bonds
        62, 1, ATOM,       // no coordinates
        63, 0, ATOM,       // mapped
        66, 1, ATOM,       // label position
        78, 4, ATOM,       // z coordinate
        79, 0, ATOM,       // change flag
        80, 1, ATOM,       // reaction stereo
        90, 2, ATOM,       // common use flag
        91, 0, ATOM,       // table flag
        96, 2, ATOM,       // atom map
        98, 1, ATOM,       // hydrogen display
        208, 2, ATOM,      // margin width
        223, 12, ATOM,     // original coordinates
        224, 2, ATOM,      // attach flag
        225, 2, ATOM,      // generic width
        232, VARIABLE, ATOM, // symbol
        233, 1, ATOM,      // number size
        235, 0, ATOM,      // reverse flag
        257, 1, ATOM,      // R-group under part
        // bond records
        39, 4, BOND,       // positions of the two atoms in the section
        40, 1, BOND,       // bond type
        41, 1, BOND,       // wedge
        42, 1, BOND,       // topology
        43, 1, BOND,       // query topology
        44, 1, BOND,       // reacting center
        45, 0, BOND,       // stereo care
        46, 1, BOND,       // inner flag
        47, 1, BOND,       // generic length
        81, 0, BOND,       // crossed double bond
        82, 1, BOND,       // bold stereo bond
        206, 2, BOND,      // generic distance
        207, 2, BOND,      // extra flag
        // S-group records
        51, VARIABLE, SGROUP, // attachments: bond and atom positions
        52, VARIABLE, SGROUP, // abbreviation name
        54, 1, SGROUP,     // group type
        55, 1, SGROUP,     // multiplier or repetitions
        58, 0, SGROUP,     // common flag
        59, 1, SGROUP,     // step
        61, 0, SGROUP,     // has attach position (contracted)
        164, VARIABLE, SGROUP, // attach points
        202, VARIABLE, SGROUP, // label
        226, 2, SGROUP,    // bracket length
        227, 0, SGROUP,
        228, 0, SGROUP,
        234, 0, SGROUP,
        236, 0, SGROUP,
        237, 0, SGROUP,
        238, 0, SGROUP,
        239, 0, SGROUP,
        240, 0, SGROUP,
        241, 1, SGROUP,    // connectivity
        242, VARIABLE, SGROUP, // bracket points
        244, 2, SGROUP,    // multiplier or repetitions (word)
        245, 2, SGROUP,    // component order
        246, 5, SGROUP,    // corresponding attachments
        247, 1, SGROUP,    // bracket style
        248, VARIABLE, SGROUP, // repeating unit label
        249, 2, SGROUP,    // bracket width
        250, 2, SGROUP,    // number of member objects
        251, VARIABLE, SGROUP, // positions of the member objects
        252, VARIABLE, SGROUP, // data field name
        253, 1, SGROUP,    // data type
        254, VARIABLE, SGROUP, // data units
        255, 1, SGROUP,    // data alignment
        256, 2, SGROUP,    // nesting level
    };

    /**
     * Generic group names that stand for an atom of the structure (alkyl, aryl, cycloalkyl,
     * heterocycle and the like); such an alias makes the atom a pseudo atom.
     */
    public static final List<String> beilsteinGenericsAtoms = Collections.unmodifiableList(Arrays.asList(
            "ALK", "ALH", "AEL", "AEH", "AYL", "AYH", "AOX", "ACY", "ABC", "AHC", "ARY", "ARH",
            "CAL", "CAH", "CEL", "CEH", "CBC", "CHC", "CXX", "CYC", "HAR", "HET", "CHE"));

    /**
     * Symbols of atoms that are no element and are kept as pseudo atoms with the symbol as
     * label: polymer beads and the like.
     */
    public static final List<String> pseudoAtoms = Collections.unmodifiableList(Arrays.asList(
            "Pol", "Mon"));

    private ChemUtil() {
    }

    /**
     * Returns the index from record code to the start of its row in {@link #skcDataArray}, -1
     * for codes without a row.
     */
    public static int[] getSkcDataSectionArray() {
        int max = 0;
        for (int i = 0; i < skcDataArray.length; i += 3) {
            max = Math.max(max, skcDataArray[i]);
        }
        int[] index = new int[max + 1];
        Arrays.fill(index, -1);
        for (int i = 0; i < skcDataArray.length; i += 3) {
            index[skcDataArray[i]] = i;
        }
        return index;
    }

    /**
     * Returns the smallest record code of the given code byte count, for codes made of bytes
     * of {@code bits + 3} bits: 0 for one byte (the value that announces a second byte) and
     * 256 for two.
     */
    public static int getMinContrastValue(int bits, int bytes) {
        return (bytes - 1) << (bits + 3);
    }

    /**
     * Returns the largest record code, the filler code: 511 for {@code bits} 5.
     */
    public static int getMaxContrastValue(int bits) {
        return (1 << (bits + 4)) - 1;
    }

    /**
     * Returns the symbol of an atom code, null for codes that are no element.
     */
    public static String getAtomSymbolByType(int type) {
        if (type < 1 || type > PeriodicSystem.MAX_ATNO) {
            return null;
        }
        return PeriodicSystem.getSymbol(type);
    }

    /**
     * Returns the atom code (atomic number) of an element symbol, -1 if it is no element.
     */
    public static int getAtomTypeBySymbol(String symbol) {
        for (int i = 1; i <= PeriodicSystem.MAX_ATNO; i++) {
            if (PeriodicSystem.getSymbol(i).equals(symbol)) {
                return i;
            }
        }
        return -1;
    }
}
