package beldetia.sss.search.options;

/**
 * The screening methods of Markush search.
 */
public enum MarkushScreeningType {
    FINGERPRINT, ATOMSTAT
}
