package beldetia.jchem.interop.reactor;

import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.reaction.Standardizer;

import org.openscience.cdk.isomorphism.Transform;
import org.openscience.cdk.smirks.Smirks;
import org.openscience.cdk.smirks.SmirksOption;

/**
 * A reaction prepared for running: the compiled transformation with the
 * settings of the call. Instances are not thread safe; ReactDataCache hands
 * one to each thread.
 */
public class CachedReactData {

    private final String reaction;
    private final String optionsKey;
    private final Transform transform;
    private final Standardizer standardizer;
    private final int method;
    private final boolean ignoreErrors;
    private final SynthCodeInfo synthCodeInfo = new SynthCodeInfo();

    public CachedReactData(String reaction, CxOptions options, ReactDataCache.StandardizerFactory standardizerFactory)
            throws Exception {
        this.reaction = reaction;
        this.optionsKey = options == null ? "" : options.toString();
        this.transform = new Transform();
        Smirks.parse(transform, groupReactants(reaction), SmirksOption.RECOMPUTE_HYDROGENS);
        if (transform.message() != null && transform.message().length() > 0) {
            throw new IllegalArgumentException("Invalid reaction " + reaction + ": " + transform.message());
        }
        this.standardizer = standardizerFactory == null ? null
                : standardizerFactory.createStandardizer(InteropReactOption.STANDARDIZER, options);
        String m = InteropReactOption.METHOD.getStringValue(options);
        this.method = m == null ? 1 : Integer.parseInt(m.trim());
        String ie = InteropReactOption.IGNORE_ERRORS.getStringValue(options);
        this.ignoreErrors = ie != null && (ie.equalsIgnoreCase("y") || ie.equalsIgnoreCase("true"));
    }

    /**
     * The reaction with each reactant template in a component group of its own: the reactants
     * are put side by side, and each template is to match in a reactant of its own.
     */
    private static String groupReactants(String reaction) {
        int end = reaction.indexOf('>');
        if (end <= 0 || reaction.startsWith("(")) {
            return reaction;
        }
        StringBuilder sb = new StringBuilder("(");
        int depth = 0;
        for (int i = 0; i < end; i++) {
            char c = reaction.charAt(i);
            depth += c == '(' || c == '[' ? 1 : c == ')' || c == ']' ? -1 : 0;
            sb.append(depth == 0 && c == '.' ? ").(" : String.valueOf(c));
        }
        return sb.append(')').append(reaction.substring(end)).toString();
    }

    public String getReaction() {
        return reaction;
    }

    String getOptionsKey() {
        return optionsKey;
    }

    Transform getTransform() {
        return transform;
    }

    /**
     * The standardizer of the reactants, or null.
     */
    public Standardizer getStandardizer() {
        return standardizer;
    }

    /**
     * Whether the reaction maps hydrogen atoms, so the reactants' hydrogens must be explicit.
     */
    public boolean isMappingHydrogens() {
        return hasHydrogenSymbol(reaction, "[H") || hasHydrogenSymbol(reaction, "[#1") || hasHydrogenSymbol(reaction, "[2H");
    }

    /**
     * Whether the prefix occurs in s not followed by a lowercase letter or, after an atomic
     * number, a digit, so the H is not part of a longer element symbol such as Hg or He and #1
     * not of a longer atomic number such as #11.
     */
    private static boolean hasHydrogenSymbol(String s, String prefix) {
        boolean number = prefix.endsWith("1");
        for (int i = s.indexOf(prefix); i != -1; i = s.indexOf(prefix, i + 1)) {
            int next = i + prefix.length();
            if (next >= s.length() || !(number ? Character.isDigit(s.charAt(next))
                    : Character.isLowerCase(s.charAt(next)))) {
                return true;
            }
        }
        return false;
    }

    public int getMethod() {
        return method;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public SynthCodeInfo getSynthCodeInfo() {
        return synthCodeInfo;
    }
}
