package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.interop.reactor.InteropReactorConsts;
import beldetia.jchem.interop.reactor.SynthCodeInfo;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

/**
 * Inserts the products into a JChem structure table (and their ids into a
 * column of it, when given), committing at the end.
 */
public class JChemTableProductInserter implements ProductConsumer {

    private final String outFormat;
    private final boolean withId;
    private ConnectionHandler ch;
    private UpdateHandler uh;

    public JChemTableProductInserter(SessionInfo userInfo, String productTable, String outFormat, String jcptName,
            String productIdCol, SynthCodeInfo synthCodeInfo) throws Exception {
        this.outFormat = outFormat;
        this.withId = productIdCol != null;
        this.ch = JCartConnectionManager.getInstance().createConnectionHandler(userInfo, jcptName, true);
        this.uh = new UpdateHandler(ch, UpdateHandler.INSERT, productTable, productIdCol);
    }

    @Override
    public synchronized void consume(Molecule[] products) throws Exception {
        for (Molecule product : products) {
            uh.setStructure(product.toFormat(outFormat));
            if (withId) {
                uh.setValueForAdditionalColumn(1, product.getProperty(InteropReactorConsts.PRODUCT_ID_PROPERTY));
            }
            uh.execute();
        }
    }

    @Override
    public synchronized void cleanup() throws Exception {
        if (ch == null) {
            return;
        }
        try {
            uh.close();
            ch.getConnection().commit();
        } finally {
            ch.close();
            ch = null;
        }
    }
}
