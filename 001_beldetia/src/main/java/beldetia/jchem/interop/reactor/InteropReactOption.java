package beldetia.jchem.interop.reactor;

import beldetia.jchem.cartridge.oresident.util.CxOptions;

/**
 * The options of a reaction call (jc_react and its relatives).
 */
public enum InteropReactOption {

    /** comma separated identifiers of the reactants given as parameters */
    REACTANT_IDS("reactantIds"),
    /** "comb" (combinatorial, default) or "seq" (sequential) forming of reactant sets */
    REACTANT_MATCHING("reactantMatching"),
    /** standardizer configuration of the reactants, or "sql:" and a query returning it */
    STANDARDIZER("standardizer"),
    /** the table the products are inserted into, instead of being returned */
    PRODUCT_TABLE("productTable"),
    /** the JChem property table of the product table when it is a JChem structure table */
    PRODUCT_TABLE_JCPT("productTableJcpt"),
    /** the format of the products (smiles by default) */
    OUTFORMAT("outFormat"),
    /** the column of the product table receiving the product ids */
    PRODUCT_ID_COLNAME("productIdCol"),
    /** the column of the product table receiving the products */
    PRODUCT_COLNAME("productCol"),
    /** the reaction method: 1 one reactant set, 2 reactant sets from separate reactants (default 1) */
    METHOD("method"),
    /** products failing to form are passed over instead of stopping the call */
    IGNORE_ERRORS("ignoreErrors"),
    /** user assigned operation id */
    USR_OP_ID("usrOpId");

    private final String name;

    private InteropReactOption(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getStringValue(CxOptions options) {
        return options == null ? null : options.getStringValue(name);
    }

    /**
     * The names of all options.
     */
    public static String[] getNames() {
        InteropReactOption[] values = values();
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].name;
        }
        return names;
    }
}
