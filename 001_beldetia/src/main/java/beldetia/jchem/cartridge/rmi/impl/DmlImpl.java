/*
 * Builds the column values an insert needs for structures sent over RMI: fingerprints, formula,
 * mass, hash code, SMILES, stored structure, descriptor data, and user-defined and chemical-term
 * column values. Each request takes an UhHolder from a pool keyed by table, which pairs an
 * UpdateHandler with that table's molecular descriptors. createResponseData sets the chiral flag,
 * builds row data, clears the flag, generates descriptor data and copies everything into an
 * InsertRespData. The multi-record variant reads molecules one by one from the input, uses one
 * holder for all of them and recycles it at the end.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.extfp.ExtFpRowDataGenerator;
import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.InsertFpReqData;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.util.OptUtil;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;
import beldetia.util.cache.CachedPools;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DmlImpl implements Dml {
	
	private static Logger logger = Logger.getLogger(DmlImpl.class.getName());
    
    /**
     * Static pool shared by all instances; holders are looked up by UhHolderKey.
     */
    private static UhHolderPooledCache uhCache = new UhHolderPooledCache(); 

	@Override
	public InsertRespData createInsertData(InsertFpReqData fpRequestData) throws RemoteException {
		try {
			ExtFpRowDataGenerator rdg = new ExtFpRowDataGenerator();
			InsertRespData respData = new InsertRespData();
			respData.fps = rdg.getRowData(fpRequestData.fpAsBitString).fingerprint;
			return respData;
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
		}
		return null;		
	}

    @Override
    public InsertRespData createInsertData(InsertReqData requestData) throws RemoteException {
    	if (logger.isLoggable(Level.FINE)) {
    		logger.fine("Processing " + requestData);
    	}
        try {
        	UhHolder uhHolder = getUhHolder(requestData.tableName, requestData.propTableName, requestData.tableTimeStamp, requestData.userInfo, 
        			requestData.isJChemTable, requestData.mdMetaData);
        	// Passing null for the molecule means fillResponseData parses the structure itself,
        	// and only when user-defined columns are requested.
        	InsertRespData respData = createResponseData(requestData, null, uhHolder);
        	recycleUhHolder(uhHolder);
        	return respData;            
        } catch (Throwable tbl) {            
            RmiExceptionHandler.handleError(logger, tbl);
        }
        return null;
    }

    /**
     * Shared by the single and multi paths. A null or empty structure becomes a null byte array,
     * which the handler accepts because pooled handlers are created with empty structures allowed.
     */
    private InsertRespData createResponseData(InsertReqData requestData, Molecule origMol, UhHolder uhHolder) throws UpdateHandlerException, MolFormatException, 
    											UnsupportedEncodingException, MDGeneratorException {
    	setFlags(requestData, uhHolder);
    	byte[] struct = null;
    	if (requestData.structure != null && requestData.structure.length()>0) {
    	    struct = requestData.structure.getBytes("US-ASCII");
    	}
    	UpdateHandler.RowData rd;
    	try {
    		rd = uhHolder.uh.createRowData(struct);
    	} finally {
    		clearFlags(uhHolder);
    	}
    	byte[][] mdData = generateMdData(uhHolder.descriptors, struct);
    	return fillResponseData(requestData ,origMol, rd, mdData);
    }
    
    @Override
    public boolean isInsertable(String structure, int tableType) throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("structure=" + structure + ", tableType=" + tableType);    
        } 
        Molecule m = MolImporter.importMol(structure);
        return UpdateHandler.isInsertable(m, tableType, false);
    }
    
    /**
     * Any "C" in the flags, in either case, turns on the chiral flag; for example "xc" upper-cases
     * to "XC" and sets it, while null or "" leaves the handler unchanged.
     */
    private void setFlags(InsertReqData insertReqData, UhHolder uhHolder) {
    	String flags = insertReqData.flags;
    	if (logger.isLoggable(Level.FINER)) {
    		logger.finer("flags=" + flags);
    	}
        if (flags != null) {            
        	//not case sensitive
        	if (flags.toUpperCase().indexOf("C") != -1) {
        		uhHolder.uh.setSetChiralFlag(true);
        	}                	
        }
    }
    
    private void clearFlags(UhHolder uhHolder) {
    	uhHolder.uh.setSetChiralFlag(false);
    }
    
    /**
     * Produces one byte array per descriptor, in descriptor order, or null when the table has no
     * descriptors. Without a structure each descriptor is computed from an empty Molecule,
     * otherwise from the structure text. The descriptor objects belong to the pooled holder, so
     * each generate call replaces the previous result before toData reads it.
     */
    private byte[][] generateMdData(MolecularDescriptor[] descriptors, byte[] struct) throws MDGeneratorException {
    	if (descriptors == null) {
    		return (byte[][])null;
    	}
    	if (logger.isLoggable(Level.FINEST)) {
    		logger.finest("descriptors=" + Arrays.asList(descriptors) + ", struct=" + struct);
    	}
    	byte[][] data = new byte[descriptors.length][];
    	for (int i=0; i<descriptors.length; i++) {
    		MolecularDescriptor desc = descriptors[i];
    		if (struct == null) {
    			desc.generate(new Molecule());
    		} else {
    			desc.generate(new String(struct));
    		}
    		data[i] = desc.toData();
    		if (logger.isLoggable(Level.FINEST)) {
    			logger.finest("data[" + i + "]=" + data[i]);    			
    		}
    	}
    	return data;
    }
    /**
     * Copies the handler's row data into the response; the generic tautomer is converted to an
     * "mrv" string only when present.
     */
    private InsertRespData fillResponseData(InsertReqData requestData, Molecule origMol, UpdateHandler.RowData rd, byte[][] mdData) throws UpdateHandlerException, MolFormatException, UnsupportedEncodingException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("requestData=" + requestData);
        }
        InsertRespData respData = new InsertRespData();
        respData.flags = rd.flags;
        respData.formula = rd.formula;
        respData.fps = rd.fingerprint;
        respData.hashCode =  rd.hashCode;
        respData.markushData = rd.getMarkushData();
        respData.mass =  rd.molWeight;
        respData.mdFps = calcMdFps();
        respData.smilesOrSmarts =  rd.smiles;
        respData.structure =  new String(rd.molString, "US-ASCII");
        if (rd.genericTautomer != null) {
        	respData.genericTautomer = rd.genericTautomer.toFormat("mrv");
        }  
        // The molecule is needed for its properties. In the single path it is parsed here from the
        // request text; in the multi path it is the molecule already read from the input.
        if (requestData.userDefinedColMap != null) {
        	if (origMol == null) {
        		origMol = new MolHandler(requestData.structure, false).getMolecule();
        	}
        	respData.xColNamesAndValues = getXColNamesAndValues(requestData.userDefinedColMap, origMol);
        }
        // One {column name, value} pair per chemical-term column, in the map's iteration order; a
        // null value stays null instead of becoming the text "null" that String.valueOf would
        // give.
        if (rd.chemTermColValues != null) {
            respData.ctColNamesAndValues = new String[rd.chemTermColValues.size()][];
            Iterator colNames = rd.chemTermColValues.keySet().iterator();
            int ix = 0;
            while (colNames.hasNext()) {
                String colName = (String)colNames.next();
                String value = null;                
                Object o = rd.chemTermColValues.get(colName);
                if (o != null) {
                    value=String.valueOf(o);
                }
                respData.ctColNamesAndValues[ix] = new String[]{colName, value};                
                ix++;
            }
        }
        // Descriptor data from generateMdData ends up in mdFps; it is null when the table has no
        // descriptors.
        respData.mdFps = mdData;
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("respData=" + respData);    
        }
        return respData;
    }
    
    private byte[][] calcMdFps() {
        return (byte[][])null;
    }


    @Override
    public InsertRespData[] createMultiInsertData(InsertReqData requestData) throws RemoteException {
        try {            
            return createMultiInsertDataUc(requestData);            
        } catch (Throwable tbl) {            
            RmiExceptionHandler.handleError(logger, tbl);
        }
        return null;
    }
    
    /**
     * Reads every record from the input in order and returns one response per record; input
     * without molecules gives an empty array. Grabbing lets the importer return each record's
     * source text, which replaces requestData.structure, so after the call that field holds the
     * last record's text. The one holder is recycled in finally, and a failing record ends the
     * call with no partial results.
     */
    private InsertRespData[] createMultiInsertDataUc(InsertReqData requestData) throws Exception {
    	ArrayList<InsertRespData> l = new ArrayList<InsertRespData>();
        String origStructure = requestData.structure;
        UhHolder uhHolder = getUhHolder(requestData.tableName, requestData.propTableName, requestData.tableTimeStamp, requestData.userInfo, 
        		requestData.isJChemTable, requestData.mdMetaData);        
        try {
        	ByteArrayInputStream instream = new ByteArrayInputStream(origStructure.getBytes("US-ASCII"));
        	MolImporter importer = new MolImporter(instream);
        	importer.setGrabbingEnabled(true);
        	Molecule mol = importer.read();
        	while (mol != null) {        		
        		String struct = importer.getGrabbedMoleculeString();        		
            	requestData.structure = struct;
            	InsertRespData respData = createResponseData(requestData, mol, uhHolder);            
            	l.add(respData);
            	mol = importer.read();
        	}        	
        } finally {
            recycleUhHolder(uhHolder);
        }
    	InsertRespData[] result = new InsertRespData[l.size()];
    	l.toArray(result);
    	return result;
    }
    
    private UhHolder getUhHolder(String tableName, String propTableName, String tableTimeStamp, SessionInfo userInfo, 
    		boolean isJChemTable, MdMetaData[] mdMetaData) throws Exception {
    	// The key carries session, property table, table kind and descriptor metadata, but only
    	// tableName takes part in hashCode and equals, so the pool treats every request for one
    	// table as the same key.
    	UhHolderKey key = new UhHolderKey(tableName, tableTimeStamp, userInfo, propTableName, isJChemTable, mdMetaData);
        UhHolder uholder = (UhHolder)uhCache.getCreatePoolItem(key);
        // pooled holders of an older table timestamp are skipped until a matching one is returned
        while (!uholder.uhHolderKey.tableTimeStamp.equals(tableTimeStamp)) {
        	uholder = (UhHolder)uhCache.getCreatePoolItem(key);
        }
    	return uholder;
    }
    
    /**
     * Returns the holder under the key it was created with, not the key of the current request.
     */
    private void recycleUhHolder(UhHolder uhHolder) {
        uhCache.recyclePoolItem(uhHolder.uhHolderKey, uhHolder);
    }	
    
    /**
     * Bundles a table's UpdateHandler, the descriptor instances for that table and the key it was
     * built from; getUhHolder takes it from the pool and recycleUhHolder hands it back.
     */
    private static class UhHolder { 
    	private UhHolderKey uhHolderKey;
    	private UpdateHandler uh;
    	private MolecularDescriptor[] descriptors;
    	
    	public UhHolder(UhHolderKey uhHolderKey, UpdateHandler uh, MolecularDescriptor[] descriptors) {
    		this.uhHolderKey = uhHolderKey;
    		this.uh = uh;
    		this.descriptors = descriptors;
    	}
    }
    
    private static class UhHolderKey {
    	private String tableName;
    	private String tableTimeStamp;
    	private SessionInfo userInfo;
    	private String propTableName;
    	private boolean isJChemTable;
    	private MdMetaData[] mdMetaData;
        
        public UhHolderKey(String tableName, String tableTimeStamp, SessionInfo userInfo, String propTableName, 
        		boolean isJChemTable, MdMetaData[] mdMetaData) {
        	this.tableName = tableName;
        	this.tableTimeStamp = tableTimeStamp;
        	this.userInfo = userInfo;
        	this.propTableName = propTableName;
        	this.isJChemTable = isJChemTable;
        	this.mdMetaData = mdMetaData;
        }
        
        /**
         * Uses only the table name, matching equals; a null table name would throw here.
         */
        @Override
        public int hashCode() {
        	return tableName.hashCode();
        }
        
        @Override
        public boolean equals(Object obj) {
        	if (!(obj instanceof UhHolderKey)) {
        		return false;
        	}
        	UhHolderKey other = (UhHolderKey)obj;
        	return other.tableName.equals(tableName);
        }
    }
    
    /**
     * Turns the mapping string into pairs of field name and column name, looks up each field among
     * the molecule's properties and returns {column name, property value} rows in mapping order.
     * When the mapping string yields no map, null is returned.
     */
    public static String[][] getXColNamesAndValues(String userDefColMapString, Molecule mol) {
        String[][] userDefColMap = OptUtil.createField2ColNameMap(userDefColMapString); 
        if (userDefColMap == null) {
            return (String[][])null;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(userDefColMap.length + " element(s) in userDefColMap");    
        }        
        
        String[][] xColNamesAndValues = (String[][])null;        
        ArrayList l = new ArrayList();
        for (int i=0; i<userDefColMap.length; i++) {
            String[] m = userDefColMap[i];
            String fieldName = m[0];
            String colName = m[1];
            String propValue = MPropHandler.convertToString(mol.properties(), fieldName);            
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("fieldName=" + fieldName + 
                        ", colName=" + colName + ", propValue=" + propValue);
            }
            l.add(new String[]{colName, propValue});
        }
        
        xColNamesAndValues = new String[l.size()][];
        for (int i=0; i<xColNamesAndValues.length; i++) {
            xColNamesAndValues[i] = (String[])l.get(i);
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(xColNamesAndValues.length + " element(s) in xColNamesAndValues");    
        }
        
        return xColNamesAndValues;
    }
    
    private static class UhHolderPooledCache extends CachedPools {
        
        /**
         * Called by the pool when it has no free holder for a key. JChem tables get an
         * UpdateHandler built with a null last argument, other tables one built with three empty
         * strings. The connection handler is closed whatever happens. If closing fails after a
         * successful build, that error is thrown and the built holder is dropped. If the build
         * failed, its error is thrown and a close error is only logged.
         */
        @Override
        protected Object createPoolItem(Object key) throws Exception {
            UpdateHandler updateHandler = null;
            Exception error = null;
            UhHolderKey uhHolderKey = (UhHolderKey)key;
            ConnectionHandler conh = 
                JCartConnectionManager.getInstance().createConnectionHandler(uhHolderKey.userInfo, uhHolderKey.propTableName, true);   
            try {
            	if (uhHolderKey.isJChemTable) {
            		updateHandler = new UpdateHandler(conh, UpdateHandler.INSERT_WITH_ID, uhHolderKey.tableName, null);
            	} else {
            		updateHandler = 
            			new UpdateHandler(conh, UpdateHandler.INSERT_WITH_ID, uhHolderKey.tableName, "", "", "");
            	}
                updateHandler.setEmptyStructuresAllowed(true);                
                return new UhHolder(uhHolderKey, updateHandler, createMdDescriptors(uhHolderKey.mdMetaData));
            } catch (Exception e) {
                error = e;
            } finally {
                try {
                    conh.close();
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "error", e);
                    }
                    if (error == null) {
                        error = e;
                    }
                } finally {
                  if (error != null) {
                      throw error;
                  }
                }
            }
            return null;
        }
        
        /**
         * One descriptor per metadata entry, in the same order, created from its type name and
         * configured from its settings string; null metadata gives null, which generateMdData
         * passes on as null.
         */
        private MolecularDescriptor[] createMdDescriptors(MdMetaData[] mdMetaData) {
        	if (mdMetaData == null) {
        		return null;
        	}
        	MolecularDescriptor[] descriptors = new MolecularDescriptor[mdMetaData.length];
        	for (int x=0; x<mdMetaData.length; x++) {
        		String type = mdMetaData[x].type;
        		String settings = mdMetaData[x].settings;
        		MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
        		descriptor.setParameters(settings);
        		descriptors[x] = descriptor;
        	}
        	return descriptors;
        }
    }    
}
