/*
 * Computes molecular-descriptor dissimilarity through the "MiscellaniousServer" RMI service. The
 * result is shaped by the inherited getReturnValue, so the diss flag and threshold apply as for
 * fingerprints. Errors are logged and rethrown as NonIdxScanException.
 */
package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.structs.MdMetaDataSupport;
import beldetia.jchem.cartridge.tunnel.search.MdScreenParams;
import beldetia.jchem.cartridge.tunnel.search.ScreenParams;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.SQLException;

/**
 * Similar to {@link NisDissimilarity} <tt>NisMdDissimilarity</tt> is responsible for
 * calculations of dissimilarities based on molecular descriptors.
 */
public class NisMdDissimilarity extends NisDissimilarity {
    private static final JCartLogger logger = JCartLogger.getLogger(NisMdDissimilarity.class);

    private Object execute(byte[] target, byte[] query, String stdrConfig, ScreenParams screenParams) throws Exception {
        Miscellanious misc = (Miscellanious)RmiDirectory.instance().getServer("MiscellaniousServer");
        // The target is sent either as raw bytes or as descriptor data inside screenParams. Each
        // overload fills exactly one of the two.
        double dissim = misc.getMdDissimilarity(target, query, stdrConfig, screenParams);
        return getReturnValue(dissim);
    }

    @Override
    public Object execute(JChemProperties jcp, byte[] target, byte[] query) throws NonIdxScanException, SQLException {
        try {
            JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(
                    JavaStoredProcSession.instance(), this.cxOptions.getStringValue("idxName"));
            MdScreenParams mdScreenParams = MdMetaDataSupport.getMdScreenParams(idxDesc, this.cxOptions);
            // The target data in ScreenParams is null because the raw target bytes are passed
            // instead.
            return execute(target, query, jcp.getStandardizerConfig(), new ScreenParams(null, mdScreenParams));
        } catch (Throwable e) {
            logger.error(e);
            throw new NonIdxScanException(e);
        }
    }

    @Override
    public Object execute(IdxBasedTarget target, byte[] query) throws NonIdxScanException, SQLException {
        try {
            String standardizerConfig = target.getJccIdxDesc().getStandardizerConfig();
            ScreenParams screenParams = target.getSceenParams(cxOptions);
            // The target bytes are null because the row's stored descriptor data travels in
            // screenParams.
            return execute(null, query, standardizerConfig, screenParams);
        } catch (Exception e) {
            logger.error(e);
            throw new NonIdxScanException(e);
        }
    }
}
