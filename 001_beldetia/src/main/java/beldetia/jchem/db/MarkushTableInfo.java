/*
 * Loads the markush descriptor table definitions once, when the class is initialized, from the
 * first RetrieveMDTableInfo provider that ServiceLoader finds. If no provider is found, or the
 * provider returns null, class initialization fails with a ServiceConfigurationError.
 * checkMarkushDescriptorTables compares each definition's descriptor class name and settings with
 * what an MDTableHandler reports for the table of that name. upgradeMarkushDescriptorTables
 * deletes tables that don't match, creates the missing or deleted ones and regenerates their
 * descriptors. Both database methods open their own MDTableHandler on the given connection and
 * table name.
 */
package beldetia.jchem.db;

import beldetia.descriptors.MarkushDescriptor;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MarkushTableInfo {
    private static final Log log = LogFactory.getLog(MarkushTableInfo.class);
    
    /**
     * Assigned only in the static block below, and read by every other static method. If the block
     * throws, its Error propagates out of class initialization and later uses of the class fail.
     */
    private static final MDTableInfo[] MARKUSH_DESCRIPTOR_TABLES;
    
    static {
        if (log.isDebugEnabled()) {
            log.debug("Fill MARKUSH_DESCRIPTOR_TABLES; load service: " + RetrieveMDTableInfo.class.getName());
        }
        
        ServiceLoader<RetrieveMDTableInfo> loader = ServiceLoader.load(RetrieveMDTableInfo.class);
        Iterator<RetrieveMDTableInfo> it = loader.iterator();
        
        // With no provider there is no table list, so initialization stops here rather than
        // leaving the final array unassigned.
        if (!it.hasNext() || it == null) {
            if (log.isFatalEnabled()) {
                log.fatal("No service found to load markush descriptor tables info.");
            }
            throw new ServiceConfigurationError("No implementation found for " + RetrieveMDTableInfo.class.getName());
        }
        
        // Only the first provider is used; any further registered providers are ignored.
        RetrieveMDTableInfo service = it.next();
        if (log.isDebugEnabled()) {
            log.debug("Service found: " + service.getClass().getName());
        }
        
        MARKUSH_DESCRIPTOR_TABLES = service.getMDTableInfoArray();
        // A provider that returns null would make every later loop throw NullPointerException, so
        // it is rejected at load time instead.
        if (MARKUSH_DESCRIPTOR_TABLES == null) {
            throw new ServiceConfigurationError("Table info is null");
        }
        
        if (log.isTraceEnabled()) {
            log.trace("Tables:");
            for (MDTableInfo i : MARKUSH_DESCRIPTOR_TABLES) {
                log.trace("Table " + i + ":");
                log.trace(i.toString());
            }
        }
    }
    
    protected static class MDTableInfo {
        public final String name;
        
        public final Class<? extends MolecularDescriptor> type;
        public final String settings;
        
        public final String comment;
        
        public MDTableInfo(final String name, final Class<? extends MolecularDescriptor> type, final String settings, final String comment) {
            // Upper-casing makes "mscr" and "MSCR" name the same table; a null name throws
            // NullPointerException here.
            this.name = name.toUpperCase();
            this.type = type;
            this.settings = settings;
            this.comment = comment;
        }
        
        /**
         * The fully qualified class name is the type string stored for a table and compared
         * against MDTableHandler.getMDType.
         */
        public String getTypeAsString() {
            return type.getName();
        }
        
        @Override
        public String toString() {
            return "MDTableInfo { name: " + name + " type: " + type.getName() + " comment: " + comment + " settings: " + settings + " }";
        }
    }
    
    /**
     * Names come out in the provider's order, already upper-cased by the MDTableInfo constructor.
     */
    public static String[] getMarkushDescriptorNames() {
        String[] names = new String[MARKUSH_DESCRIPTOR_TABLES.length];
        int i = 0;
        for (MDTableInfo info : MARKUSH_DESCRIPTOR_TABLES) {
            names[i++] = info.name;
        }
        return names;
    }
    
    /**
     * Null-aware equality: two nulls are equal, while ("x", null) and (null, "x") both give false.
     */
    private static boolean compareStrings(String s1, String s2) {
        return (s1 == null && s2 == null) || (s1 != null && s1.equals(s2));
    }
    
    /**
     * A table counts as current only if both its stored descriptor type and its stored settings
     * equal the configured ones.
     */
    private static boolean checkDescriptorConfig(MDTableInfo mdti, MDTableHandler tableHandler) throws SQLException {
        return compareStrings(mdti.getTypeAsString(), tableHandler.getMDType(mdti.name)) &&
                compareStrings(mdti.settings, tableHandler.getMDSettings(mdti.name));
    }
    
    /**
     * Returns false at the first configured table that is missing or differs in type or settings,
     * and true only when all match; an empty configuration gives true.
     */
    static boolean checkMarkushDescriptorTables(ConnectionHandler ch, String tableName) throws SQLException {
        MDTableHandler tableHandler = new MDTableHandler(ch, tableName);
        
        for (MDTableInfo ti : MARKUSH_DESCRIPTOR_TABLES) {
            if (tableHandler.getMDType(ti.name) == null) {
                return false;
            }
            if (!checkDescriptorConfig(ti, tableHandler)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * For each configured table, a matching table is left alone, a mismatched one is deleted and
     * recreated, and a missing one is created; each created table is then filled by
     * incRegenerateDescriptorTable. A SQLException part way through leaves the tables handled
     * before it already changed.
     */
    static void upgradeMarkushDescriptorTables(ConnectionHandler ch, String tableName) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("Upgrading internal markush descriptor tables of \"" + tableName + "\"");
        }
        
        MDTableHandler tableHandler = new MDTableHandler(ch, tableName);
        
        for (MDTableInfo ti : MARKUSH_DESCRIPTOR_TABLES) {
            if (tableHandler.getMDType(ti.name) != null) {
                if (checkDescriptorConfig(ti, tableHandler)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Descriptor table \"" + ti.name + "\" of type \"" + ti.type + "\" already exists and need not be upgraded");
                    }
                    continue;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Descriptor table \"" + ti.name + "\" already exists, " + "but it should be upgraded");
                        log.debug("Deleting descriptor table \"" + ti.name + "\"");
                    }
                    tableHandler.deleteMDTable(ti.name);
                }
            }
            
            if (log.isDebugEnabled()) {
                log.debug("Creating descriptor table \"" + ti.name + "\" "
                        + "of type \"" + ti.type + "\" "
                        + "with comment \"" + ti.comment + "\"");
            }
            
            tableHandler.createMDTable(ti.name, ti.getTypeAsString(), ti.settings, ti.comment, true);
            
            if (log.isDebugEnabled()) {
                log.debug("Generating descriptors to table \"" + ti.name + "\"");
            }
            
            // generate descriptors
            tableHandler.incRegenerateDescriptorTable(ti.name);
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Internal markush descriptor tables of \"" + tableName + "\" "
                    + "have been upgraded successfully");
        }
    }
    
    /**
     * A provider that supplies one table, MSCR, holding MarkushDescriptor values whose settings
     * are the default document frame of MarkushDescriptorParameters.
     */
    public static final class DefaultConfigSingleTable implements RetrieveMDTableInfo{
        public MDTableInfo[] getMDTableInfoArray() throws ServiceConfigurationError {
            // Builds a new array on each call, so callers cannot change another caller's copy.
            return new MDTableInfo[] {
                new MDTableInfo("MSCR",
                    MarkushDescriptor.class,
                    new MarkushDescriptorParameters().getDefaultDocumentFrame(),
                    "Internal markush descriptor table")
            };
        }
    }
    
    /**
     * Service provider interface for markush descriptor table configurations.
     */
    interface RetrieveMDTableInfo {
        /**
         * @return MDTableInfo[] to be used - must not be null!
         * @throws ServiceConfigurationError
         */
        public abstract MDTableInfo[] getMDTableInfoArray() throws ServiceConfigurationError;
    }
}
