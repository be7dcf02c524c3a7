package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

/**
 * Writes the results of a plugin as table rows: getHeader names the columns, getResult gives the
 * row of one molecule. A result type with an atom domain takes one column, the values of its
 * atoms joined by ";".
 */
public class CalculatorPluginOutput {

    protected CalculatorPlugin plugin = null;
    protected String separator = "\t";

    public CalculatorPluginOutput() {
    }

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public String getHeader() {
        StringBuilder sb = new StringBuilder("id");
        for (Object type : plugin.getResultTypes()) {
            sb.append(separator).append(plugin.getTypeString(type));
        }
        return sb.toString();
    }

    /**
     * Runs the plugin on the molecule and returns its row, without the id column.
     */
    public String getResult(Molecule target) throws PluginException {
        plugin.setMolecule(target);
        if (!plugin.run()) {
            throw new PluginException(plugin.getErrorMessage());
        }
        StringBuilder sb = new StringBuilder();
        Object[] types = plugin.getResultTypes();
        for (int t = 0; t < types.length; t++) {
            if (t > 0) {
                sb.append(separator);
            }
            int count = plugin.getResultCount(types[t]);
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    sb.append(';');
                }
                sb.append(plugin.getResultAsString(types[t], i, plugin.getResult(types[t], i)));
            }
        }
        return sb.toString();
    }
}
