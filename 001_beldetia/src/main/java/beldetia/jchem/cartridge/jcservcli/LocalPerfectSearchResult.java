/*
 * Runs a perfect-match structure search over an index table and returns the hits in chunks.
 * Candidates are the rows whose cd_hash equals the given hash code. A candidate matches at once
 * when the query was given as SMILES equal to the row's cd_smiles; otherwise the remote MolSearch
 * server compares the query with the target structure. getNextHits opens the candidate query on
 * its first call and keeps the result set across calls until the chunks run out. dispose closes
 * the statements and logs how many candidates each test accepted.
 */
package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.nonidxscan.NisStructureSearch;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.jchem.cartridge.rmi.MolSearch;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.search.MolSearchParams;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.IntArray;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class LocalPerfectSearchResult implements TableScan {
    private static final JCartLogger logger = JCartLogger.getLogger(LocalPerfectSearchResult.class);
    private JCartIndexDescriptor idxDescriptor;
    /**
     * True when query holds querySmiles; then an equal cd_smiles counts as a match without a
     * remote search.
     */
    private boolean queryAsCdSmiles;
    private String query;
    private ResultSet rsTargetsByCdHash = null;
    private PreparedStatement psTargetsByCdId;
    /**
     * Largest number of hits one getNextHits call returns.
     */
    private int chunkSize = 100;
    private int totalHitCount;
    private int maxHitCount;
    private MolSearch molSearch;
    private PreparedStatement psTargetsByCdHash; 
    private String generTautomer;
    private String options;
    private int cdHashCode;
    private boolean done;
    /**
     * Diagnostic counters: candidates examined, candidates accepted by SMILES equality, and
     * candidates accepted by the remote search.
     */
    private int hashCodeMatchCount;
    private int uniqueSmilesMatchCount;
    private int abasMatchCount;
    
    public LocalPerfectSearchResult(JCartIndexDescriptor idxDescriptor, String queryStructure, 
        String querySmiles, int maxHitCount, String generTautomer, String options, int cdHashCode) throws Exception {
        this.idxDescriptor = idxDescriptor;
        this.cdHashCode = cdHashCode;
        this.generTautomer = generTautomer;
        this.options = options;
        this.maxHitCount = maxHitCount;
        
        // queryStructure must be non-null even when querySmiles is used instead.
        if (queryStructure == null) {
            throw new IllegalArgumentException("queryStructure should not be null");
        }
        queryAsCdSmiles = true;
        query = querySmiles;
        if (querySmiles == null) {
            query = queryStructure;
            queryAsCdSmiles = false;
        }
    
        // earlyResults sets the chunk size and defaults to 100. maxHitCount in the options
        // overrides the argument.
        if (options != null) {
            CxOptions jcOptions = new CxOptions(options);
            chunkSize = jcOptions.getIntValue("earlyResults", 100);
            this.maxHitCount = jcOptions.getIntValue("maxHitCount", maxHitCount);
        }
        // Zero means no chunking, so all hits come back in one call.
        if (chunkSize == 0) {
            chunkSize = Integer.MAX_VALUE;
        }
        molSearch = (MolSearch) RmiDirectory.instance().getServer("MolSearchServer");
    }

    private PreparedStatement createPsTargetsByCdHash() throws SQLException {
        StringBuffer stmt = new StringBuffer("");
        stmt.append("select cd_id, cd_smiles from ");
        stmt.append(idxDescriptor.getIdxTableQName());
        stmt.append(" where cd_hash = ?");
        PreparedStatement psTargetsByCdHash = JavaStoredProcSession.instance().prepareStatement(stmt.toString());
        psTargetsByCdHash.setInt(1, cdHashCode);
        return psTargetsByCdHash;
    }

    
    /**
     * Returns the current row's cd_id when it matches, or -1. When cd_smiles is null, the target
     * is read by cd_id through a statement that is prepared on first need and reused for later
     * rows.
     */
    private int isMatch() throws Exception {
        hashCodeMatchCount++;
        int id = rsTargetsByCdHash.getInt(1);
        String smiles = rsTargetsByCdHash.getString(2);
        if (queryAsCdSmiles && query.equals(smiles)) {
            uniqueSmilesMatchCount++;
            return id; //already matching
        }
        
        String target = smiles;
        boolean targetStdrNeeded = false;
        if (smiles == null) {
            //No cd_smiles: the target structure is fetched by cd_id.
            targetStdrNeeded = true;
            if (psTargetsByCdId == null) {
                psTargetsByCdId = JavaStoredProcSession.instance().prepareStatement( 
                        createSqlForGettingTargetByCdId(idxDescriptor));
            }
            //Bind and run:
            psTargetsByCdId.setInt(1, id);
            ResultSet rsTargets = psTargetsByCdId.executeQuery();
            try {
                if (rsTargets.next()) {
                    byte[] targetCdStructure = JFunctions.readBytes(rsTargets,1);
                    target = new String(targetCdStructure, "US-ASCII");
                } else {
                    throw new RuntimeException("No such cd_id found by " + 
                            createSqlForGettingTargetByCdId(idxDescriptor) + ": " + id);
                }
            } finally {
                JavaStoredProcSession.instance().close(rsTargets, null);
            }
        }
        
        // This assigns the field, so on every later row the tautomer string also replaces the
        // query in the SMILES comparison.
        if (generTautomer != null) {
            query = generTautomer;
        }
        
        // The default is stored in the field, so it applies to all later rows too.
        if (options == null) {
            options = "t:p";
        }
        
        MolSearchParams molSearchInfo = NisStructureSearch.createMolSearchInfo(
                -1/*id*/, options, !queryAsCdSmiles, idxDescriptor.isAbsoluteStereo(null), 
                idxDescriptor.getTableType(), JFunctions.encodeDbString(query), JFunctions.encodeDbString(target), 
                targetStdrNeeded, idxDescriptor, null);
        
        boolean isMatching = molSearch.search(molSearchInfo);
        if (isMatching) {
            abasMatchCount++;
            return id;
        }
        return -1;
    }


	/**
	 * Creates the sql for fetching a target structure by cd_id.
	 */
	public static String createSqlForGettingTargetByCdId(JCartIndexDescriptor idxDescriptor) {
        StringBuffer stmt = new StringBuffer("");
        if (idxDescriptor.isJChemTable()) {
            stmt.append("select cd_structure from ");
            stmt.append(idxDescriptor.getIdxTableQName());
            stmt.append(" where cd_id = ?");
        } else {
            String baseTableQName = idxDescriptor.getBaseTableSchema() + "." + idxDescriptor.getBaseTableName();
            stmt.append("select ").append(idxDescriptor.getColName());
            stmt.append(" from ");
            stmt.append(baseTableQName).append(" bt, ");
            stmt.append(idxDescriptor.getIdxTableQName()).append(" it ");
            stmt.append(" where bt.rowid = it.rid and it.cd_id = ?");
        }
        return stmt.toString();
    }


	@Override
	public int[] getNextHits() throws RemoteException {
		try {
			return getNextHitsUc();
		} catch (Exception exception) {
			throw new RuntimeException("Error while getting the next hits: "
					+ exception.getMessage(), exception);
		}
	}

	/**
	 * Returns null once the result is exhausted. Example with chunkSize 100 and 250 matches: the
	 * calls return 100, 100 and 50 hits, the short chunk sets done, and the next call returns
	 * null. With exactly 200 matches, the third call finds none, sets done and returns null.
	 */
	private int[] getNextHitsUc() throws Exception {
		if (done) {
			return null;
		}

		if (psTargetsByCdHash == null) {
			psTargetsByCdHash = createPsTargetsByCdHash();
			rsTargetsByCdHash = psTargetsByCdHash.executeQuery();
		}

		IntArray ia = new IntArray();
		// The loop stops at the hit limit, at a full chunk, or at the end of the candidate rows.
		while (!done && totalHitCount < maxHitCount
				&& ia.size() < chunkSize && rsTargetsByCdHash.next()) {
			int id = isMatch();

			// -1 marks a rejected candidate.
			if (id > 0) {
				ia.add(id);
				totalHitCount++;
			}
		}
        if (logger.isDebugEnabled()) {
            logger.debug("done=" + done + ", totalHitCount=" + totalHitCount 
                + ", maxHitCount=" + maxHitCount);
        }
		// A short chunk means the rows ran out or the hit limit was reached, so no later call
		// could return more.
		if (ia.size() < chunkSize) {
			done = true;
			if (ia.size() == 0) {
				return null;
			}
		}
		return ia.toArray();
	}



	@Override
	public void dispose() throws RemoteException {
		// Any Throwable while closing becomes a RuntimeException carrying only its message.
		try {
			JavaStoredProcSession.instance().close(rsTargetsByCdHash,
					psTargetsByCdHash);
			JavaStoredProcSession.instance().close(null, psTargetsByCdId);
            if (logger.isDebugEnabled()) {
                logger.debug("hashCodeMatchCount=" + hashCodeMatchCount 
                  + ", uniqueSmilesMatchCount=" + uniqueSmilesMatchCount 
                  + ", abasMatchCount=" + abasMatchCount);
            }
		} catch (Throwable throwable) {
			throw new RuntimeException(throwable.getMessage());
		}
	}

	@Override
	public String getDescription() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Long getMemoryUsage() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Long getSearchId() throws RemoteException {
		throw new UnsupportedOperationException();
	}

}
