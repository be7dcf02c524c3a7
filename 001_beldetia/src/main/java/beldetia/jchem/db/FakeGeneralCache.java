/*
 * Gives search code cache-style access to a JChem table without holding any records in memory:
 * every access runs SQL against the table through the connection taken in the constructor or in
 * loadCache. A cache index is the position of a cd_id in the ascending list that getAllIDs reads
 * again on each call, so getID, findID and the conversion methods all depend on that ORDER BY.
 * loadRecord and the screening loops load one row at a time into the data_ fields through
 * processResultSet, and getSQLSelectionString fixes the column order those reads expect. The
 * putScreened methods compare fingerprints or Markush descriptors for each candidate and pass the
 * hits to a ScreenedQueueHandler.
 */
package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.descriptors.MarkushDescriptor;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.DefaultMarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.sss.screen.handler.ScreenHandler;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.BinaryDataUtil;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a cache that simulates a flat file cache for any TYPE of JChem table.
 * Each record is read from the database on demand:
 *   1. the structure, 
 *   2. the fingerprint used to speed up searches,
 *   3. the flags that hold extra information, 
 *   4. and optionally Markush descriptors.
 */
final class FakeGeneralCache extends JChemCache{

	static final Logger logger = Logger.getLogger(FakeGeneralCache.class.getName());
	
	/**
	 *	container for the current record 
	*/
	private int data_cd_id;
	/**
	 * Sized to fpColumnCount once in the constructor. Each processResultSet call overwrites it, so
	 * its values always belong to the most recently loaded row.
	 */
	private final int[] data_intFP;
	private String data_structure; 
	private String data_flags;
	private boolean data_noRingsInFP;
	private byte[] data_markushData;
	private byte[][] data_markushDescriptorData;
	
	/**
	 * fpColumnCount is the number of cd_fpN columns selected and read. cfpColumnCount, the size of
	 * the chemical part, is set only when columnsToCache is 0; otherwise it keeps its default of
	 * 0.
	 */
	int fpColumnCount, cfpColumnCount;
	/**
	 * Every query in this class uses this connection; loadCache replaces it.
	 */
	Connection con = null;

	/**
	 * Replaced by an empty array if probing the descriptor tables fails. Markush screening sizes
	 * its loops from this array, and getSQLSelectionString and processResultSet size theirs from
	 * markushDescriptorTables.
	 */
	String[] markushDescriptorNames = MarkushTableInfo.getMarkushDescriptorNames();
	String[] markushDescriptorTables;
	
	
  /*
   * Constructor for FakeGeneralCache object
   *
   * @param conh            connection handler to the database
   * @param tableName       name of the table which is to be cached
   * @param cacheHashKey    key of this cache in the connection-tablename-cache HashMap, used in HashMap.get(String key)
   * @param columnsToCache  the number of fp columns to be cached. 0 means that get it from db
   * @param initialCapacity initiial capacity
   * @param cachePool  the cache pool to registrate
   * @param timeStamp 
   * @throws SQLException
   * @throws DatabaseSearchException
   */
	public FakeGeneralCache(ConnectionHandler conh, String tableName, String cacheHashKey,
                int columnsToCache, int initialCapacity,
                boolean indexTable,
    			CachePool cachePool, String timeStamp,
    			JChemObserverImpl jcoImpl
                ) throws SQLException, DatabaseSearchException{

	    // The log table name is derived from the table name, and a new cache id is taken for every
	    // instance.
	    super(conh, tableName, cacheHashKey,
	            TableInfo.getLogTableName(tableName),
	            CacheRegistrationUtil.getCacheID(),
	            initialCapacity, cachePool, timeStamp,indexTable,jcoImpl);

	    this.con = conh.getConnection();
	    this.dbProp = new DatabaseProperties(conh, indexTable);
		
		fpColumnCount = columnsToCache;
		if(fpColumnCount==0){
			int numberOfBits = 0;
			numberOfBits = FingerprintHandler.getNumberOfBits(conh,tableName,indexTable);
			// Integer.MIN_VALUE is how FingerprintHandler reports that the table has no
			// fingerprint information, so the cache cannot be built.
			if(numberOfBits == Integer.MIN_VALUE) 
				throw new DatabaseSearchException(
						"No fingerprint information for "+tableName+"\n"+
						" Run \"jcman -t\" or check the JChemProperties table for structure tables");
			cfpColumnCount = BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
			// The column total is the chemical fingerprint ints plus the structural-key columns.
			// The reaction screening splits the row's fingerprint at cfpColumnCount.
			fpColumnCount = cfpColumnCount + 
			FingerprintHandler.getNumberOfStructuralFPColumns(conh,tableName,indexTable);
		}
		
		data_intFP = new int[fpColumnCount];
		
		int tableType = dbProp.getTableType(tableName);
		
		// Table type 4 maps to QUERY, 1 to REACTION and 3 to MARKUSH. Any other value gives
		// STRUCTURE.
		switch(tableType){
			case 4:
    			cacheType = CacheType.QUERY;
    			break;
  			case 1:
  				cacheType = CacheType.REACTION;
  				break;
            case 3:
                cacheType = CacheType.MARKUSH;
                break;
  			default:
  			    cacheType = CacheType.STRUCTURE;
       }
		
		if(cacheType.isMarkush()){
	        int descLength = markushDescriptorNames.length;
	        markushDescriptorTables = new String[descLength];
	        
	        for(int descIndex = 0; descIndex < descLength; ++descIndex){
	            markushDescriptorTables[descIndex] =
	                MDTableHandler.getMDTableName(tableName, markushDescriptorNames[descIndex]);
	            
	            Statement stmt = null;
	            try{
	                stmt = con.createStatement();
	                // A WHERE clause that is never true returns no rows, so this only checks that
	                // the descriptor table exists and can be read.
	                stmt.execute("SELECT * FROM " + markushDescriptorTables[descIndex] + " WHERE 1 = 0");
	            }catch(Exception e){
	                if(logger.isLoggable(Level.FINE)){
	                    logger.log(Level.FINE, e.getMessage());
	                }
	                // One failed probe drops every descriptor, not just this one, and setting
	                // descLength to 0 ends the loop. No md_data columns are then joined, and
	                // Markush screening compares nothing, so every loaded row passes.
	                markushDescriptorTables = new String[0];
	                markushDescriptorNames = new String[0];
	                descLength = 0;
	            } finally{
	                if(stmt != null){
	                    stmt.close();
	                }
	            }
	        }
	    } else{
	        // Non-Markush tables select no descriptor columns, so processResultSet allocates a
	        // zero-length descriptor array.
	        markushDescriptorTables = new String[0];
	    }


	    if(logger.isLoggable(Level.FINER)){
	        logger.log(Level.FINER,
	                "\nFake general tructure cache created."+
	                "\n** Cache ID: " + cacheID +
	                "\n** Table name: " + tableName +
	                "\n** Logtable name: " + logTableName +
	                "\n** Cache hash key: " + cacheHashKey +
	                "\n** FP columns: " + fpColumnCount);
	    }
	    
	}

	
	private PreparedStatement createPreparedStatement() throws SQLException{
		// The single parameter is bound to a cd_id. Each screening pass prepares one statement and
		// reuses it for every candidate.
		String sql = getSQLSelectionString() +  " WHERE "+"a" + "." +
		"cd_id" + "=?" ;
		if(logger.isLoggable(Level.FINER)){
            logger.log(Level.FINER,"\nSQL for cache "+tableName+" loading in createResultSet(): \n  "+sql);
        }
		PreparedStatement pstmt = con.prepareStatement(sql);
		return pstmt;		
	}
	
	  /**
	   * gets the sql statement SELECT [id-column] FROM [tableName] ORDER BY [id-column]
	   */
	  private String getAllIDSQLString() {
	    // The ORDER BY makes list position equal to cache index, and findID's binary search relies
	    // on that ascending order.
	    StringBuffer sb = new StringBuffer("SELECT ");
	    sb.append("a.");
	    sb.append("cd_id");
	    sb.append(" FROM ");
	    sb.append(tableName);
	    sb.append(" a");
	    sb.append(" ORDER BY ");
	    sb.append("a.");
	    sb.append("cd_id");
	    return sb.toString();
	  }
	  
	  /**
	   * gets the sql statement SELECT count(*) FROM [tableName]
	   */
	  private String getRowcountSQLString() {
	    // getAllIndices uses this count as the range of valid indices, so it has to agree with the
	    // number of ids getAllIDs returns.
	    StringBuffer sb = new StringBuffer("SELECT COUNT(*) FROM ");
	    sb.append(tableName);
	    return sb.toString();
	  }
	  
	/**
	 * The id is written into the SQL as a literal; loadRecord runs this as a plain Statement.
	 */
	protected String getSQLSelectionString(int id) {
		StringBuffer whereClause = new StringBuffer(" WHERE ");
		whereClause.append("a");
		whereClause.append(".");
		whereClause.append("cd_id");
		whereClause.append(" = ");
		whereClause.append(id);
		return getSQLSelectionString() + whereClause.toString();
	}
	
	
	
	@Override
	protected String getSQLSelectionString() {
		// With two fingerprint columns and two descriptor tables on a Markush table, this builds:
		// SELECT a.cd_id, a.cd_fp1, a.cd_fp2, a.cd_smiles, a.cd_flags, a.cd_markush, a0.md_data,
		// a1.md_data FROM ((T a LEFT OUTER JOIN M0 a0 ON a.cd_id = a0.cd_id) LEFT OUTER JOIN M1 a1
		// ON a.cd_id = a1.cd_id).
		StringBuffer sb = new StringBuffer("SELECT ");
	    sb.append("a.");
	    sb.append("cd_id");
	    sb.append(",");
		for (int i = 0; i < fpColumnCount; i++){
			sb.append(" a.");
			sb.append("cd_fp");
			sb.append(i + 1);
			sb.append(",");
		}
		
		
		sb.append(" a."); 
		sb.append(getStructureFieldName());
		sb.append(",");
		sb.append(" a.");
		sb.append("cd_flags");
		
		int descLength = markushDescriptorTables.length;

		// Fingerprint columns are selected even for Markush tables, and processResultSet reads
		// them before the Markush columns.
		if(cacheType.isMarkush()){
			sb.append(",");
		
			sb.append(" a.");
        	sb.append("cd_markush");

        	for(int i = 0; i < descLength; ++i){
        		sb.append(", a" + i + "." + "md_data");
        	}
        }
		sb.append(" FROM "); 
        if(cacheType.isMarkush()){
        	// One opening parenthesis is written per join, and each join below closes one, so the
        	// nesting stays balanced for any descriptor count, including zero.
        	for(int i = 0; i < descLength; ++i){
        		sb.append("(");
        	}
        }
	    sb.append(tableName);
	    sb.append(" a");
	    
	    if(cacheType.isMarkush()){
        	for(int i = 0; i < descLength; ++i){
        		// An outer join keeps structure rows that have no descriptor row. Their md_data
        		// reads as null, and Markush screening skips those descriptors instead of
        		// rejecting the row.
        		sb.append(" LEFT OUTER JOIN ");
        		sb.append(markushDescriptorTables[i]);
        		sb.append(" a" + i);
        		sb.append(" ON a.cd_id = a" + i);
        		sb.append(".cd_id");
        		sb.append(")");	
        	}
        }
		return sb.toString();
	}

	 /**
	   * Resets the fail HashMap to an empty HashMap.
	   *
	   */
	  @Override
	  protected void resetCache() {
	    // The cache holds no records, so the only state to clear is the failure map.
	    fails.clear();
	  }
	
	/**
	   * This method does nothing; virtual table cannot be enlarged
	   **/
	  @Override
	  protected void ensureCapacity(int newCapacity) {
	    //Do nothing
	  }
	  
	  @Override
	  public synchronized int loadCache(ConnectionHandler conh, boolean registerCache) throws SQLException {
		  // Nothing is loaded: the call only switches to the new connection and rereads the
		  // database properties. The return value is a constant 1.
		  con = conh.getConnection();
		  dbProp = new DatabaseProperties(conh, indexTable);
		  return 1;
	  }
	
	  /**
	  *Returns the number of fingerprint columns used by the cache
	  */
	  @Override
	  public int getFPColumnCount(){
	    // Markush tables report 0 columns here even though processResultSet still reads
	    // fpColumnCount fingerprint columns for them.
	    if(cacheType.isMarkush()){
	        return 0;
	    } else{
	        return fpColumnCount;
	    }
	  }

	@Override
	 public final int getID(int index){
		 // Each call reruns the full id query. An index outside 0 to count-1 throws
		 // ArrayIndexOutOfBoundsException.
		 return getAllIdsAsIntArray()[index];
	}
	
	@Override
	public final void putScreenedToQueue(int[] fp, int[] fp_noRing, Molecule query,
	        JChemSearchOptions searchOptions, boolean forFullSearch, 
	        IntVector candidatesVector, boolean candidatesContainIndices,
	        IntVector hitsForZeroMatchCount, ScreenedQueueHandler sqh) throws DatabaseSearchException{
		
	    IntVector indices;
	    IntVector ids;
	    // Both branches leave two aligned vectors of equal length, and the caller's vector is not
	    // changed by the conversion. For example, with table ids [3, 5, 7] and candidate ids [7,
	    // 99, 3], the indices become [2, 0] (99 is dropped), and converting back gives ids [7, 3].
	    if(candidatesContainIndices){
	        indices = candidatesVector;
	        ids = convertIndicesToID(indices.cloneIntVector());
	    } else{
               ids = candidatesVector;
	    	indices = convertIDsToIndices(ids.cloneIntVector());
	    	ids = convertIndicesToID(indices.cloneIntVector());
	    }
	    // Plain structure, query and reaction tables are screened by fingerprint. For Markush
	    // tables with screening off, every candidate is queued as a hit.
	    if(!cacheType.isMarkush()){
	        // search type 6: superstructure search
	        putScreenedToQueueStructure(fp, fp_noRing, indices, ids, searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE,
	            forFullSearch, hitsForZeroMatchCount, sqh);
	    } else if(!searchOptions.isMarkushScreeningEnabled()){
	        if(logger.isLoggable(Level.FINE)){
	            logger.fine("Markush screening disabled");
	        }
	        sqh.put(ids, indices, false);
	    } else {
	    	putMarkushScreenedToQueue(query, searchOptions,
	                indices, ids, hitsForZeroMatchCount, sqh);
	    }
		
	}
	
	/**Not supported by this cache.
	 */
	 @Override
	 protected final void putScreenedToQueue0(int[] fp, int[] fp_noRing, Molecule query,
	                                 JChemSearchOptions searchOptions,
	 				boolean isIndices, IntVector candidates,
	                                 boolean forFullSearch,
	                                 ScreenedQueueHandler sqh,
	                                 IntVector hitsForZeroMatchCount)
	                throws DatabaseSearchException{
		 // Always throws. Screening for this cache enters only through putScreenedToQueue.
		 throw new UnsupportedOperationException();
	}
	 
	 private final void putScreenedToQueueStructure(int[] fp,int[] fp_noRing, 
			 IntVector indices,IntVector ids, 
			 boolean forSuperstructure, boolean forFullSearch, IntVector hitsForZeroMatchCount,
			   ScreenedQueueHandler sqh) throws DatabaseSearchException{
		
			
		// Reactions need their fingerprint rehashed before comparison, so they take a separate
		// loop.
		if(cacheType.isReaction()){
            putScreenedReactionToQueue(fp, fp_noRing, indices, ids,
                    forSuperstructure, forFullSearch, hitsForZeroMatchCount, sqh);  
            return;

	    }
	    
		// A null hitsForZeroMatchCount means the caller does not want the rejected ids.
		boolean notScreenedIsNeeded = hitsForZeroMatchCount != null;
		try{
		PreparedStatement pstmt = createPreparedStatement();
		
		int id = -1;
		int index = -1;
		try{
	    int size = indices.size();

	    for(int i = 0; i < size; ++i){
	        index = indices.get(i);
	        id = ids.get(i);
	        
	        // Pairs marked -1 are skipped without being queued or recorded.
	        if(id != -1 && index != -1){
	            pstmt.setInt(1, id);
	            ResultSet rs = pstmt.executeQuery();
	            try{
	                // If the id no longer has a row, the candidate is neither queued nor added to
	                // hitsForZeroMatchCount.
	                if(rs.next()){
	                    processResultSet(rs);
	                    boolean match = true;
	                    int dataPos = 0;
	                    int[] dataFP = data_intFP;
	                    
	                    for(int col=0;col < fpColumnCount && match;col++){
	                		// Rows whose flags say the stored fingerprint has no ring information
	                		// are compared with the ring-free query fingerprint.
	                		int query = data_noRingsInFP ? fp_noRing[col] : fp[col];
	                    	
	                		// A full search needs equal columns. A superstructure search needs
	                		// every target bit in the query, and a substructure search needs every
	                		// query bit in the target. With query 0110 and target 1110, the
	                		// substructure test gives 0110 == query, a match, while the
	                		// superstructure test gives 0110 != 1110, a rejection.
	                		if(forFullSearch && ! data_noRingsInFP){
	                			match = query == dataFP[dataPos];
	                		}else if(forSuperstructure){
	                			match = (dataFP[dataPos] & query) == dataFP[dataPos];
	                		}else{
	                			match = (dataFP[dataPos] & query) == query;
	                		}
	                		++dataPos;
	                	}
	                    
	                    if(!match){
	                        if(notScreenedIsNeeded){
	                            hitsForZeroMatchCount.addElement(id);
	                        }
	                    } 
	                    
	                    if(match){
	                        sqh.put(id, index, false);
	                    }
	                }
	            }finally{
	                rs.close();
	            }
	        }
	    }
		}finally{
		pstmt.close();
		}
		}catch(SQLException e){
		e.printStackTrace();
		// The SQLException is wrapped, and the flush below is then skipped.
		throw new DatabaseSearchException(e);
		}
		// Reached only after every candidate is processed, so buffered hits are flushed once per
		// pass.
		sqh.flush();
	}
	 
	 private final void putScreenedReactionToQueue(int[] fp,int[] fp_noRing, 
			 IntVector indices, IntVector ids, 
			 boolean forSuperstructure,
			 boolean forFullSearch,
			 IntVector hitsForZeroMatchCount,
			   ScreenedQueueHandler sqh) throws DatabaseSearchException{
		
			
	    //reactions
	    boolean notScreenedIsNeeded = hitsForZeroMatchCount != null;

		try{
		PreparedStatement pstmt = createPreparedStatement();
		
		int id = -1;
		int index = -1;
		try{
	    int size = indices.size();
	    for(int i = 0; i < size; ++i){
	        index = indices.get(i);
	        id = ids.get(i);
	        
	        if(id != -1 && index != -1){
	        	pstmt.setInt(1, id);
	            ResultSet rs = pstmt.executeQuery();
	            try{
	                if(rs.next()){
	                	
	                	processResultSet(rs);
	                	int[] d = data_intFP;
	                	int p = 0;
	                	int totalCols = fpColumnCount;
	                	// A copy is passed on, so rehashing cannot alter data_intFP.
	                	int[] t_fp = new int[fpColumnCount];
	                	System.arraycopy(d, p, t_fp,0, fpColumnCount);
	                	// The chemical part (the first cfpColumnCount ints) is rehashed, and the
	                	// structural key columns are appended after it. Example: fpColumnCount 18,
	                	// cfpColumnCount 16, and an r_fp of 4 ints give totalCols 6. r_fp fills
	                	// positions 0..3 and t_fp[16..17] fills positions 4..5. The query arrays
	                	// must use this same layout and hold at least totalCols ints.
	                	int[] r_fp = ReactionFingerprint.getChemicalHashedFingerprint(t_fp, cfpColumnCount);
	                	int structuralKeyColumns = fpColumnCount - cfpColumnCount;
	                	totalCols = r_fp.length + structuralKeyColumns;
	                	int[] fp_new = new int[totalCols];
	                	System.arraycopy(r_fp, 0, fp_new, 0, r_fp.length);
	                	System.arraycopy(t_fp, cfpColumnCount, fp_new, r_fp.length,
	                		structuralKeyColumns);
	                	t_fp = fp_new;
	                    boolean match = true;
		                    
	                    // The comparisons follow the same rules as the structure loop, but against
	                    // the rebuilt layout, whose length is totalCols and not fpColumnCount.
	                    for(int x=0;x < totalCols && match;x++){
	                    	int query = data_noRingsInFP ? fp_noRing[x] : fp[x];
	                    	int target = t_fp[x];
	                    	
	                    	if(forFullSearch && ! data_noRingsInFP){
	                    		match = query == target;
	                    	}else if(forSuperstructure){
	                    		match = (target & query) == target;
	                    	}else{
	                    		match = (target & query) == query;
	                    	}
	                    }
	                    
	                    if(!match){
	                        if(notScreenedIsNeeded){
	                            hitsForZeroMatchCount.addElement(id);
	                        }
	                    } 
	                    
	                    if(match){
	                        sqh.put(id, index, false);
	                    }
	                }
	            }finally{
	                rs.close();
	            }
	        }
	    }
		}finally{
		pstmt.close();
		}
		}catch(SQLException e){
		e.printStackTrace();
		throw new DatabaseSearchException(e);
		}
		sqh.flush();
	}
	 
	 
	 private final void putMarkushScreenedToQueue(Molecule query,
	        JChemSearchOptions searchOptions,
	        IntVector indices,
	        IntVector ids,
	        IntVector hitsForZeroMatchCount,
	        ScreenedQueueHandler sqh) throws DatabaseSearchException{

	    // If the constructor's probe failed, this is 0. Both descriptor loops then do nothing, and
	    // every row found for an id is queued.
	    int descLength = markushDescriptorNames.length;
	    MarkushDescriptor[] queryDesc = new MarkushDescriptor[descLength];
	    
	    // Query descriptors are built once per call from the stored Type and Settings properties,
	    // then generated from the query molecule.
	    for(int descIndex = 0; descIndex < descLength; ++descIndex){
	        try{
	            queryDesc[descIndex] = createMarkushDescriptor(markushDescriptorNames[descIndex]);
	            MarkushScreenOptions screenOptions = new DefaultMarkushScreenOptions(searchOptions);
	            queryDesc[descIndex].generateQueryDescriptor(query, screenOptions);
	        } catch(Exception e){
	            if(logger.isLoggable(Level.SEVERE)){
	                logger.severe("Error in first phase of Markush screening: " + e.getMessage());
	                logger.severe("Cache screening accepts all candidates ...");
	            }
	            
	            // On a failure, all candidates are handed to the queue unscreened before the
	            // exception is thrown, and no flush follows.
	            sqh.put(ids, indices, false);
	            if(logger.isLoggable(Level.SEVERE)){
	                logger.severe("Markush screening finished");
	            }
	            throw new DatabaseSearchException(e);
	        }
	    }

	    // One target descriptor object per name is reused for every row; fromData reloads it each
	    // time.
	    MarkushDescriptor[] targetDescriptors = new MarkushDescriptor[descLength];
	    for(int targetIndex = 0; targetIndex < descLength; ++targetIndex){
	        try{
	            targetDescriptors[targetIndex] = createMarkushDescriptor(markushDescriptorNames[targetIndex]);
	        } catch(Exception e){
	            if(logger.isLoggable(Level.SEVERE)){
	                logger.severe("Error while creating " + markushDescriptorNames[targetIndex] +
	                        "markush descriptor for target: " + e.getMessage());
	                logger.severe("Cache screening accepts all candidates ...");
	            }
	            
	            sqh.put(ids, indices, false);
	            if(logger.isLoggable(Level.SEVERE)){
	                logger.severe("Markush screening finished");
	            }
	            throw new DatabaseSearchException(e);
	        }
	    }

	    boolean notScreenedIsNeeded = hitsForZeroMatchCount != null;
	    try{
	    	PreparedStatement pstmt = createPreparedStatement();

	    	int id = -1;
	    	int index = -1;
	    	try{
	    		int size = indices.size();

	    		for(int i = 0; i < size; ++i){
	    			index = indices.get(i);
	    			id = ids.get(i);

	    			if(id != -1 && index != -1){
	    				pstmt.setInt(1, id);
	    				ResultSet rs = pstmt.executeQuery();
	    				try{
	    					if(rs.next()){
	    						processResultSet(rs);
	    						boolean match = true;
	    						for(int descIdx = 0; descIdx < descLength && match; ++descIdx){
	    							// A null md_data means the outer join found no descriptor row,
	    							// so that descriptor cannot reject the target.
	    							if(data_markushDescriptorData[descIdx] != null){
	    								targetDescriptors[descIdx].fromData(data_markushDescriptorData[descIdx]);
	    								match = queryDesc[descIdx].acceptTarget(targetDescriptors[descIdx]);
	    							}
	    						}

	    						if(!match){
	    							if(notScreenedIsNeeded){
	    								hitsForZeroMatchCount.addElement(id);
	    							}
	    						} else{
	    							sqh.put(id, index, false);
	    						}
	    					}
	    				}finally{
	    					rs.close();
	    				}
	    			}
	    		}
	    	}finally{
	    		pstmt.close();
	    	}
	    }catch(SQLException e){
		    e.printStackTrace();
		    throw new DatabaseSearchException(e);
		}
		sqh.flush();
	}
	
	/**
	  * Performs no screening; returns a copy of the candidates.
	  */
	@Override
	public IntVector getBeforeEnumScreened(int[] fp, int[] fpNoRing, 
			byte[] queryDescr, JChemSearchOptions searchOptions,
			IntVector candidates, boolean isIndices, IntVector nonHits){
		// nonHits is never filled.
		return candidates.cloneIntVector();
	}
	
	 private final MarkushDescriptor createMarkushDescriptor(String descName) throws SQLException{
        // The descriptor class comes from the stored Type property and is configured from the
        // stored Settings string. The assert only runs when assertions are enabled.
        String type = dbProp.getMDTableProperty(tableName, descName, 
                "Type");
        String settings = dbProp.getMDTableProperty(tableName, descName,
                "Settings");
        assert type != null;
       
        MarkushDescriptor desc =
            (MarkushDescriptor)MolecularDescriptor.newInstance(type);    
        desc.setParameters(settings);
        return desc;
    }
	
	private final void loadRecord(int index) throws SQLException{
		// Turning the index into an id runs the full id query before the record query.
		int id = getID(index);
		String sql = getSQLSelectionString(id);
		Statement stmt = con.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			try {

				// If no row matches, the data_ fields keep the values of the previously loaded
				// record.
				if (rs.next()){
					processResultSet(rs);
				}

			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
	}
	
		//index corresponds to ordinal position
		/**
		 *  get the filter descriptor (fingerprint) for the row pointed by the index argument
		 */
		@Override
		public final void getSimilarityDescriptor(int index, 
				int[] fp){
			// An SQLException is printed, and fp is left as the caller passed it. fp must hold at
			// least fpColumnCount ints.
			try {
				loadRecord(index);

				for(int x=0;x <fpColumnCount;x++){
					fp[x] = data_intFP[x];
				}

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		  
		//index corresponds to ordinal position
		/**
		 *  get the filter descriptor (fingerprint) converted 
		 *  to bytes for the row pointed by the 
		 *  index argument
		 */
		@Override
		public final void getSimilarityDescritporInBytes(
				int index, byte[] fp){
			try {

				loadRecord(index);
				int[] d = data_intFP;
				int p = 0;
				int j = 0;
				// Each int is written big-endian into 4 bytes, so fp needs 4 * fpColumnCount
				// bytes. For example, 0x01020304 becomes 1, 2, 3, 4.
				for(int x=0;x < fpColumnCount;x++){
					int value = d[p];
					fp[j++] = (byte)((value >>>24) & 0xff); 
					fp[j++] = (byte)((value >>>16) & 0xff); 
					fp[j++] = (byte)((value >>>8) & 0xff); 
					fp[j++] = (byte)((value) & 0xff); 
					p++;
				}

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		private String getStructureFieldName(){
			// Query tables keep their structure as SMARTS; every other type uses the SMILES
			// column.
			if(cacheType.isQuery()){
				return "cd_smarts";
			}else{
				return "cd_smiles";	
			}
			
		}
		
		/**
		 * get the sructure string in a byte array coded in ASCII
		 */
		@Override
		public final byte[] getStructureStringInBytes(int index){
			try {

				loadRecord(index);
				// For Markush tables, the raw cd_markush bytes are returned instead of the
				// structure column.
				if(cacheType.isMarkush()){
					return data_markushData;
				}
				
				byte[] bytes = null;
				if (data_structure != null){
					try {
						bytes =  data_structure.getBytes("ASCII");
					}catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						// The encoding failure is recorded in fails under the current cd_id, and
						// null is returned.
						fails.put(new Integer(data_cd_id), e);
					}
				}
				return bytes;

			} catch (SQLException sex) {
				sex.printStackTrace();
				return null;
			}
		}
		  
		/**
		 * get the sructure string of the molecule pointed by the index argument.
		 * 
		 */
		@Override
		public final String getStructureString(int index){
			// Markush tables return an empty string without querying the database.
			if(cacheType.isMarkush()){
				return "";
			}
			try {
				loadRecord(index);
				return data_structure;

			} catch (SQLException e) {
				e.printStackTrace();
				return "";
			}
		}

		/**
		 * returns an IntVector with all the primary keys, ordered by id
		 */
		@Override
		public IntVector getAllIDs(){
			String sql = getAllIDSQLString();
			IntVector result = new IntVector();
			try {
				Statement stmt = con.createStatement();
				try {
					ResultSet rs = stmt.executeQuery(sql);
					try {

						// Ids arrive in ascending order from the ORDER BY. If a query fails, the
						// ids read so far (possibly none) are returned.
						while (rs.next()){
							result.addElement(rs.getInt(1));
						}

					} finally {
						rs.close();
					}
				} finally {
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		/**
		 * get and extract the primary keys into a int array and then return the 
		 * array with the ids.
		 */
		private int[] getAllIdsAsIntArray(){
			// Each call reruns the id query, so every caller gets a fresh array.
			IntVector cdIds = this.getAllIDs();
			int[] cd_id = cdIds.toArray();
			return cd_id; 
		}

		/**
		 * get the number of structures in the database
		 */
		@Override
		public int getStructureCount(){
			String sql = getRowcountSQLString();
			int rowCount = 0;
			try {
				Statement stmt = con.createStatement();
				try {
					ResultSet rs = stmt.executeQuery(sql);
					try {

						// If the query fails, 0 is returned, which makes getAllIndices empty.
						if (rs.next()){
							rowCount = rs.getInt(1);
						}

					} finally {
						rs.close();
					}
				} finally {
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return rowCount;
		}
		
		/**
		 * Returns Screen handler associated with the cache. Always null 
		 */
		@Override
		public ScreenHandler getScreenHandler(){
	    	// Screening here goes through the putScreened methods and not through a screen
	    	// handler.
	    	return null;
	    }

		/**
		 * returns an IntVector containing the internal indices for the cache
		 */
		@Override
		public IntVector getAllIndices(){
	    	// Indices are simply 0 to count-1, matching positions in getAllIDs.
	    	int rowCount = getStructureCount();
	        IntVector result = new IntVector(rowCount);
	    	for(int i=0;i < rowCount;i++){
	    		result.addElement(i);
	    	}
	      	return result;
	    }
	    
		/**
		 * Replaces the internal indices in the list with the corresponding ids.
		 */
		@Override
		public IntVector convertIndicesToID(IntVector list){
	        // The list is changed in place and the same object is returned, so callers that need
	        // the indices afterwards pass a clone.
	        IntVector cdIds = this.getAllIDs();
	        int size = list.size();
	        for(int i=0;i < size;i++){
	        	list.set(i,cdIds.get(list.get(i)));
	        }
	        return list;
	    }
	    
	    /**
	     * Converts IDs to indices. Result Vector may contain less elements than 
	     * list vector, but can change only by removing elements for which
	     * no corresponding index can be found.
	     * Deletes ids that are not the primary key values from the list and
	     * replaces the ids with the internal indices.
	     */
	    @Override
	    public IntVector convertIDsToIndices(IntVector list){
	    	// j is the write position. Found ids are compacted to the front in their original
	    	// order, so [7, 99, 3] over table ids [3, 5, 7] becomes [2, 0].
	    	int j = 0;
	    	int index = -1;
	        int[] cd_id = this.getAllIdsAsIntArray();
	        for(int i=0; i < list.size();i++){
	        	index = findID(list.get(i),cd_id);
	        	if(index !=-1){
	        		list.set(j,index);
	        		j++;
	        	}
	        }
	        // This trims the slots left behind by ids that were not found.
	        list.setSize(j);
	        return list;
	    }

	    /**
	     * Returns internal index for a given ID or -1 if no such ID is in cache
	     * Uses binary search on cd_id array. 
	     */	
	     @Override
	     public int findID(int key) {
	    	int[] cd_id = this.getAllIdsAsIntArray();
	    	return findID(key,cd_id);
	    }

	     private int findID(int key, int[] cd_id){
	    	// The binary search works only because getAllIDs sorts ascending. Any negative
	    	// insertion point becomes -1.
	    	int pos = Arrays.binarySearch(cd_id, 0, cd_id.length, key);
			return pos >= 0 ? pos : -1;  
	    }

	     /**
	      * Returns average size in bytes of entry in internal storage.
	      * Always 0, nothing is stored.
	      */
	     @Override
	     public long getSize() {
	    	// No rows are held, so there is no per-entry size to report.
	    	return 0;
	     }

	     @Override
	     protected boolean processResultSet(ResultSet rs){
	    	// Reads columns in exactly the order getSQLSelectionString() writes them: cd_id,
	    	// cd_fp1..cd_fpN, the structure column, cd_flags, then for Markush tables cd_markush and
	    	// one md_data per descriptor table. Any change to one method must be mirrored in the other. data_cd_id
	    	// is reset first so a failure before the id is read is not recorded in fails. Errors
	    	// are caught, and the method always returns true.
	    	int columnIndex = 1;
	    	data_cd_id = -1;
	         try {
	        	data_cd_id = rs.getInt(columnIndex++);
	 	        for (int i = 0; i < fpColumnCount; i++){
	 	            data_intFP[i] = rs.getInt(columnIndex++);
	 	        }
	 	        data_structure = rs.getString(columnIndex++);
	 	        data_flags = rs.getString(columnIndex++);
	 	       // This flag decides whether screening compares against fp or fp_noRing for this
	 	       // row.
	 	       data_noRingsInFP = UpdateHandler.flagsIndicateNoRingInfoInFP(data_flags);
	        	data_markushData = cacheType.isMarkush() ?
	        		DatabaseTools.readBytes(rs, columnIndex++) : null;
	        	// A new array is made for every row, with one slot per joined descriptor table;
	        	// outside Markush tables it has length 0.
	        	data_markushDescriptorData = 
	        		new byte[markushDescriptorTables.length][];
                for(int i = 0; i < markushDescriptorTables.length; ++i){
                	data_markushDescriptorData[i] = rs.getBytes(columnIndex++);
                }
	   
	         } catch(Exception e) {
	        	if(data_cd_id != -1){
	        		fails.put(new Integer(data_cd_id), e);
	        	}
	         }
	         return  true;
	     }
	     
}
