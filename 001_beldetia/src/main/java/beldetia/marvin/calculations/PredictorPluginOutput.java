/*
 * Extends the generic calculator output so that, when the plugin's needError flag is on, the
 * header gains a separator and an "error" column and each result row gains a separator and the
 * formatted standard error. Both methods cast the inherited plugin field to PredictorPlugin.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class PredictorPluginOutput extends CalculatorPluginOutput {
    public PredictorPluginOutput() {
    }

    public String getHeader() {
        PredictorPlugin predictor = (PredictorPlugin)this.plugin;
        String error = predictor.needError() ? this.separator + "error" : "";
        return super.getHeader() + error;
    }

    public String getResult(Molecule target) throws PluginException {
        PredictorPlugin predictor = (PredictorPlugin)this.plugin;
        return !predictor.needError() ? super.getResult(target) : super.getResult(target) + this.separator + predictor.format(predictor.getStandardError());
    }
}
