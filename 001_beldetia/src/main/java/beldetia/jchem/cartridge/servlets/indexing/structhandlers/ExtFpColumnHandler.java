/*
 * Variant of CalculateInsertHandler whose prepare takes row data from an ExtFpRowDataGenerator,
 * fed the structure as a string, instead of passing the raw structure to the UpdateHandler; ids,
 * commits, retries and closing are inherited.
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.jchem.cartridge.extfp.ExtFpRowDataGenerator;
import beldetia.jchem.cartridge.tunnel.index.IndexingInfo;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;

import java.util.concurrent.atomic.AtomicInteger;

public class ExtFpColumnHandler extends CalculateInsertHandler {
    private ExtFpRowDataGenerator rowDataGenerator;
    private int fpLength;

    public ExtFpColumnHandler(IndexingInfo ii, AtomicInteger cdIdCounter) throws Exception {
        super(ii, cdIdCounter);
        this.rowDataGenerator = new ExtFpRowDataGenerator();
    }

    @Override
    protected void prepare() throws Exception {
        if (cdIdCounter != null) {
            uh.setID(cdIdCounter.incrementAndGet());
        }
        uh.setROWID(rowid);
        if (structure == null) {
            //create fingerprint-only rowdata for empty structures
            UpdateHandler.RowData rd = new UpdateHandler.RowData();
            // Only the fingerprint of the empty-structure row data is copied, so every other
            // RowData field keeps its default.
            rd.fingerprint = uh.createRowData(TableInfo.EMPTY_STRUCTURE_AS_BYTES).fingerprint;
            uh.setRowData(rd);
        } else {
            uh.setRowData(rowDataGenerator.getRowData(new String(structure)));
        }
    }
}
