package org.tornenex.genee.math.adjust;

import org.tornenex.genee.math.stat.function.FloatListFunction;
import org.tornenex.genee.matrix.FloatList;

/**
 * Raises every element below the floor to the floor, in place. NaN stays NaN. The return value is
 * always 0.
 */
public class Floor implements FloatListFunction {
    private float floor;

    @Override
    public float evaluate(FloatList list) {
        for (int j = 0, length = list.size(); j < length; j++) {
            if (list.getValue(j) < floor) {
                list.setValue(j, floor);
            }
        }
        return 0;
    }

    public void setFloor(float floor) {
        this.floor = floor;
    }

    @Override
    public String toString() {
        return "Floor " + floor;
    }
}
