package beldetia.jchem.db;

/**
 * Fingerprint defaults of the structure table types, indexed by table type:
 * 0 molecules, 1 reactions, 2 any structures, 3 Markush structures,
 * 4 query structures.
 */
public interface TableTypeConstants {

    /** Length of the fingerprint in 32 bit integers. */
    int[] FP_DEFAULT_LENGTH_IN_INTS = {16, 16, 16, 16, 16};

    /** Number of bits set for each pattern. */
    int[] FP_DEFAULT_BITS_PER_PATTERN = {2, 3, 2, 2, 2};

    /** Maximum length of the patterns (number of bonds). */
    int[] FP_DEFAULT_PATTERN_LENGTH = {6, 5, 6, 6, 6};
}
