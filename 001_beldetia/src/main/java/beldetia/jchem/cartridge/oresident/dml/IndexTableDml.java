package beldetia.jchem.cartridge.oresident.dml;

import beldetia.jchem.cartridge.tunnel.InsertRespData;

public interface IndexTableDml {

    void update(InsertRespData responseData, int cdId) throws Exception;

    void update(InsertRespData responseData, String rowid) throws Exception;

    /**
     * @param responseData result of the call to the tunnel
     * @param rowid Oracle's rowid, only used in case of the non-Jchem table.
     * @return cd_id
     */
    int insert(InsertRespData responseData, String rowid) throws Exception;

}
