package beldetia.marvin.io.formats.name.nameexport;

/**
 * A structure to name as its parts, one for each fragment.
 */
class Compound {

    private final Part[] parts;

    Compound(Part[] parts) {
        this.parts = parts;
    }

    /**
     * The names of the parts, separated by "; " when there are several.
     */
    String getName() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append("; ");
            }
            sb.append(parts[i].getRewrittenName());
        }
        return sb.toString();
    }
}
