package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * A part with one parent structure and a numbering of its atoms; its name is the substituent
 * prefixes (in alphabetical order, with locants and multiplying prefixes) and the parent name.
 */
abstract class SimplePart extends Part {

    final Modifiers modifiers = new Modifiers();

    SimplePart(Molecule m) {
        super(m);
    }

    @Override
    Modifiers getModifiers() {
        return modifiers;
    }

    /**
     * The numberings of the part, best first; element [1] of each maps the atom index to its
     * number.
     *
     * @param all if false, only the best is needed
     */
    abstract int[][][] bestNumberings(boolean all);

    /**
     * The name of the parent structure with the given numbering.
     */
    abstract String parentName(int[] numbering);

    @Override
    void addSubstituent(Part substituent, int root) {
        if (modifiers.substituents == null) {
            modifiers.substituents = new ArrayList<Substituent>();
        }
        substituent.setParent(this);
        modifiers.substituents.add(new Substituent(substituent, root));
    }

    /**
     * The substituent locants under the numbering, sorted.
     */
    int[] substituentLocants(int[] numbering) {
        if (modifiers.substituents == null) {
            return new int[0];
        }
        int[] res = new int[modifiers.substituents.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = numbering[modifiers.substituents.get(i).root];
        }
        java.util.Arrays.sort(res);
        return res;
    }

    /**
     * The numbering of the candidates that gives the lowest substituent locants.
     */
    int[] lowestLocants(int[][] candidates) {
        int[] best = null;
        int[] bestLocants = null;
        for (int[] numbering : candidates) {
            if (numbering == null) {
                continue;
            }
            int[] locants = substituentLocants(numbering);
            if (best == null || compare(locants, bestLocants) < 0) {
                best = numbering;
                bestLocants = locants;
            }
        }
        return best;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < a.length && i < b.length; i++) {
            if (a[i] != b[i]) {
                return a[i] - b[i];
            }
        }
        return a.length - b.length;
    }

    @Override
    String getName() {
        int[] numbering = bestNumberings(false)[0][1];
        StringBuilder sb = new StringBuilder();
        if (modifiers.substituents != null) {
            Map<String, StringBuilder> groups = new TreeMap<String, StringBuilder>();
            Map<String, Integer> counts = new TreeMap<String, Integer>();
            ArrayList<Substituent> sorted = new ArrayList<Substituent>(modifiers.substituents);
            sorted.sort((x, y) -> numbering[x.root] - numbering[y.root]);
            for (Substituent s : sorted) {
                String n = s.part.getPrefixName();
                StringBuilder l = groups.get(n);
                if (l == null) {
                    groups.put(n, l = new StringBuilder());
                } else {
                    l.append(',');
                }
                l.append(Util.locant(numbering[s.root]));
                counts.put(n, counts.containsKey(n) ? counts.get(n) + 1 : 1);
            }
            boolean showLocants = needsLocants(substituentLocants(numbering), true);
            for (Map.Entry<String, StringBuilder> g : groups.entrySet()) {
                if (sb.length() > 0 && showLocants) {
                    sb.append('-');
                }
                if (showLocants) {
                    sb.append(g.getValue()).append('-');
                }
                int count = counts.get(g.getKey());
                sb.append(count > 1 ? Chem.multiplier(count) : "").append(g.getKey());
            }
        }
        sb.append(parentName(numbering));
        return sb.toString();
    }
}
