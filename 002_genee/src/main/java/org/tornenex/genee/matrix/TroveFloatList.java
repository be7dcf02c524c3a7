package org.tornenex.genee.matrix;

import gnu.trove.list.array.TFloatArrayList;

/**
 * A float list over a Trove list, which is not copied.
 */
public class TroveFloatList implements FloatList {
    private TFloatArrayList list;

    public TroveFloatList(TFloatArrayList list) {
        this.list = list;
    }

    @Override
    public float getValue(int index) {
        return list.getQuick(index);
    }

    @Override
    public void setValue(int index, float value) {
        list.setQuick(index, value);
    }

    @Override
    public int size() {
        return list.size();
    }

    public String toString() {
        return list.toString();
    }
}
