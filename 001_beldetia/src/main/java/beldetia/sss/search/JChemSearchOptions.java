package beldetia.sss.search;

import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.sss.search.options.MarkushScreeningType;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Options of a database search: the common search options and those of the table search,
 * such as the SQL and Chemical Terms filters, the result limits, similarity thresholds and
 * Markush screening.
 */
public class JChemSearchOptions extends SearchOptions {

    private String chemTermsFilter = null;
    private String chemTermsFilterConfig = null;
    private String filterQuery = null;
    private int maxResultCount = 0;
    private long maxTime = 0;
    private boolean returnsNonHits = false;
    private float dissimilarityThreshold = 0.3f;
    private boolean dissimilarityThresholdExcluded = false;
    private String dissimilarityMetric = null;
    private String dissimilarityMetricParameters = null;
    private String descriptorName = null;
    private String descriptorConfig = null;
    private boolean cacheRegistrationNeeded = true;
    private boolean dirty = true;
    private int absoluteStereo = 0;
    private String formulaSearchQuery = null;
    private int formulaSearchType = 0;
    private HaltOnErrorOption haltOnError = HaltOnErrorOption.DEFAULT;
    private boolean markushScreeningEnabled = true;
    private EnumSet<MarkushScreeningType> markushScreeningTypes = EnumSet.allOf(MarkushScreeningType.class);
    private MatchCountOptions matchCountOptions = null;

    /**
     * Creates options of the given search type.
     *
     * @param searchType one of the search types in {@link beldetia.sss.SearchConstants}
     */
    public JChemSearchOptions(int searchType) {
        super(searchType);
    }

    @Override
    public void setSearchType(int searchType) {
        super.setSearchType(searchType);
        dirty = true;
    }

    /**
     * Returns the Chemical Terms expression that hits must fulfil, or null.
     */
    public String getChemTermsFilter() {
        return chemTermsFilter;
    }

    public void setChemTermsFilter(String chemTermsFilter) {
        this.chemTermsFilter = chemTermsFilter;
    }

    /**
     * Returns the path of the Chemical Terms configuration file, or null for the default.
     */
    public String getChemTermsFilterConfig() {
        return chemTermsFilterConfig;
    }

    public void setChemTermsFilterConfig(String chemTermsFilterConfig) {
        this.chemTermsFilterConfig = chemTermsFilterConfig;
    }

    /**
     * Returns the SQL query that selects the <code>cd_id</code> values searched, or null.
     */
    public String getFilterQuery() {
        return filterQuery;
    }

    public void setFilterQuery(String filterQuery) {
        this.filterQuery = filterQuery;
    }

    /**
     * Returns the maximum number of results; 0 means no limit.
     */
    public int getMaxResultCount() {
        return maxResultCount;
    }

    public void setMaxResultCount(int maxResultCount) {
        this.maxResultCount = maxResultCount;
    }

    /**
     * Returns the time limit of the search in milliseconds; 0 means no limit.
     */
    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    /**
     * Tells whether the search returns the targets that do not match instead of the hits.
     */
    public boolean isReturnsNonHits() {
        return returnsNonHits;
    }

    public void setReturnsNonHits(boolean returnsNonHits) {
        this.returnsNonHits = returnsNonHits;
    }

    public float getDissimilarityThreshold() {
        return dissimilarityThreshold;
    }

    public void setDissimilarityThreshold(float dissimilarityThreshold) {
        this.dissimilarityThreshold = dissimilarityThreshold;
    }

    /**
     * Tells whether a dissimilarity equal to the threshold is left out of the hits.
     */
    public boolean isDissimilarityThresholdExcluded() {
        return dissimilarityThresholdExcluded;
    }

    public void setDissimilarityThresholdExcluded(boolean excluded) {
        this.dissimilarityThresholdExcluded = excluded;
    }

    /**
     * Returns the name of the dissimilarity metric, or null for Tanimoto.
     */
    public String getDissimilarityMetric() {
        return dissimilarityMetric;
    }

    public void setDissimilarityMetric(String dissimilarityMetric) {
        this.dissimilarityMetric = dissimilarityMetric;
    }

    public String getDissimilarityMetricParameters() {
        return dissimilarityMetricParameters;
    }

    public void setDissimilarityMetricParameters(String parameters) {
        this.dissimilarityMetricParameters = parameters;
    }

    /**
     * Returns the name of the molecular descriptor that similarity search uses, or null for
     * the chemical fingerprint.
     */
    public String getDescriptorName() {
        return descriptorName;
    }

    public void setDescriptorName(String descriptorName) {
        this.descriptorName = descriptorName;
    }

    /**
     * Returns the screening configuration of the descriptor, or null.
     */
    public String getDescriptorConfig() {
        return descriptorConfig;
    }

    public void setDescriptorConfig(String descriptorConfig) {
        this.descriptorConfig = descriptorConfig;
    }

    public boolean isCacheRegistrationNeeded() {
        return cacheRegistrationNeeded;
    }

    public void setCacheRegistrationNeeded(boolean cacheRegistrationNeeded) {
        this.cacheRegistrationNeeded = cacheRegistrationNeeded;
    }

    /**
     * Tells whether the options changed since the searchers last took them.
     */
    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Returns how absolute stereo is taken: 0 as set for the table, 1 from the chiral flag,
     * 2 always absolute.
     */
    public int getAbsoluteStereo() {
        return absoluteStereo;
    }

    public void setAbsoluteStereo(int absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }

    public String getFormulaSearchQuery() {
        return formulaSearchQuery;
    }

    public void setFormulaSearchQuery(String formulaSearchQuery) {
        this.formulaSearchQuery = formulaSearchQuery;
    }

    /**
     * Returns the formula search type (see {@link beldetia.sss.formula.FormulaSearch}); 0 means
     * no formula search.
     */
    public int getFormulaSearchType() {
        return formulaSearchType;
    }

    public void setFormulaSearchType(int formulaSearchType) {
        this.formulaSearchType = formulaSearchType;
    }

    public HaltOnErrorOption getHaltOnError() {
        return haltOnError;
    }

    public void setHaltOnError(HaltOnErrorOption haltOnError) {
        this.haltOnError = haltOnError;
    }

    public boolean isMarkushScreeningEnabled() {
        return markushScreeningEnabled;
    }

    public void setMarkushScreeningEnabled(boolean markushScreeningEnabled) {
        this.markushScreeningEnabled = markushScreeningEnabled;
    }

    /**
     * Tells whether a Markush screening method is used.
     */
    public boolean getMarkushScreeningType(MarkushScreeningType type) {
        return markushScreeningTypes.contains(type);
    }

    public void setMarkushScreeningType(MarkushScreeningType type, boolean on) {
        if (on) {
            markushScreeningTypes.add(type);
        } else {
            markushScreeningTypes.remove(type);
        }
    }

    /**
     * Sets the Markush screening methods used from a comma separated list of their names
     * (e.g. "fingerprint,atomstat"); null or an empty list sets all of them.
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public void setMarkushScreeningTypes(String types) {
        if (types == null || types.trim().length() == 0) {
            markushScreeningTypes = EnumSet.allOf(MarkushScreeningType.class);
            return;
        }
        EnumSet<MarkushScreeningType> set = EnumSet.noneOf(MarkushScreeningType.class);
        StringTokenizer st = new StringTokenizer(types, ", ");
        while (st.hasMoreTokens()) {
            set.add(MarkushScreeningType.valueOf(st.nextToken().toUpperCase(Locale.ROOT)));
        }
        markushScreeningTypes = set;
    }

    public MatchCountOptions getMatchCountOptions() {
        return matchCountOptions;
    }

    public void setMatchCountOptions(MatchCountOptions matchCountOptions) {
        this.matchCountOptions = matchCountOptions;
    }

    @Override
    public void setOption(String name, String value) {
        super.setOption(name, value);
        dirty = true;
    }

    @Override
    public void clonecopy(SearchOptions target) {
        super.clonecopy(target);
        if (target instanceof JChemSearchOptions) {
            copyFields(JChemSearchOptions.class, this, target);
            JChemSearchOptions t = (JChemSearchOptions) target;
            t.markushScreeningTypes = EnumSet.copyOf(markushScreeningTypes);
            t.dirty = true;
        }
    }

    @Override
    public List<String> toList() {
        List<String> l = super.toList();
        addFields(JChemSearchOptions.class, this, l);
        return l;
    }
}
