package beldetia.metabolizer;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.io.MolExportException;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Transform;
import org.openscience.cdk.smirks.Smirks;
import org.openscience.cdk.smirks.SmirksOption;

/**
 * Generates metabolites: the reactions of a library are applied to the substrates, then to the
 * products, level by level. Level 0 is the substrates themselves; each further level holds the
 * products of the previous one. Each call of {@link #next()} handles one molecule of the current
 * level and returns its records: at level 0 the substrate, later the reactions (input &gt;&gt;
 * product) that produce its metabolites. Every record carries the properties the metabolite tree
 * uses: its synthesis code (the parent's code, a dot and the code of the reaction), the parent's
 * code, its level, the code of its tree's substrate and its production, the share of the parent's
 * amount it gets (the reaction's "PRODUCTION" property, or an equal share of the parent's
 * reactions, normalised). A product whose production falls below the pathway tolerance, or for
 * which the termination condition is true, is not metabolised further.
 */
public class Metabolizer {

    public static final String SYNTHESIS_CODE = "Synthesis Code";
    public static final String PARENT_CODE = "METABOLIZER_PARENTSYNTHESISCODE";
    public static final String LEVEL = "METABOLIZER_SYNTHESISLEVEL";
    public static final String TREE_CODE = "METABOLIC_TREE_COUNT";
    public static final String PRODUCTION = "PRODUCTION";
    public static final String ACCUMULATION = "ACCUMULATION";
    public static final String TRANSMISSIVITY = "TRANSMISSIVITY";
    public static final String STABILITY = "STABILITY";
    public static final String SPEED_CATEGORY = "SPEED_CATEGORY";
    public static final String CHILD_DEPTH = "CHILDDEPTH";
    public static final String PARENTS = "PARENTS";

    private static int substrateCounter = 0;

    private int levelCount;
    private final boolean calculateDominance;
    private String[] reactionCodes = new String[0];
    private Transform[] transforms = new Transform[0];
    private float[] reactionShares = new float[0];
    private String[] speedCategories = new String[0];
    private Molecule[] substrates = new Molecule[0];
    private boolean generatingSubstrates = true;
    private MProgressMonitor progressMonitor = null;
    private float tolerance = 0f;
    private ChemJEP termCondition = null;
    private String termConditionText = null;

    private int level = 0;
    private List<Molecule> currentInputs = new ArrayList<Molecule>();
    private int inputIndex = 0;
    private List<Molecule> nextInputs = new ArrayList<Molecule>();

    /**
     * Creates a metabolizer without reactions; they are set with {@link #setReactions(RxnMolecule[])}.
     */
    public Metabolizer(boolean calculateDominance) {
        this.calculateDominance = calculateDominance;
    }

    /**
     * @param levelCount the number of product levels generated
     * @param reactions the reaction library
     * @param calculateDominance whether production shares are calculated
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, boolean calculateDominance) throws MetabolizerException {
        this(calculateDominance);
        this.levelCount = levelCount;
        setReactions(reactions);
    }

    /**
     * Sets the reaction library; each reaction must be a mapped reaction usable as SMIRKS.
     */
    public void setReactions(RxnMolecule[] reactions) throws MetabolizerException {
        int n = reactions == null ? 0 : reactions.length;
        reactionCodes = new String[n];
        transforms = new Transform[n];
        reactionShares = new float[n];
        speedCategories = new String[n];
        for (int i = 0; i < n; i++) {
            RxnMolecule reaction = reactions[i];
            String code = reaction.getProperty(SYNTHESIS_CODE);
            reactionCodes[i] = code == null || code.isEmpty() ? "R" + (i + 1) : code;
            transforms[i] = compile(reaction, reactionCodes[i]);
            reactionShares[i] = parseFloat(reaction.getProperty(PRODUCTION), 1f);
            String speed = reaction.getProperty(SPEED_CATEGORY);
            speedCategories[i] = speed == null ? "1" : speed;
        }
    }

    /**
     * Compiles a library reaction to a transformation.
     */
    static Transform compile(RxnMolecule reaction, String code) throws MetabolizerException {
        try {
            String smirks = MolExporter.exportToFormat(reaction, "smiles");
            int bar = smirks.indexOf(" |");
            if (bar >= 0) {
                smirks = smirks.substring(0, bar);
            }
            // SMIRKS keeps an unwritten charge: a mapped atom charged among the reactants and
            // neutral among the products gets its charge 0 written
            int products = smirks.lastIndexOf('>') + 1;
            Matcher charged = Pattern.compile("\\[[^\\]:]*[+-][^\\]:]*:(\\d+)\\]").matcher(smirks.substring(0, products));
            while (charged.find()) {
                smirks = smirks.substring(0, products) + smirks.substring(products).replaceAll(
                        "\\[([^\\]:+-]*):" + charged.group(1) + "\\]", "[$1+0:" + charged.group(1) + "]");
            }
            // the hydrogens of changed atoms follow their new valence
            Transform transform = new Transform();
            Smirks.parse(transform, smirks.trim(), SmirksOption.RECOMPUTE_HYDROGENS);
            if (transform.message() != null) {
                throw new MetabolizerException("Invalid reaction " + code + ": " + transform.message());
            }
            return transform;
        } catch (MolExportException | IllegalStateException | IllegalArgumentException e) {
            throw new MetabolizerException("Invalid reaction " + code + ": " + e.getMessage(), e);
        }
    }

    private static float parseFloat(String value, float fallback) {
        try {
            return value == null ? fallback : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Sets the substrates and starts again at level 0.
     */
    public void setSubstrates(Molecule[] substrates) {
        this.substrates = substrates == null ? new Molecule[0] : substrates;
        level = 0;
        inputIndex = 0;
        currentInputs = new ArrayList<Molecule>();
        for (Molecule m : this.substrates) {
            currentInputs.add(m);
        }
        nextInputs = new ArrayList<Molecule>();
    }

    public void setLevelCount(int levelCount) {
        this.levelCount = levelCount;
    }

    /**
     * Whether the records of the substrates (level 0) are returned too.
     */
    public void setGeneratingSubstrates(boolean generating) {
        this.generatingSubstrates = generating;
    }

    public void setProgressMonitor(MProgressMonitor monitor) {
        this.progressMonitor = monitor;
    }

    /**
     * Products getting less than this share of their substrate's amount are not metabolised
     * further.
     */
    public void setMetabolicPathwayTolerance(float tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * @return the termination condition set last, null if none
     */
    public String getTermCondition() {
        return termConditionText;
    }

    /**
     * Sets the Chemical Terms condition that stops the metabolism of a product; null or empty for
     * none.
     */
    public void setTermCondition(String condition) throws MetabolizerException {
        if (condition == null || condition.trim().isEmpty()) {
            termCondition = null;
            termConditionText = null;
            return;
        }
        try {
            termCondition = new Evaluator().compile(condition, MolContext.class);
            termConditionText = condition;
        } catch (ParseException e) {
            throw new MetabolizerException("Invalid termination condition: " + e.getMessage(), e);
        }
    }

    /**
     * @return true while a level up to the level count is left
     */
    public boolean hasMoreLevel() {
        return level <= levelCount && !(level > 0 && currentInputs.isEmpty());
    }

    /**
     * @return true when every molecule of the current level was handled
     */
    public boolean isCurrentLevelEnded() {
        return inputIndex >= currentInputs.size();
    }

    /**
     * Goes on to the next level, whose inputs are the products of the current one.
     */
    public void nextLevel() {
        level++;
        currentInputs = nextInputs;
        nextInputs = new ArrayList<Molecule>();
        inputIndex = 0;
    }

    /**
     * Handles the next molecule of the current level.
     *
     * @return its records, or null if it gives none
     */
    public Molecule[] next() throws MetabolizerException {
        if (isCurrentLevelEnded()) {
            return null;
        }
        Molecule input = currentInputs.get(inputIndex++);
        if (progressMonitor != null) {
            progressMonitor.setProgressValue(progressMonitor.getMaximum() * inputIndex / currentInputs.size());
        }
        if (level == 0) {
            Molecule record = substrateRecord(input);
            nextInputs.add(record);
            return generatingSubstrates ? new Molecule[] {record} : null;
        }
        List<Molecule> records = metabolize(input);
        for (Molecule record : records) {
            if (continues(record)) {
                nextInputs.add(record);
            }
        }
        return records.isEmpty() ? null : records.toArray(new Molecule[records.size()]);
    }

    private Molecule substrateRecord(Molecule input) {
        Molecule record = input.cloneMolecule();
        if (record.getProperty(SYNTHESIS_CODE) == null || record.getProperty(SYNTHESIS_CODE).isEmpty()) {
            synchronized (Metabolizer.class) {
                record.setProperty(SYNTHESIS_CODE, "S" + (++substrateCounter));
            }
        }
        if (record.getProperty(LEVEL) == null) {
            record.setProperty(LEVEL, "0");
            record.setProperty(PRODUCTION, "1.0");
            record.setProperty(TREE_CODE, record.getProperty(SYNTHESIS_CODE));
        }
        if (record.getProperty(TREE_CODE) == null) {
            record.setProperty(TREE_CODE, record.getProperty(SYNTHESIS_CODE));
        }
        return record;
    }

    private boolean continues(Molecule record) throws MetabolizerException {
        if (parseFloat(record.getProperty(PRODUCTION), 1f) < tolerance) {
            return false;
        }
        if (termCondition != null) {
            MolContext context = new MolContext();
            context.setMolecule(productOf(record));
            try {
                return !termCondition.evaluate_boolean(context);
            } catch (ParseException e) {
                throw new MetabolizerException("Cannot evaluate the termination condition: " + e.getMessage(), e);
            }
        }
        return true;
    }

    /**
     * Returns the molecule a record stands for: the product of a reaction record.
     */
    public static Molecule productOf(Molecule record) {
        RxnMolecule reaction = RxnMolecule.getReaction(record);
        if (reaction != null && reaction.getProductCount() > 0) {
            return reaction.getProduct(0);
        }
        return record;
    }

    /**
     * Applies every reaction to a molecule; a product made by one reaction more than once is kept
     * once.
     */
    private List<Molecule> metabolize(Molecule input) throws MetabolizerException {
        Molecule substrate = productOf(input);
        String parentCode = input.getProperty(SYNTHESIS_CODE);
        int parentLevel = (int) parseFloat(input.getProperty(LEVEL), level - 1);
        float parentProduction = parseFloat(input.getProperty(PRODUCTION), 1f);
        Map<String, Molecule> products = new LinkedHashMap<String, Molecule>();
        Map<String, Integer> reactionOf = new LinkedHashMap<String, Integer>();
        for (int r = 0; r < transforms.length; r++) {
            IAtomContainer target = CDKConverter.toCDK(substrate, false);
            for (IAtomContainer result : transforms[r].apply(target, Transform.Mode.Unique)) {
                Molecule product = largestFragment(CDKConverter.fromCDK(result));
                String key;
                try {
                    key = reactionCodes[r] + "|" + MolExporter.exportToFormat(product, "smiles:u");
                } catch (MolExportException e) {
                    throw new MetabolizerException("Cannot write a product of " + reactionCodes[r], e);
                }
                if (!products.containsKey(key)) {
                    products.put(key, product);
                    reactionOf.put(key, r);
                }
            }
        }
        float total = 0;
        for (int r : reactionOf.values()) {
            total += reactionShares[r];
        }
        List<Molecule> records = new ArrayList<Molecule>();
        Map<String, Integer> codeCount = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, Molecule> e : products.entrySet()) {
            int r = reactionOf.get(e.getKey());
            String code = parentCode + "." + reactionCodes[r];
            int count = codeCount.merge(code, 1, Integer::sum);
            if (count > 1) {
                code += "#" + count;
            }
            RxnMolecule record = new RxnMolecule();
            record.addComponent(substrate.cloneMolecule(), RxnMolecule.REACTANTS);
            record.addComponent(e.getValue(), RxnMolecule.PRODUCTS);
            float share = calculateDominance && total > 0 ? reactionShares[r] / total : 1f / products.size();
            record.setProperty(SYNTHESIS_CODE, code);
            record.setProperty(PARENT_CODE, parentCode);
            record.setProperty(LEVEL, String.valueOf(parentLevel + 1));
            record.setProperty(TREE_CODE, input.getProperty(TREE_CODE) != null ? input.getProperty(TREE_CODE) : parentCode);
            record.setProperty(PRODUCTION, String.valueOf(parentProduction * share));
            record.setProperty(TRANSMISSIVITY, String.valueOf(share));
            record.setProperty(SPEED_CATEGORY, speedCategories[r]);
            record.setProperty(PARENTS, parentCode);
            record.setProperty(CHILD_DEPTH, "0");
            records.add(record);
        }
        return records;
    }

    private static Molecule largestFragment(Molecule molecule) {
        if (molecule.getFragCount() < 2) {
            return molecule;
        }
        Molecule largest = null;
        for (Molecule fragment : molecule.convertToFrags()) {
            if (largest == null || heavyAtoms(fragment) > heavyAtoms(largest)) {
                largest = fragment;
            }
        }
        return largest;
    }

    private static int heavyAtoms(Molecule m) {
        int n = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            n += m.getAtom(i).getAtno() > 1 ? 1 : 0;
        }
        return n;
    }
}
