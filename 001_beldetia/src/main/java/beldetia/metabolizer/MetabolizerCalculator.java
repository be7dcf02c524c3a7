package beldetia.metabolizer;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Calculates the amounts of the metabolites of metabolite trees. The production of a metabolite
 * is the share of its substrate that turns into it; its accumulation is the part of the
 * production that is not metabolised further (production minus the production of its children).
 * Values are placed in five categories between a minor and a major limit, given in percent.
 */
public final class MetabolizerCalculator {

    private static final MetabolizerCalculator INSTANCE = new MetabolizerCalculator();
    private static final float DEFAULT_MINOR_LIMIT = 0.1f;
    private static final float DEFAULT_MAJOR_LIMIT = 10f;

    private final Map<String, Float> production = new HashMap<String, Float>();
    private final Map<String, Float> accumulation = new HashMap<String, Float>();
    private final Map<String, String> parent = new HashMap<String, String>();
    private final Map<String, String> tree = new HashMap<String, String>();

    private MetabolizerCalculator() {
    }

    public static MetabolizerCalculator getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the records of the trees and calculates the accumulation of each metabolite.
     */
    public synchronized void setAccumulations(Iterator<Molecule> records) {
        production.clear();
        accumulation.clear();
        parent.clear();
        tree.clear();
        Map<String, Float> childProduction = new HashMap<String, Float>();
        while (records.hasNext()) {
            Molecule record = records.next();
            String code = record.getProperty(Metabolizer.SYNTHESIS_CODE);
            if (code == null) {
                continue;
            }
            float value = parse(record.getProperty(Metabolizer.PRODUCTION), 1f);
            production.put(code, value);
            String parentCode = record.getProperty(Metabolizer.PARENT_CODE);
            if (parentCode != null) {
                parent.put(code, parentCode);
                childProduction.merge(parentCode, value, Float::sum);
            }
            String treeCode = record.getProperty(Metabolizer.TREE_CODE);
            tree.put(code, treeCode == null ? code : treeCode);
        }
        for (Map.Entry<String, Float> e : production.entrySet()) {
            Float children = childProduction.get(e.getKey());
            accumulation.put(e.getKey(), Math.max(0f, e.getValue() - (children == null ? 0f : children)));
        }
    }

    /**
     * Reads the records and returns the accumulation of each metabolite, by synthesis code.
     */
    public synchronized Map<String, String> generateDominanceMap(Iterator<Molecule> records) {
        setAccumulations(records);
        Map<String, String> map = new HashMap<String, String>();
        for (Map.Entry<String, Float> e : accumulation.entrySet()) {
            map.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return map;
    }

    /**
     * Reads the records and returns the metabolites (not the substrates) whose accumulation is
     * above the limit, the largest first; each with its accumulation set.
     */
    public synchronized List<Molecule> calculateMajorMetaboliteList(Iterator<Molecule> records, float limit) {
        List<Molecule> all = new ArrayList<Molecule>();
        while (records.hasNext()) {
            all.add(records.next());
        }
        setAccumulations(all.iterator());
        List<Molecule> major = new ArrayList<Molecule>();
        for (Molecule record : all) {
            String code = record.getProperty(Metabolizer.SYNTHESIS_CODE);
            if (code == null || parent.get(code) == null) {
                continue;
            }
            float value = accumulation.get(code);
            if (value > limit) {
                record.setProperty(Metabolizer.ACCUMULATION, String.valueOf(value));
                major.add(record);
            }
        }
        Collections.sort(major, new Comparator<Molecule>() {
            public int compare(Molecule a, Molecule b) {
                return Float.compare(parse(b.getProperty(Metabolizer.ACCUMULATION), 0),
                        parse(a.getProperty(Metabolizer.ACCUMULATION), 0));
            }
        });
        return major;
    }

    /**
     * Forgets the metabolites of the tree of a substrate.
     */
    public synchronized void removeTreeData(String treeCode) {
        List<String> codes = new ArrayList<String>();
        for (Map.Entry<String, String> e : tree.entrySet()) {
            if (treeCode.equals(e.getValue())) {
                codes.add(e.getKey());
            }
        }
        for (String code : codes) {
            production.remove(code);
            accumulation.remove(code);
            parent.remove(code);
            tree.remove(code);
        }
    }

    /**
     * Returns the four borders of the five categories, as fractions: the minor limit, two
     * borders evenly spaced on a logarithmic scale, and the major limit.
     */
    public float[] getCategoryBorderRanges(String code, float minorLimit, float majorLimit) {
        float low = Math.max(minorLimit, 1e-6f) / 100f;
        float high = Math.max(majorLimit, minorLimit) / 100f;
        float step = (float) Math.pow(high / low, 1.0 / 3.0);
        return new float[] {low, low * step, low * step * step, high};
    }

    private int category(float value, float minorLimit, float majorLimit) {
        if (value <= 0) {
            return 0;
        }
        int category = 1;
        for (float border : getCategoryBorderRanges(null, minorLimit, majorLimit)) {
            if (value > border) {
                category++;
            }
        }
        return category;
    }

    /**
     * @return the category (1 to 5, 0 if it has none) of a metabolite's accumulation
     */
    public synchronized int calculateAccumulationCategory(String treeCode, String code, float minorLimit, float majorLimit) {
        Float value = accumulation.get(code);
        return value == null ? 0 : category(value, minorLimit, majorLimit);
    }

    /**
     * @return the category (1 to 5, 0 if it has none) of a production
     */
    public int calculateProductionCategory(float value, String treeCode, float minorLimit, float majorLimit) {
        return category(value, minorLimit, majorLimit);
    }

    /**
     * @return the category of a production with the default limits
     */
    public int calculateProductionCategory(float value, String treeCode) {
        return category(value, DEFAULT_MINOR_LIMIT, DEFAULT_MAJOR_LIMIT);
    }

    /**
     * @return the category of the highest accumulation among a metabolite and its descendants
     */
    public synchronized int calculateAccumulationByPathCategory(String treeCode, String code, float minorLimit,
            float majorLimit) {
        float highest = -1;
        for (Map.Entry<String, Float> e : accumulation.entrySet()) {
            if (isDescendantOrSelf(e.getKey(), code)) {
                highest = Math.max(highest, e.getValue());
            }
        }
        return highest < 0 ? 0 : category(highest, minorLimit, majorLimit);
    }

    private boolean isDescendantOrSelf(String code, String ancestor) {
        for (String c = code; c != null; c = parent.get(c)) {
            if (c.equals(ancestor)) {
                return true;
            }
        }
        return false;
    }

    private static float parse(String value, float fallback) {
        try {
            return value == null ? fallback : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
