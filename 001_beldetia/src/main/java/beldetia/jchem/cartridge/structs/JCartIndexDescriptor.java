package beldetia.jchem.cartridge.structs;

import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;

/**
 * Describes a cartridge index: where its data is (its index table, or the
 * JChem structure table it is built on), its JChem property table, and the
 * structure handling settings stored there. Settings missing for the index
 * fall back to the cartridge defaults.
 */
public class JCartIndexDescriptor extends JCartDefaultProperties {

    private String indexSchemaName;
    private String indexName;
    private String indexPartitionName;
    private String baseTableSchema;
    private String baseTableName;
    private String colName;
    private String jcptName;
    private String idxTableQName;
    private boolean jchemTable;

    private JCartIndexDescriptor(DbSession dbSession) throws Exception {
        super(dbSession);
    }

    // ---- factory methods

    /**
     * The descriptor of an index (partition) on a column.
     */
    public static JCartIndexDescriptor get(DbSession dbSession, String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName, String colName) throws Exception {
        JCartIndexDescriptor d = new JCartIndexDescriptor(dbSession);
        d.indexSchemaName = idxSchema;
        d.indexName = idxName;
        d.indexPartitionName = idxPartition;
        d.baseTableSchema = tblSchema;
        d.baseTableName = tblName;
        d.colName = colName;
        d.jcptName = d.metaData.getPropertyTableName(idxSchema, idxName, idxPartition);
        if (d.jcptName == null) {
            throw new IllegalArgumentException("Index " + d.metaData.getIdxQName(idxSchema, idxName, idxPartition)
                    + " is not registered in " + d.metaData.getMasterIdxTableName(idxSchema));
        }
        d.idxTableQName = d.metaData.getIdxTableQName(idxSchema, idxName, idxPartition);
        if (d.idxTableQName == null) {
            // an index on a JChem structure table: the table holds the data
            d.jchemTable = true;
            if (tblName == null) {
                String[] table = d.metaData.getIndexedTable(idxSchema, idxName);
                d.baseTableSchema = table[0];
                d.baseTableName = table[1];
                if (d.colName == null) {
                    d.colName = table[2];
                }
            }
            d.idxTableQName = d.baseTableSchema + "." + d.baseTableName;
        }
        d.initValidityTimestamp();
        return d;
    }

    /**
     * The descriptor of an index (partition); the indexed table is looked up in the database dictionary.
     */
    public static JCartIndexDescriptor get(DbSession dbSession, String idxSchema, String idxName,
            String idxPartition) throws Exception {
        JcMetaDataFunctions md = new JcMetaDataFunctions(dbSession);
        String[] table = md.getIndexedTable(idxSchema, idxName);
        if (table == null) {
            return get(dbSession, idxSchema, idxName, idxPartition, null, null, null);
        }
        return get(dbSession, idxSchema, idxName, idxPartition, table[0], table[1], table[2]);
    }

    /**
     * The descriptor of an index given as "schema.name[.partition]".
     */
    public static JCartIndexDescriptor get(DbSession dbSession, String idxQName) throws Exception {
        String[] parts = idxQName.split("\\.");
        if (parts.length < 2 || parts.length > 3) {
            throw new IllegalArgumentException("Index name expected as schema.name[.partition]: " + idxQName);
        }
        return get(dbSession, parts[0], parts[1], parts.length == 3 ? parts[2] : null);
    }

    /**
     * The descriptor of a JChem structure table registered in the given JChem property table.
     */
    public static JCartIndexDescriptor get(DbSession dbSession, String tableQName, String jcptName)
            throws Exception {
        JCartIndexDescriptor d = new JCartIndexDescriptor(dbSession);
        d.jchemTable = true;
        d.jcptName = jcptName;
        d.idxTableQName = tableQName;
        int dotPos = tableQName.indexOf('.');
        d.baseTableSchema = dotPos == -1 ? dbSession.getRealUser() : tableQName.substring(0, dotPos);
        d.baseTableName = tableQName.substring(dotPos + 1);
        d.initValidityTimestamp();
        return d;
    }

    /**
     * The descriptor of the index an operation works on.
     */
    public static JCartIndexDescriptor get(DbSession dbSession, TableOpInfo info) throws Exception {
        JCartIndexDescriptor d = new JCartIndexDescriptor(dbSession);
        d.indexSchemaName = info.getIndexSchemaName();
        d.indexName = info.getIndexName();
        d.indexPartitionName = info.getIndexPartition();
        d.baseTableSchema = info.getBaseSchemaName();
        d.baseTableName = info.getBaseTableName();
        d.colName = info.getIndexedColumn();
        d.jcptName = info.getJcpropTableName();
        d.idxTableQName = info.getIndexTableQName();
        d.jchemTable = info.isJchemTable();
        if (d.idxTableQName == null) {
            d.idxTableQName = d.baseTableSchema + "." + d.baseTableName;
        }
        d.initValidityTimestamp();
        return d;
    }

    private void initValidityTimestamp() throws Exception {
        String ts = TableInfo.getTableValidityTimestamp(getDatabaseProperties(), idxTableQName.toUpperCase());
        validityTimestamp = ts == null ? "" : ts;
    }

    private DatabaseProperties getDatabaseProperties() throws Exception {
        return new DatabaseProperties(new ConnectionHandler(dbSession.getConnection(), jcptName), !jchemTable);
    }

    // ---- index settings, with the defaults as fall back

    private String getIndexProperty(String name) throws Exception {
        return metaData.getJChemPropertyForIndex(jcptName, idxTableQName, jchemTable, name);
    }

    @Override
    protected String initStandardizerConfig() throws Exception {
        return getIndexProperty("standardizerConfig");
    }

    @Override
    protected String initAbsoluteStereo() throws Exception {
        String v = getIndexProperty("absoluteStereo");
        return v != null ? v : super.initAbsoluteStereo();
    }

    @Override
    protected Boolean initTautomerDuplicateFiltering() throws Exception {
        return Boolean.valueOf("true".equals(getIndexProperty("tautomerDuplicateFiltering")));
    }

    @Override
    protected Boolean initProtectTautomerChirality() throws Exception {
        String v = getIndexProperty("genericTautomerProtectsChirality");
        return v != null ? Boolean.valueOf(v.equals("true")) : super.initProtectTautomerChirality();
    }

    @Override
    protected Boolean initSwitchOffAllTautomerProtections() throws Exception {
        String v = getIndexProperty("switchOffAllProtections");
        return v != null ? Boolean.valueOf(v.equals("true")) : super.initSwitchOffAllTautomerProtections();
    }

    @Override
    protected String initJChemProperty(String name) throws Exception {
        return getIndexProperty(name);
    }

    @Override
    protected int[] initFingerPrintProps() throws Exception {
        String bits = getIndexProperty("fingerprint.numberOfBits");
        if (bits == null) {
            return null;
        }
        return new int[] {Integer.parseInt(bits), Integer.parseInt(getIndexProperty("fingerprint.numberOfOnes")),
                Integer.parseInt(getIndexProperty("fingerprint.numberOfEdges"))};
    }

    @Override
    protected Integer initStructuralFpColCount() throws Exception {
        String count = getIndexProperty("fingerprint.numberOfStrucFPCols");
        return Integer.valueOf(count == null ? 0 : Integer.parseInt(count));
    }

    /**
     * The molecular descriptors of the index table.
     */
    @Override
    protected MdMetaData[] initMdMetaData() throws Exception {
        MDTableHandler mdh = new MDTableHandler(new ConnectionHandler(dbSession.getConnection(), jcptName),
                idxTableQName, !jchemTable);
        String[] names = mdh.getMolecularDescriptors();
        MdMetaData[] result = new MdMetaData[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = new MdMetaData(names[i], mdh.getMDType(names[i]), mdh.getMDSettings(names[i]),
                    MDTableHandler.getMDTableName(idxTableQName, names[i]));
        }
        return result;
    }

    /**
     * The structure table type (0 molecules, 1 reactions, 2 any structures,
     * 3 Markush libraries, 4 query structures).
     */
    public int getTableType() throws Exception {
        String v = getJChemProperty("tableType");
        return v == null ? 0 : Integer.parseInt(v.trim());
    }

    public boolean isMarkushIndex() throws Exception {
        return getTableType() == 3;
    }

    public boolean isQueryIndex() throws Exception {
        return getTableType() == 4;
    }

    /**
     * The index subtype: {@link Indexing#IDX_SUBTYPE_STRUCTURE} or {@link Indexing#IDX_SUBTYPE_FINGERPRINT}.
     */
    public int getIdxSubType() {
        try {
            String v = getJChemProperty(Indexing.IDX_SUBTYPE_PROPKEY);
            return v == null ? Indexing.IDX_SUBTYPE_STRUCTURE : Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares the data version of the table with the one of this program:
     * negative when the data is older (or has no version), positive when newer, 0 when equal.
     */
    public int getIdxCompatibility() throws Exception {
        String v = getJChemProperty("version");
        if (v == null) {
            return -1;
        }
        int version = Integer.parseInt(v.trim());
        return Integer.compare(version, VersionInfo.JCHEM_TABLE_VERSION);
    }

    /**
     * The column holding the values of a chemical terms expression calculated
     * for the table, or null if it is not calculated.
     */
    public String getChemTermColumn(String expression) throws Exception {
        DatabaseProperties dbProps = getDatabaseProperties();
        String[] columns = dbProps.getChemTermColumns(idxTableQName);
        for (int i = 0; i < columns.length; i++) {
            if (expression.equals(dbProps.getChemTermForColumn(idxTableQName, columns[i]))) {
                return columns[i];
            }
        }
        return null;
    }

    // ---- names

    public String getIndexSchemaName() {
        return indexSchemaName;
    }

    public String getIndexName() {
        return indexName;
    }

    /**
     * The partition of the index, or null when it is not partitioned.
     */
    public String getIndexPartitionName() {
        return indexPartitionName;
    }

    public String getBaseTableSchema() {
        return baseTableSchema;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getColName() {
        return colName;
    }

    public String getJcptName() {
        return jcptName;
    }

    /**
     * The table holding the index data: the index table, or the JChem structure table.
     */
    public String getIdxTableQName() {
        return idxTableQName;
    }

    /**
     * The index table name without its schema.
     */
    public String getIdxTableName() {
        return idxTableQName.substring(idxTableQName.indexOf('.') + 1);
    }

    public boolean isJChemTable() {
        return jchemTable;
    }

    public String getUpdateLogTableName() {
        return Indexing.generateUpdateLogTableName(idxTableQName);
    }

    public String getUpdateLogSeqName() {
        return Indexing.generateUpdateLogSeqName(idxTableQName);
    }

    public JcMetaDataFunctions getMetaDataFunctions() {
        return metaData;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[index=" + indexSchemaName + "." + indexName
                + (indexPartitionName == null ? "" : "." + indexPartitionName) + ", table=" + baseTableSchema + "."
                + baseTableName + "(" + colName + "), jcpt=" + jcptName + ", idxTable=" + idxTableQName
                + ", jchemTable=" + jchemTable + "]";
    }
}
