/*
 * Collects the settings needed to create an index. The naming, subtype, session and threading
 * values go through IndexingInfo's full constructor, while this class keeps the tablespace,
 * storage, stndzerConfig and fingerprint options plus the lists of properties to autocalculate.
 * Because the full constructor is used, an insertSessionCount outside 0..1 or an unrecognized
 * haltOnBadFormat makes construction throw IllegalArgumentException. toString appends these values
 * to the inherited description.
 */
package beldetia.jchem.cartridge.tunnel.index;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.tunnel.SessionInfo;

public class IndexCreateInfo extends IndexingInfo {

    private String tablespaceName;
    
    private String stndzerConfig;
    
    /**
     * Stored by reference as passed in, so the getter and toString see any later change made to
     * the caller's array.
     */
    private int[] fpProperties;
    
    private boolean absoluteStereo;
    
    private String storageClose;
    
    private String structFpConfig;

    /**
     * Array of property have to be autocalculated.
     */
    private String[] autoCalcCts;
    
    /**
     * Array of property names with replaces BeldeTia wildcards (*,?)
     * with SQL wildcards (%,_).
     */
    private String[] autoCalcCtsWcn;
    
    public IndexCreateInfo(
            String baseSchemaName,
            String baseTableName,
            String indexSchemaName,
            String indexName,
            String indexPartion,
            String indexTableName,
            int indexSubtype,
            String jcPropTableName,
            SessionInfo userInfo,
            String userAssignedOpId,
            int threadCount,
            String indexedColumnName,
            int duplicateFiltering,
            boolean switchOffAllProtectionsTdf,
            int insertSessionCount,
            String tablespaceName,
            String stndzerConfig,
            int[] fpProperties,
            String tablePartition,
            String structFpConfig,
            boolean absoluteStereo,
            String storageClose,
            String haltOnBadFormat,
            String subtype,
            String[] autoCalcCts,
            String[] autoCalcCtsWcn,
            int refreshPeriod)  {
        // The argument order differs from this constructor's own parameter order: tablePartition,
        // haltOnBadFormat and subtype go ahead of duplicateFiltering to match IndexingInfo's
        // signature, and since all three are Strings a mix-up between them would still compile.
        super(
                baseSchemaName,
                baseTableName,
                indexSchemaName,
                indexName,
                indexPartion,
                indexTableName,
                indexSubtype,
                jcPropTableName,
                userInfo,
                userAssignedOpId,
                threadCount,
                indexedColumnName,
                tablePartition,
                haltOnBadFormat,
                subtype,
                duplicateFiltering,
                switchOffAllProtectionsTdf,
                insertSessionCount,
			   refreshPeriod);
        // skipAutoCalcCt is not set by this class, so it stays false for index creation.
        this.tablespaceName = tablespaceName;
        this.stndzerConfig = stndzerConfig;
        this.fpProperties = fpProperties;
        this.structFpConfig = structFpConfig;
        this.absoluteStereo = absoluteStereo;
        this.storageClose = storageClose;
        // The raw and wildcard-converted lists are stored independently; nothing here checks that
        // they have the same length or correspond element by element.
        this.autoCalcCts = autoCalcCts;
        this.autoCalcCtsWcn = autoCalcCtsWcn;
    }

    /**
     * Returns the BeldeTia-wildcard-free version of the vector of calculated properties 
     * which are to be added to the index.
     */
    public String[] getAutoCalcCtsWcn() {
        // Returns the stored array itself, so the caller shares it with this object.
        return autoCalcCtsWcn;
    }

    public String getStndzerConfig() {
        return stndzerConfig;
    }

    public void setStndzerConfig(String stndzerConfig) {
        this.stndzerConfig = stndzerConfig;
    }

    public int[] getFpProperties() {
        return fpProperties;
    }

    public void setFpProperties(int[] fpProperties) {
        this.fpProperties = fpProperties;
    }

    public String getTablespaceName() {
        return tablespaceName;
    }

    public void setTablespaceName(String tablespaceName) {
        this.tablespaceName = tablespaceName;
    }

    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    public void setAbsoluteStereo(boolean absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }

    public String getStorageClose() {
        return storageClose;
    }

    public void setStorageClose(String storageClose) {
        this.storageClose = storageClose;
    }

    /**
     * @return the structFpConfig
     */
    public String getStructFpConfig() {
        return structFpConfig;
    }

    /**
     * @param structFpConfig the structFpConfig to set
     */
    public void setStructFpConfig(String structFpConfig) {
        this.structFpConfig = structFpConfig;
    }

    /**
     * Returns the vector of calculated properties which are to be added to the index.
     */
    public String[] getAutoCalcCts() {
        return autoCalcCts;
    }

    /**
     * Sets the vector of calculated properties which are to be added to the index.
     */
    public void setAutoCalcCts(String[] autoCalcCts) {
        // Only the raw list is replaced; autoCalcCtsWcn keeps the value given to the constructor,
        // and it has no setter.
        this.autoCalcCts = autoCalcCts;
    }
    
    @Override
    public String toString() {
        // Arrays go through JFunctions.toString because concatenating a Java array directly yields
        // only its type and hash code.
        return 
            "IndexCreateInfo[" + 
                super.toString() + 
                ", tablespaceName=" + tablespaceName + ", stndzerConfig=" + stndzerConfig + 
                ", fpProperties=" + JFunctions.toString(fpProperties) + 
                ", absoluteStereo=" + absoluteStereo + ", storageClose=" + storageClose + 
                ", structFpConfig=" + structFpConfig +
                ", autoCalcCts=" + JFunctions.toString(autoCalcCts) + ", autoCalcCtsWcn=" + JFunctions.toString(autoCalcCtsWcn) + 
            "]";
    }
    
}
