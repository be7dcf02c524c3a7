/*
 * Collects upgrade steps in the order they are added and performs them in that order. A step that
 * throws stops execute and leaves the later steps unrun. toString numbers the steps from 1, one
 * per line.
 */
package beldetia.jchem.cartridge.install.schema;

import java.util.ArrayList;
import java.util.List;

public class UpgradePlan {
    private List<UpgradeStep> plan = new ArrayList<UpgradeStep>();
    
    void addSteps(List<UpgradeStep> steps) {
        plan.addAll(steps);
    }
    
    public void execute() throws Exception {
        for(UpgradeStep step : plan) {
            step.perform();
        }
    }
    
    @Override
    public String toString() {
        String LS = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        int i = 1;
        for(UpgradeStep step : plan) {
            if (sb.length() > 0) {
                sb.append(LS);
            }
            sb.append("#").append(i).append(": ").append(step.toString());
            i++;
        }
        return sb.toString();
    }
}
