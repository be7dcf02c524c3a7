package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.interop.reactor.InteropReactorConsts;
import beldetia.jchem.interop.reactor.SynthCodeInfo;
import beldetia.struc.Molecule;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Inserts the products into a column of a table (and their ids into
 * another, when given), committing at the end.
 */
public class PlainTableProductInserter implements ProductConsumer {

    private final String outFormat;
    private final boolean withId;
    private Connection conn;
    private PreparedStatement ps;

    public PlainTableProductInserter(beldetia.jchem.cartridge.tunnel.SessionInfo userInfo, String productTable,
            String outFormat, String productCol, String productIdCol, SynthCodeInfo synthCodeInfo) throws Exception {
        if (productCol == null) {
            throw new IllegalArgumentException("The product column must be given for the product table " + productTable);
        }
        this.outFormat = outFormat;
        this.withId = productIdCol != null;
        this.conn = JCartConnectionManager.getInstance().getConnection(userInfo);
        String sql = withId ? "INSERT INTO " + productTable + " (" + productCol + ", " + productIdCol + ") VALUES (?, ?)"
                : "INSERT INTO " + productTable + " (" + productCol + ") VALUES (?)";
        this.ps = conn.prepareStatement(sql);
    }

    @Override
    public synchronized void consume(Molecule[] products) throws Exception {
        for (Molecule product : products) {
            ps.setString(1, product.toFormat(outFormat));
            if (withId) {
                ps.setString(2, product.getProperty(InteropReactorConsts.PRODUCT_ID_PROPERTY));
            }
            ps.executeUpdate();
        }
    }

    @Override
    public synchronized void cleanup() throws Exception {
        if (conn == null) {
            return;
        }
        try {
            ps.close();
            conn.commit();
        } finally {
            conn.close();
            conn = null;
        }
    }
}
