package beldetia.metabolizer;

import beldetia.struc.RxnMolecule;

/**
 * Tests a reaction library before metabolism: an empty library or a reaction that cannot be
 * compiled is an error, a reaction without synthesis code or name a warning.
 */
public class LibraryTester {

    /** The library can be used. */
    public static final int OK = 0;
    /** The library can be used, but has shortcomings. */
    public static final int WARNING = 1;
    /** The library cannot be used. */
    public static final int ERROR = 2;

    private String message = "";

    /**
     * @return {@link #OK}, {@link #WARNING} or {@link #ERROR}; the reasons are in
     *         {@link #getMessage()}
     */
    public int testLibrary(RxnMolecule[] reactions) {
        StringBuilder errors = new StringBuilder();
        StringBuilder warnings = new StringBuilder();
        if (reactions == null || reactions.length == 0) {
            errors.append("The library has no reactions.\n");
        } else {
            for (int i = 0; i < reactions.length; i++) {
                RxnMolecule reaction = reactions[i];
                String code = reaction.getProperty(Metabolizer.SYNTHESIS_CODE);
                String label = code == null ? "Reaction " + (i + 1) : code;
                if (reaction.getReactantCount() == 0 || reaction.getProductCount() == 0) {
                    errors.append(label).append(" has no reactant or no product.\n");
                    continue;
                }
                try {
                    Metabolizer.compile(reaction, label);
                } catch (MetabolizerException e) {
                    errors.append(e.getMessage()).append('\n');
                }
                if (code == null || code.isEmpty()) {
                    warnings.append(label).append(" has no synthesis code.\n");
                } else if (reaction.getProperty("NAME") == null) {
                    warnings.append(label).append(" has no name.\n");
                }
            }
        }
        message = errors.length() > 0 ? errors.toString().trim() : warnings.toString().trim();
        return errors.length() > 0 ? ERROR : warnings.length() > 0 ? WARNING : OK;
    }

    /**
     * @return the reasons of the last test's result
     */
    public String getMessage() {
        return message;
    }
}
