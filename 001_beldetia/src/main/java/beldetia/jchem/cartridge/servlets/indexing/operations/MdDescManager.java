/*
 * Manages molecular descriptor (MD) tables tied to a structure index table: it deletes one or all
 * of them, creates default or configured ones and fills them, and adds or removes descriptor
 * configurations. Each add and del method takes its ConnectionHandler from RmiTunnelImpl and works
 * through an MDTableHandler bound to the index table. It commits on success, rolls back on any
 * Throwable and closes the handler in finally. Creation commits the new tables first, then calls
 * generateStoreMdData, which feeds every structure row selected by createStructureGetterSql to
 * MdCreationHandler instances built by a ConcurrentIndexBuilder. If that fails, removeMdTables
 * drops the tables already committed.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.servlets.indexing.MdParams;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.MdCreationHandler;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.StructHandler;
import beldetia.jchem.cartridge.tunnel.index.CreateMolDescInfo;
import beldetia.jchem.cartridge.tunnel.index.IndexingInfo;
import beldetia.jchem.cartridge.tunnel.index.MdManagementInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MdDescManager {
    private static final Logger logger=Logger.getLogger(MdDescManager.class.getName());

    /**
     * Deletes the single descriptor table whose name is carried in getData(); the third
     * MDTableHandler argument is true when the index is not a JChem table.
     */
    public static void delMdDesc(final MdManagementInfo molDescInfo) throws Exception {
        String idxTableName=molDescInfo.getIndexTableQName();
        ConnectionHandler ch=RmiTunnelImpl.getConnectionHandler(molDescInfo);
        try {
            MDTableHandler mdTableHandler=new MDTableHandler(ch,idxTableName,!molDescInfo.isJchemTable());
            mdTableHandler.deleteMDTable(molDescInfo.getData());
            ch.getConnection().commit();
        } catch(Throwable e) {
            ch.getConnection().rollback();
            if(e instanceof Exception) {
                throw (Exception)e;
            } else {
                throw new Exception(e);
            }
        } finally {
            ch.close();
        }
    }

    /**
     * Deletes every descriptor table registered for the index table, then commits once after the
     * loop.
     */
    public static void delAllMdDesc(final MdManagementInfo molDescInfo) throws Exception {
        String idxTableName=molDescInfo.getIndexTableQName();

        if(logger.isLoggable(Level.FINE)) {
            logger.fine("Deleting all molecular descriptor tables for "+idxTableName+"...");
        }

        ConnectionHandler ch=RmiTunnelImpl.getConnectionHandler(molDescInfo);
        try {
            MDTableHandler mdTableHandler=new MDTableHandler(ch,idxTableName,!molDescInfo.isJchemTable());
            String[] mdNames=mdTableHandler.getMolecularDescriptors();
            for(int i=0;i<mdNames.length;i++) {
                String mdName=mdNames[i];
                // A failure on one descriptor is logged and skipped, so the remaining names are
                // still processed.
                try {
                    if(logger.isLoggable(Level.FINE)) {
                        logger.fine("Deleting molecular descriptor "+mdName+"...");
                    }
                    mdTableHandler.deleteMDTable(mdName);
                } catch(Exception e) {
                    if(logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING,e.getMessage(),e);
                    }
                }
            }
            ch.getConnection().commit();
        } catch(SQLException sqlException) {
            ch.getConnection().rollback();
            if(sqlException.getMessage().indexOf("is not defined in property table")!=-1) {
                if(logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE,"Error while removing descriptor tables",sqlException);
                }
                return;
            }
            throw sqlException;
        } catch(Throwable e) {
            ch.getConnection().rollback();
            if(e instanceof Exception) {
                throw (Exception)e;
            } else {
                throw new Exception(e);
            }
        } finally {
            ch.close();
        }
    }

    /**
     * Creates one descriptor from the default configuration built out of getMdDescParams(), then
     * computes its values for every indexed structure.
     */
    public static void addDefaultMd(CreateMolDescInfo molDescInfo) throws Exception {
        String idxTableName=molDescInfo.getIndexTableQName();
        MDTableHandler mdTableHandler=null;
        MdParams p=null;

        ConnectionHandler ch=RmiTunnelImpl.getConnectionHandler(molDescInfo);
        try {
            Connection conn=ch.getConnection();
            conn.setAutoCommit(false);
            mdTableHandler=new MDTableHandler(ch,idxTableName,!molDescInfo.isJchemTable());
            p=MdParams.createDefaultMdConf(molDescInfo.getMdDescParams());
            mdTableHandler.createMDTable(p.getName(),p.getType(),p.getSettings(),p.getComment(),true);
            // The creation is committed before data generation, so a later rollback cannot undo
            // it; the catch block drops the table explicitly instead.
            conn.commit();
            if(logger.isLoggable(Level.FINE)) {
                logger.fine("Processing the following MD name for "+molDescInfo.getIndexTableQName()+": "+p.getName());
            }
            generateStoreMdData(ch,molDescInfo,new String[]{ p.getName() });
            ch.getConnection().commit();
        } catch(Throwable throwable) {
            ch.getConnection().rollback();
            // p is null when the failure came before the configuration was built, so there is
            // nothing to drop. Removal failures are only logged, so the caller sees the original
            // throwable.
            if(p!=null && mdTableHandler!=null) {
                removeMdTables(new MdParams[]{ p },mdTableHandler);
            }
            if(throwable instanceof Exception) {
                throw (Exception)throwable;
            } else {
                throw new Exception(throwable);
            }
        } finally {
            ch.close();
        }
    }

    /**
     * Like addDefaultMd, but for every configuration extracted from getMdDescParams(): all tables
     * are created and committed first, then filled in one generateStoreMdData pass.
     */
    public static void addMd(CreateMolDescInfo molDescInfo) throws Exception {
        String idxTableName=molDescInfo.getIndexTableQName();
        MdParams[] parr=null;

        MDTableHandler mdTableHandler=null;
        ConnectionHandler ch=RmiTunnelImpl.getConnectionHandler(molDescInfo);
        try {
            Connection conn=ch.getConnection();
            conn.setAutoCommit(false);
            mdTableHandler=new MDTableHandler(ch,idxTableName,!molDescInfo.isJchemTable());
            parr=MdParams.extractInstanceArray(ch.getConnection(),molDescInfo.getMdDescParams(),true);
            for(int i=0;i<parr.length;i++) {
                parr[i].createMdTable(mdTableHandler);
            }
            conn.commit();
            // The buffer is only created when FINE logging is on, giving a single line ending in
            // "a, b, c" for three descriptors rather than one line per name.
            StringBuffer debugBuffer=null;
            String[] mdNames=new String[parr.length];
            for(int i=0;i<parr.length;i++) {
                mdNames[i]=parr[i].getName();
                if(logger.isLoggable(Level.FINE)) {
                    if(debugBuffer==null) {
                        debugBuffer=new StringBuffer("Processing the following MD name for "+molDescInfo.getIndexTableQName()+": ");
                    } else {
                        debugBuffer.append(", ");
                    }
                    debugBuffer.append(mdNames[i]);
                }
            }
            if(debugBuffer!=null) {
                logger.fine(debugBuffer.toString());
            }
            generateStoreMdData(ch,molDescInfo,mdNames);
            ch.getConnection().commit();
        } catch(Throwable throwable) {
            ch.getConnection().rollback();
            // Tries to drop every table in parr, including any never created because createMdTable
            // failed partway; those failures are logged by removeMdTables.
            if(parr!=null && mdTableHandler!=null) {
                removeMdTables(parr,mdTableHandler);
            }
            if(throwable instanceof Exception) {
                throw (Exception)throwable;
            } else {
                throw new Exception(throwable);
            }
        } finally {
            ch.close();
        }
    }

    /**
     * Fills the named descriptor tables for every structure row, using the caller's connection
     * handler, which it does not close. Each handler the builder requests is a new
     * MdCreationHandler, and all of them share the one rowCounter.
     */
    public static void generateStoreMdData(final ConnectionHandler ch,final IndexingInfo molDescInfo,final String[] mdNames) throws Exception {
        AtomicInteger rowCounter=new AtomicInteger();
        ConcurrentIndexBuilder cib=new ConcurrentIndexBuilder(molDescInfo.getSessionInfo().getUserName(),molDescInfo.getThreadCount()) {
            @Override
            protected StructHandler createStructIndexer() throws Exception {
                return new MdCreationHandler(molDescInfo,mdNames,rowCounter);
            }
        };
        cib.build(ch,createStructureGetterSql(ch,molDescInfo),null);
        // After the build, the table validity timestamp for the index table is reset through the
        // database properties and committed.
        DatabaseProperties dbProp=new DatabaseProperties(ch,true);
        TableInfo.resetTableValidityTimestamp(dbProp,molDescInfo.getIndexTableQName());
        ch.getConnection().commit();
    }

    /**
     * getData() has the form mdName:definitionLocator and is split at the first colon; "cfp:loc"
     * gives mdName "cfp" and locator "loc". Without a colon, indexOf returns -1 and substring
     * throws, which the catch rolls back and rethrows.
     */
    public static void addMdConf(MdManagementInfo mdInfo) throws Exception {
        String idxTableName=mdInfo.getIndexTableQName();
        MdParams[] parr=null;

        MDTableHandler mdTableHandler=null;
        ConnectionHandler ch=RmiTunnelImpl.getConnectionHandler(mdInfo);
        try {
            Connection conn=ch.getConnection();
            conn.setAutoCommit(false);
            mdTableHandler=new MDTableHandler(ch,idxTableName,!mdInfo.isJchemTable());
            int colPos=mdInfo.getData().indexOf(':');
            String mdName=mdInfo.getData().substring(0,colPos);
            String definitionLocator=mdInfo.getData().substring(colPos+1);
            parr=MdParams.extractInstanceArray(ch.getConnection(),definitionLocator,false);
            // Each extracted configuration is stored under mdName with its own name and settings,
            // and all of them are committed together.
            for(int i=0;i<parr.length;i++) {
                mdTableHandler.setMDConfig(mdName,parr[i].getName(),parr[i].getSettings());
            }
            conn.commit();
        } catch(Throwable throwable) {
            ch.getConnection().rollback();
            if(throwable instanceof Exception) {
                throw (Exception)throwable;
            } else {
                throw new Exception(throwable);
            }
        } finally {
            ch.close();
        }
    }

    /**
     * Uses the same mdName:configName split as addMdConf, here to remove one named configuration
     * from one descriptor.
     */
    public static void delMdConf(MdManagementInfo mdInfo) throws Exception {
        String idxTableName=mdInfo.getIndexTableQName();
        MDTableHandler mdTableHandler=null;
        ConnectionHandler ch=RmiTunnelImpl.getConnectionHandler(mdInfo);
        try {
            Connection conn=ch.getConnection();
            conn.setAutoCommit(false);
            mdTableHandler=new MDTableHandler(ch,idxTableName,!mdInfo.isJchemTable());
            int colPos=mdInfo.getData().indexOf(':');
            String mdName=mdInfo.getData().substring(0,colPos);
            String configName=mdInfo.getData().substring(colPos+1);
            mdTableHandler.deleteMDConfig(mdName,configName);
            conn.commit();
        } catch(Throwable throwable) {
            ch.getConnection().rollback();
            if(throwable instanceof Exception) {
                throw (Exception)throwable;
            } else {
                throw new Exception(throwable);
            }
        } finally {
            ch.close();
        }
    }

    /**
     * Best-effort cleanup that never throws: each failed drop is logged at SEVERE with its message
     * only, and the loop moves on to the next name.
     */
    private static void removeMdTables(MdParams[] parr,MDTableHandler mdTableHandler) {
        if(logger.isLoggable(Level.FINE)) {
            logger.fine("Trying to remove MDTables after error in generating descriptors...");
        }
        for(MdParams mdParam : parr) {
            String mdName=mdParam.getName();
            try {
                mdTableHandler.deleteMDTable(mdName);
            } catch(Throwable e) {
                if(logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE,"Error while trying to remove table for "+mdName+": "+e.getMessage());
                }
            }
        }
    }

    /**
     * Builds the query that yields (id, structure) pairs for generateStoreMdData. A JChem table
     * holds both columns itself. Otherwise the index table's cd_id is joined to the base table's
     * structure column by matching the index rid to the base ROWID. For base table S.T, index
     * S.T_IDX and column MOL it yields "SELECT S.T_IDX.cd_id, S.T.MOL FROM S.T, S.T_IDX where
     * S.T_IDX.rid = S.T.ROWID".
     */
    private static String createStructureGetterSql(ConnectionHandler ch,IndexingInfo molDescInfo) throws Exception {
        if(molDescInfo.isJchemTable()) {
            return "SELECT cdId, "+molDescInfo.getIndexedColumn()+" FROM "+molDescInfo.getIndexTableQName();
        } else {
            String baseTblQName=molDescInfo.getBaseSchemaName()+"."+molDescInfo.getBaseTableName();
            String idxColName=molDescInfo.getIndexedColumn();
            String idxTblQName=molDescInfo.getIndexTableQName();
            return "SELECT "+idxTblQName+".cd_id, "+baseTblQName+"."+idxColName+" FROM "+baseTblQName+", "+idxTblQName+" where "+idxTblQName+".rid = "+baseTblQName+".ROWID";
        }
    }
}
