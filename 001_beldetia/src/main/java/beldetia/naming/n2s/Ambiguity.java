package beldetia.naming.n2s;

/**
 * Kinds of ambiguity a name may have, and whether the current conversion accepts them. The level
 * of acceptance comes from the options of the conversion ({@link Options#ambiguitySettings}): a
 * kind is allowed if its level is at most the level set (0 accepts none).
 */
public enum Ambiguity {

    /** A locant that the name leaves out but a default position fills. */
    defaultLocant(1),
    /** A stereo descriptor that fits more than one position, or none. */
    stereochemistry(5),
    /** A locant that is missing and cannot be defaulted unambiguously. */
    missingLocant(10);

    private final int level;

    Ambiguity(int level) {
        this.level = level;
    }

    /**
     * True if the current conversion accepts this kind; an accepted ambiguity marks the result
     * as ambiguous.
     */
    public boolean allow() {
        Settings s = N2S.getOptions().ambiguitySettings;
        boolean allowed = s != null && level <= s.level;
        if (allowed) {
            N2S.getState().ambiguous = true;
        }
        return allowed;
    }

    /**
     * The level of ambiguity accepted.
     */
    public static class Settings {

        final int level;

        public Settings(int level) {
            this.level = level;
        }
    }
}
