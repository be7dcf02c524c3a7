package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.interop.InteropEval;
import beldetia.util.hitfinder.HitFinder;

/**
 * A structure is a hit when the value of the Chemical Terms expression of the
 * scan satisfies the scan's predicate.
 */
public class EvalHitFinder implements HitFinder<String> {

    private final EvalChemTermInfo evalInfo;
    private final InteropEval evaluator = new InteropEval();

    public EvalHitFinder(EvalChemTermInfo evalInfo) {
        this.evalInfo = evalInfo;
    }

    @Override
    public boolean isHit(String structure) throws Exception {
        if (structure == null) {
            return false;
        }
        Object value = evaluator.evaluate(structure, null, evalInfo.getEvalOptions(), null, false, true);
        return TableScanBaseImpl.satisfies(evalInfo.getPredicateInfo(), value == null ? null : value.toString());
    }
}
