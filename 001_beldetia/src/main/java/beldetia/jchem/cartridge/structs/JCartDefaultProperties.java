package beldetia.jchem.cartridge.structs;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.oresident.JccConfigConstants;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Representation of the default settings of specific cartridge properties in a Oracle Resident installation.
 */
public class JCartDefaultProperties implements JChemProperties, JccConfigConstants {
    private final static JCartLogger logger = JCartLogger.getLogger(JCartDefaultProperties.class);

    /**
     * A String value signalling unset properties
     */
    public static final String UNSET_PROPERTY = "NOTSET";

    /**
     * Signal the fact that the MdMetaData instances have not yet been initialized.
     */
    protected static final MdMetaData[] UNINITIALIZED_MDDATA = new MdMetaData[0];

    /**
     * Shared across all callers and created lazily by getInstance.
     */
    private static JCartDefaultProperties instance;

    /*
     * hasCustomDp signals whether there is a custom dp table with a validity timestamp
     */
    private Boolean hasCustomDp;

    /*
     * Set once the validity timestamp has been checked for the first time.
     */
    private boolean timestampChecked;

    /**
     * A DbSession connected to a JC cartridge.
     */
    protected DbSession dbSession;
    
    protected JcMetaDataFunctions metaData;

    /**
     * Used to prove that the other fields of this JCartDefaultProperties instance are still valid.
     */
    protected String validityTimestamp;

    /** 
     * Whether stereoInfo + missing stereo are calculated or not.
     * The Boolean instance is created or received from the metadata table as a string.
     * If it's null, then it has not been initialized yet.
     */
    protected Boolean absoluteStereo;

    /**
     * The value of the standardizerConfig property as a String instance. 
     * If the value is UNINITIALIZED_STRING, then the standardizerConfig has no value 
     * initialized instance.
     */
    protected String standardizerConfig = UNINITIALIZED_STRING;

    /*
     * Cached value of the tautomerDuplicateFiltering default property.
     */
    protected Boolean tautomerDuplicateFiltering;

    /*
     * Cached value of the genericTautomerProtectsChirality default property.
     */
    protected Boolean protectTautomerChirality;

    /*
     * Cached value of the switchOffAllProtections default property.
     */
    protected Boolean switchOffAllProtectionsTdf;
    
    /** 
     * A three-element int[] holding the default values of
     * <ul>
     * <li> fingerPrintNumberOfBits </li>
     * <li> fingerPrintNumberOfOnes </li> 
     * <li> fingerPrintNumberOfEdges </li> 
     * </ul>
     */
    protected int[] fingerPrintProps;

    /**
     * Stores the number of structural fp columns of a default installation.
     * <p>
     * The Integer instance is created from the metadata table, which contains
     * the string value of the fingerprint.numberOfStrucFPCols property.
     */
    protected Integer structuralFpColCount;

    /**
     * The md entries having a default value in the configuration table.
     * If the mdMetaData variable equals UNINITIALIZED_MDDATA, then the corresponding property
     * has no value initialized instance.
     */
    protected MdMetaData[] mdMetaData = UNINITIALIZED_MDDATA;

    /**
     * Map keyed with jchem property names and valued with the corresponding values from the database.
     */
    protected Properties jcp = new Properties();

    /**
     * Constructs a <tt>JCartDefaultProperties</tt> instance.
     *
     * @param dbSession The database session linked to a JchemCartridge instance.
     */
    protected JCartDefaultProperties(DbSession dbSession) throws Exception {
        this.dbSession = dbSession;
        this.metaData = new JcMetaDataFunctions(dbSession);
    }

    public void reset(){
        // Clears the cached defaults so each getter reloads on next use. hasCustomDp is cleared
        // too, so the custom table check runs again. Entries in jcp and tautomerDuplicateFiltering
        // are cleared as well.
        hasCustomDp = null;
        tautomerDuplicateFiltering = null;
        jcp.clear();
        mdMetaData = UNINITIALIZED_MDDATA;
        absoluteStereo = null;
        standardizerConfig = UNINITIALIZED_STRING;
        fingerPrintProps = null;
        structuralFpColCount = null;
        protectTautomerChirality = null;
        switchOffAllProtectionsTdf = null;
    }

    public DbSession getDbSession() {
        return dbSession;
    }

    /**
     * Initializes and returns <tt>standardizerConfig</tt> from the default properties.
     */
    protected String initStandardizerConfig() throws Exception {
    	String propertyName = "standardizerConfig";
        return metaData.getDefaultProperty("standardizerConfig");
    }

    /**
     * Initializes and returns <tt>absoluteStereo</tt> from the default properties.
     *
     * @return the value of the absoluteStereo configuration property or null
     */
    protected String initAbsoluteStereo() throws Exception {
        return metaData.getDefaultProperty("absoluteStereo");
    }

    /**
     * Retrieves the value of the tautomerDuplicateFiltering default property.
     *
     * @return true if the property is set to "true", false otherwise
     */
    protected Boolean initTautomerDuplicateFiltering() throws Exception {
        String s = metaData.getDefaultProperty("tautomerDuplicateFiltering");
        // Only the exact string "true" enables filtering. Null or any other value gives false.
        return new Boolean(s != null && s.equals("true"));
    }

    /**
     * Retrieves the value of the genericTautomerProtectsChirality default property.
     *
     * @return the value of the configuration property if it has been set;
     * otherwise, {@link PROTECT_TAUTOMER_CHIRALITY_DEFAULT}
     */
    protected Boolean initProtectTautomerChirality() throws Exception {
        String s = metaData.getDefaultProperty("genericTautomerProtectsChirality");
        if (s == null) {
            // Unlike tautomerDuplicateFiltering, an unset property falls back to the interface
            // default rather than to false.
            return new Boolean(PROTECT_TAUTOMER_CHIRALITY_DEFAULT.booleanValue());
        } else {
            return new Boolean(s.equals("true"));
        }
    }

    /**
     * Retrieves the value of the switchOffAllProtections default property.
     *
     * @return the value of the configuration property if it has been set;
     * otherwise, {@link SWITCH_OFF_ALL_TAUTOMER_PROTECTIONS_DEFAULT}
     */
    protected Boolean initSwitchOffAllTautomerProtections() throws Exception {
        String s = metaData.getDefaultProperty("switchOffAllProtections");
        if (s == null) {
            // An unset property falls back to the interface default; a set one must be exactly
            // "true" to give true.
            return new Boolean(SWITCH_OFF_ALL_TAUTOMER_PROTECTIONS_DEFAULT.booleanValue());
        } else {
            return new Boolean(s.equals("true"));
        }
    }

    /**
     * Initializes and returns some jchem cartridge property's value from the default properties table.
     *
     * @param name a property name
     * @return the string representation of the property's value or null.
     */
    protected String initJChemProperty(String name) throws Exception {
        return metaData.getDefaultProperty(name);
    }

    /**
     * Initializes and returns the values of fingerPrintNumberOfBits, fingerPrintNumberOfOnes
     * and fingerPrintNumberOfEdges from the default properties.
     *
     * @return a three-element int[] containing the default settings of the fingerprint properties
     *         or null if the number of bits property is absent
     */
    protected int[] initFingerPrintProps() throws Exception {
        String tmpStr = null;
        int[] r = new int[3];

        tmpStr = metaData.getDefaultProperty("fingerprint.numberOfBits");
        if (tmpStr == null) {
            // Only a missing bit count yields null. If the bit count exists but ones or edges is
            // missing, Integer.parseInt(null) throws NumberFormatException.
            return null;
        }
        r[0] = Integer.parseInt(tmpStr);
        tmpStr = metaData.getDefaultProperty("fingerprint.numberOfOnes");
        r[1] = Integer.parseInt(tmpStr);
        tmpStr = metaData.getDefaultProperty("fingerprint.numberOfEdges");
        r[2] = Integer.parseInt(tmpStr);
        return r;
    }

    /**
     * Initializes and returns the value of the fingerprint.numberOfStrucFPCols property.
     *
     * @return the Integer instance W/ the default fp structural fp column count.
     * @throws RuntimeException in case of the configuration table does not contain this parameter.
     *                          
     */
    protected Integer initStructuralFpColCount() throws Exception {
        String numColStr = metaData.getDefaultProperty("fingerprint.numberOfStrucFPCols");
        // A missing or non-numeric value throws NumberFormatException, which is the
        // RuntimeException the getter documents.
        return new Integer(Integer.parseInt(numColStr));
    }

    /**
     * Initializes and returns the properties beginning with '<code>md</code>'.
     */
    protected MdMetaData[] initMdMetaData() throws Exception {
    	return null;
    }
    
    /**
     * Returns standardizerConfig as a String instance or null.
     */
    @Override
    public String getStandardizerConfig() throws Exception {
        // Compared by reference against a sentinel rather than null, so a null default is cached
        // and not queried again.
        if (standardizerConfig == UNINITIALIZED_STRING) {
            standardizerConfig = initStandardizerConfig();
        }
        return standardizerConfig;
    }

    public String getJChemProperty(String name) throws Exception {
        String value = jcp.getProperty(name);

        // Absent names are cached as UNSET_PROPERTY, so the table is read at most once per name.
        // reset clears jcp, so this holds until the next reset.
        if (value == null) {
            value = initJChemProperty(name);
            if (value == null) {
                jcp.setProperty(name, UNSET_PROPERTY);
            } else {
                jcp.setProperty(name, value);
            }
        } else if (value == UNSET_PROPERTY) {
            // Reached only when the cached value is the UNSET_PROPERTY constant stored above,
            // compared by reference, so callers see null for an absent property.
            value = null;
        }
        return value;
    }

    public boolean getBooleanJChemProperty(String name) throws Exception {
        String value = getJChemProperty(name);

        // Exact, case-sensitive match. "TRUE" or a missing property gives false.
        return value != null && value.equals("true");
    }

    /**
     * Returns true if cxOptions have an 'A' absoluteStereo option value, false in case of a 'C' value.
     * Throws IllegalArgumentException for any other value of that option.
     * Without that option, returns absoluteStereo as a boolean.
     */
    @Override
    public boolean isAbsoluteStereo(CxOptions cxOptions) throws Exception {
        // The stored default is loaded even when cxOptions later override it.
        if (absoluteStereo == null) {
            String v = initAbsoluteStereo();
            if (v == null) {
                absoluteStereo = ABSOLUTE_STEREO_DEFAULT;
            } else {
                // new Boolean(String) ignores case, so "TRUE" counts here. This differs from the
                // exact "true" match used for the tautomer properties.
                absoluteStereo = new Boolean(v);
            }
        }

        if ((cxOptions != null) && (cxOptions.getStringValue("absoluteStereo") != null)) {
            // Only the first character counts, in either case. For example, "abs" behaves like
            // 'A'.
            char opt = cxOptions.getValue("absoluteStereo")[0];

            switch (opt) {
            case 'A':
            case 'a':
                return true;

            case 'C':
            case 'c':
                return false;

            default:
                char[] carr = {opt};
                
                throw new IllegalArgumentException("Invalid option value for absoluteStereo: " + 
                    new String(carr));
            }
        }

        return absoluteStereo.booleanValue();
    }

    /**
     * Returns the value of the relevant parameter stored in the metadata cache. This cache returns
     * the latest default settings signalled by the corresponding default validation timestamp.
     */
    @Override
    public boolean isTautomerDuplicateFiltering() throws Exception {
        if (tautomerDuplicateFiltering == null) {
            tautomerDuplicateFiltering = initTautomerDuplicateFiltering();
        }

        return tautomerDuplicateFiltering.booleanValue();
    }
    
    /**
     * Returns the value of the relevant parameter stored in the metadata cache. This cache returns
     * the latest default settings signalled by the corresponding default validation timestamp.
     */
    @Override
    public boolean isProtectTautomerChirality() throws Exception {
        if (protectTautomerChirality == null) {
            protectTautomerChirality = initProtectTautomerChirality();
        }

        return protectTautomerChirality.booleanValue();
    }

    /**
     * Returns the value of the relevant parameter stored in the metadata cache. This cache returns
     * the latest default settings signalled by the corresponding default validation timestamp.
     */
    @Override
    public boolean isSwitchOffAllProtectionsTdf() throws Exception {
        if (switchOffAllProtectionsTdf == null) {
            switchOffAllProtectionsTdf = initSwitchOffAllTautomerProtections();
        }

        return switchOffAllProtectionsTdf.booleanValue();
    }

    @Override
    public int[] getFingerPrintProps() throws Exception {
        // A null result is not cached, so the lookup repeats on each call while the bit count is
        // absent.
        if (fingerPrintProps == null) {
            fingerPrintProps = initFingerPrintProps();
        }

        return fingerPrintProps;
    }

    /**
     * @throws RuntimeException in case of invalid table content.
     */
    public Integer getStructuralFpColCount() throws Exception {
        if (structuralFpColCount == null) {
            structuralFpColCount = initStructuralFpColCount();
        }
        return structuralFpColCount;
    }

    /**
     * Returns the properties with names beginning with '<code>md</code>'.
     */
    public MdMetaData[] getAllMdMetaData() throws Exception {
        
        // Identity check against the shared empty sentinel. An empty array returned by
        // initMdMetaData is a different object and counts as initialized.
        if (mdMetaData == UNINITIALIZED_MDDATA) {
            mdMetaData = initMdMetaData();
        }
        
        if (logger.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < mdMetaData.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }

                MdMetaData mmd = mdMetaData[i];

                sb.append(mmd.name);
            }

            logger.debug("initMdMetaData: returning " + sb);
        }
        return mdMetaData;
    }

    public String getValidityTimestamp() {
        return validityTimestamp;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[absoluteStereo = " + absoluteStereo + 
               ", standardizerConfig = " + standardizerConfig + ", mdNames = " + 
               mdMetaData + ", fingerPrintProps  = " + fingerPrintProps + "]";
    }
    
    /**
     * Returns the singleton instance of {@link JCartDefaultProperties}
     * or creates it.
     *
     * @param dbSession the {@link DbSession} the search originated from
     */
    public static JCartDefaultProperties getInstance(DbSession dbSession) throws Exception {
        new JcMetaDataFunctions(dbSession);

        if (logger.isDebugEnabled()) {
            logger.debug("About to read default property validity timestamp");
        }

        // One shared instance keeps the session it was first built with; the dbSession passed on
        // later calls is not stored. Every call rechecks the validity timestamp before returning.
        if (instance == null) {
            instance = new JCartDefaultProperties(dbSession);
        }
        
        instance.checkValidityTimestamp();
        return instance;
    }
    
    /**
     * Checks if the timestamp of the default properties do not match
     * the timestamp of the actual database configuration, and resets the cached values if so.
     * @throws Exception
     */
    public void checkValidityTimestamp() throws Exception {
        
        // The custom table check runs once per instance, or again after reset. A custom timestamp
        // counts only if the master table exists and the combined query returns a non-null value.
        if (hasCustomDp == null) {
            hasCustomDp = new Boolean(false);
            if (logger.isDebugEnabled()) {
                logger.debug("Checking custom dp table...");
            }
            if (metaData.tableExists(metaData.getMasterIdxTableName(null))) {            
                String vt = getRealValidityTimeStamp(true);
                hasCustomDp = new Boolean(vt != null);                
            }

            if (logger.isDebugEnabled()) {
                logger.debug("hasCustomDpTable=" + hasCustomDp);
            }
        }
		String realVTimestamp = getRealValidityTimeStamp(hasCustomDp);

		// No reset on the first check, when no timestamp is held yet. After that, any change,
		// including to or from null, drops the cached values.
		if (timestampChecked && (validityTimestamp == null ? realVTimestamp != null
		        : !validityTimestamp.equals(realVTimestamp))) {
               reset();
        }

        validityTimestamp = realVTimestamp;
        timestampChecked = true;
    }

    /*
     *  Queries the current validity timestamp property
     */
    private String getRealValidityTimeStamp(boolean lookForCustomTimeStamp)
            throws SQLException {
        ResultSet rset = null;
        StringBuffer buffer = new StringBuffer("SELECT g.prop_value ");

        if (lookForCustomTimeStamp) {
            // With a custom table the two timestamps are concatenated in SQL, so a change to
            // either gives a different string. The full text is then SELECT g.prop_value ||
            // u.prop_value as prop_value FROM <owner table> g, <user table> u WHERE g.prop_name =
            // ? AND u.prop_name = ?
            buffer.append(" || u.prop_value ");
        }
        buffer.append("as prop_value FROM ");
        buffer.append(metaData.getMasterIdxTableName(dbSession.getJccOwner())).append(" g ");
        if (lookForCustomTimeStamp) {
            buffer.append(", ").append(
                    metaData.getMasterIdxTableName(null)).append(" u ");
        }
        buffer.append("WHERE g.prop_name = ?");
        if (lookForCustomTimeStamp) {
            buffer.append(" AND u.prop_name = ?");
        }

        String realVTimestamp = null;
        String sql = buffer.toString();
        PreparedStatement ps = dbSession.prepareStatement(sql);
        try {
            // Both tables are looked up by the same property name.
            ps.setString(1, "defaultProperties.validityTimestamp");
            if (lookForCustomTimeStamp) {
                ps.setString(2, "defaultProperties.validityTimestamp");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Executing: " + sql);
            }
            rset = ps.executeQuery();

            // No matching row gives null. A value that is found is trimmed of surrounding spaces
            // before comparison.
            if (rset.next()) {
                String propValue = rset.getString("prop_value");
                if (propValue != null) {
                    realVTimestamp = propValue.trim();
                }
            } else {
                realVTimestamp = null;
            }
        } catch (SQLException sqlE) {
            // 942: table or view does not exist
            if (sqlE.getErrorCode() == 942) {
                // The statement for this SQL is invalidated in the session before the error is
                // rethrown unchecked.
                dbSession.invalidate(sql);
                throw new RuntimeException("checkValidityTimestamp() failed with " +
                        sqlE.getMessage());
            } else {
                if (logger.isErrorEnabled()) {
                                logger.error("Statement \"" + sql + "\" failed with " +
                                        sqlE.getMessage());
                }
                throw sqlE;
            }
        } finally {
            // Result set and statement are closed on every path, including the rethrows above.
            dbSession.close(rset, ps);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("getInstance(): instance.validityTimestamp=" + instance.validityTimestamp +
                    ", realVt=" + realVTimestamp);
        }
        return realVTimestamp;
    }
}
