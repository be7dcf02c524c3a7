package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.scaffolding.logging.VLog;

/**
 * The output action that does nothing.
 */
public class NoAction extends OutputAction {

    public NoAction(String param) throws OAException {
        super(param);
        if (param != null && param.length() > 0) {
            throw new OAException("Action none takes no parameter: " + param);
        }
    }

    public String getShortName() {
        return "none";
    }

    public void perform(Clustor c, VLog vlog) {
    }
}
