package beldetia.jchem.cartridge.structs;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.oresident.JccConfigConstants;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.search.MdScreenParams;
import beldetia.jchem.db.MDTableHandler;
import beldetia.util.ConnectionHandler;

/**
 * Lookups among the molecular descriptors of an index.
 */
public class MdMetaDataSupport {

    private MdMetaDataSupport() {
    }

    /**
     * Returns the table of the descriptor with the given name.
     *
     * @throws IllegalArgumentException if the index has no such descriptor
     */
    public static String getMdTableNameByMdName(MdMetaData[] mdMetaData, String mdName) {
        return getMdMetaDataByName(mdMetaData, mdName).tableName;
    }

    public static MdMetaData getMdMetaDataByName(MdMetaData[] mdMetaData, String mdName) {
        for (int i = 0; i < mdMetaData.length; i++) {
            if (mdMetaData[i].name.equalsIgnoreCase(mdName)) {
                return mdMetaData[i];
            }
        }
        throw new IllegalArgumentException("No molecular descriptor named '" + mdName + "'");
    }

    /**
     * The screening parameters named by the options: the descriptor of the
     * "descriptorName" option and the configuration of the "screenConfig"
     * option, which is either a configuration stored for the descriptor or a
     * SELECT statement returning the configuration.
     */
    public static MdScreenParams getMdScreenParams(JCartIndexDescriptor idxDesc, CxOptions cxOptions)
            throws Exception {
        String descriptorName = cxOptions.getStringValue("descriptorName");
        if (descriptorName == null) {
            throw new IllegalArgumentException("The descriptorName option is required");
        }
        MdMetaData mdMetaData = getMdMetaDataByName(idxDesc.getAllMdMetaData(), descriptorName);
        String screenConfigOpt = cxOptions.getStringValue(JccConfigConstants.MDSCREENCONFIG_OPTNAME);
        String screenConfig = null;
        if (screenConfigOpt != null) {
            ConnectionHandler ch = new ConnectionHandler(idxDesc.getDbSession().getConnection(), idxDesc.getJcptName());
            if (screenConfigOpt.toLowerCase().startsWith("select ")) {
                screenConfig = JFunctions.getStringResult(ch.getConnection(), screenConfigOpt);
            } else {
                screenConfig = new MDTableHandler(ch, idxDesc.getIdxTableQName(), !idxDesc.isJChemTable())
                        .getMDConfig(mdMetaData.name, screenConfigOpt);
                if (screenConfig == null) {
                    throw new IllegalArgumentException("Screen configuration definition '" + screenConfigOpt
                            + "' not found for '" + descriptorName + "'");
                }
            }
        }
        return new MdScreenParams(mdMetaData, screenConfig);
    }
}
