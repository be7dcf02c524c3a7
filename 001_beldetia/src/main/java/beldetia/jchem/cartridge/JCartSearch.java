/*
 * Runs an exact-structure search on a structure index. It loads the index descriptor named by the
 * SearchInfo, builds a request around the query structure, and asks JCartDml for the query's
 * molecular properties. Each returned property record becomes one EarlyCdIdResultSet, and all of
 * them are gathered into one MultiResultSet.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.resultset.CdIdResultSet;
import beldetia.jchem.cartridge.resultset.EarlyCdIdResultSet;
import beldetia.jchem.cartridge.resultset.JCCartResultSet;
import beldetia.jchem.cartridge.resultset.MultiResultSet;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.tunnel.search.SearchInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

public class JCartSearch {

    private static final JCartLogger logger = JCartLogger.getLogger(JCartSearch.class);

    public static JCCartResultSet perfectSearchInTx(SearchInfo searchInfo, long termTime) throws Exception {
        InsertReqData requestData = new InsertReqData();
        JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(
                JavaStoredProcSession.instance(),
                searchInfo.getIndexSchemaName(),
                searchInfo.getIndexName(),
                searchInfo.getIndexPartition(),
                searchInfo.getBaseSchemaName(),
                searchInfo.getBaseTableName(),
                searchInfo.getIndexedColumn());

        requestData.reset();
        requestData.structure = searchInfo.getQuery();
        requestData.haltOnBadFormat = true;
        JCartDml.fillInCommonRequestData(idxDescriptor, requestData);

        // An empty query skips the property lookup and yields an empty cd_id result set, with
        // Long.MAX_VALUE in place of termTime.
        if (JFunctions.isEmptyMol(searchInfo.getQuery())) {
            return CdIdResultSet.createCdIdResultSet(searchInfo, new byte[0], Long.MAX_VALUE);
        }

        // The one-element holder acts as an out-parameter: getMolProps puts its response array in
        // holder[0].
        InsertRespData[][] holder = new InsertRespData[1][];
        JCartDml.getMolProps(idxDescriptor, requestData, holder);

        final MultiResultSet multiSet = new MultiResultSet();
        InsertRespData[] resp = holder[0];
        // One child result set per response, so two responses give a MultiResultSet of two, each
        // with its own SMILES or SMARTS, tautomer and hash code.
        for (int i = 0; i < resp.length; i++) {
            InsertRespData responseData = resp[i];
            multiSet.add(new EarlyCdIdResultSet(searchInfo,
                    requestData.structure,
                    responseData.smilesOrSmarts,
                    Integer.MAX_VALUE,
                    responseData.genericTautomer, termTime, responseData.hashCode));
        }
        return multiSet;
    }

}
