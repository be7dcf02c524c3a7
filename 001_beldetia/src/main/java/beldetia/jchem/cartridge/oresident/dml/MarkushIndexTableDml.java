/*
 * Adds a cd_markush BLOB to the index-table DML: after the base insert or update, any Markush data
 * is written into that column, and without it the column is set to SQL NULL in the statement.
 */
package beldetia.jchem.cartridge.oresident.dml;

import beldetia.jchem.cartridge.ColumnDescriptor;
import beldetia.jchem.cartridge.IndexTableStruct;
import beldetia.jchem.cartridge.JCFunctionsBlob;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.InsertRespData;

import java.util.List;

public class MarkushIndexTableDml extends IndexTableDmlBase {

    public MarkushIndexTableDml(DbSession dbSession, JCartIndexDescriptor idxDescriptor) {
        super(dbSession, idxDescriptor);
    }
    
    /**
     * @return cd_id of inserted row
     */
    public int insert(InsertRespData responseData, String rowid) throws Exception {
    	int cdId = super.insert(responseData, rowid);
        if (responseData.markushData != null) {
			// JChem tables locate the new row by cd_id, others by the rowid passed in.
			if (idxDescriptor.isJChemTable())
				JCFunctionsBlob.loadBlobContent(idxDescriptor
						.getIdxTableQName(), "cd_markush",
						responseData.markushData, cdId);
			else
				JCFunctionsBlob.loadBlobContent(idxDescriptor
						.getIdxTableQName(), "cd_markush",
						responseData.markushData, rowid);
        }
        return cdId;
    }
    
	protected void update(InsertRespData responseData, String rowid, int cdId)
			throws Exception {
		super.update(responseData, rowid, cdId);
		if (responseData.markushData != null) {
			// A null rowid means the update came by cd_id, so the BLOB is located the same way.
			if (rowid == null)
				JCFunctionsBlob.loadBlobContent(idxDescriptor
						.getIdxTableQName(), "cd_markush",
						responseData.markushData, cdId);
			else
				JCFunctionsBlob.loadBlobContent(idxDescriptor
						.getIdxTableQName(), "cd_markush",
						responseData.markushData, rowid);
		}
	}
	
    protected List getSqlValueList(InsertRespData responseData, List sqlColumnList) throws Exception {
    	List valueList = super.getSqlValueList(responseData, sqlColumnList);
		// Without Markush data the column's value becomes the literal null. indexOf is
		// case-sensitive, so the column must appear exactly as CD_MARKUSH in the list, or this
		// throws.
		if (responseData.markushData == null) {
			String cdMarkushColName = "CD_MARKUSH";
			int cdMarkushColIdx = sqlColumnList.indexOf(cdMarkushColName);
			if (cdMarkushColIdx == -1)
				throw new IllegalStateException("No such column in SQL column list: " + cdMarkushColName);
            valueList.set(cdMarkushColIdx, "null");
		}
        return valueList;
    }
    
	protected ColumnDescriptor[] getMiscColDefs() {
		// 3: Markush index table type
		return IndexTableStruct.getMiscColumnDefs(3);
	}

}
