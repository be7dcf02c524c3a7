/*
 * Runs one showSteps right after init so the starting geometry is emitted once; later showSteps
 * calls just pass to the base class.
 */
package beldetia.marvin.alignment;

import java.util.List;

class VisualizerWithMPlayer extends Visualizer
{
    @Override
    public void init(List<AlignmentMolecule> am, List<? extends Interaction> external) {
        super.init(am, external);        
        super.showSteps();
    }

    @Override
    public void showSteps() {
       super.showSteps();
    }
    
}
