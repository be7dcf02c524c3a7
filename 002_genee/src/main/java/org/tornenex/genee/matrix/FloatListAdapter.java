package org.tornenex.genee.matrix;

/**
 * Passes every call to the wrapped list; subclasses add behaviour.
 */
public class FloatListAdapter implements FloatList {
    protected FloatList list;

    public FloatListAdapter(FloatList list) {
        this.list = list;
    }

    @Override
    public float getValue(int index) {
        return list.getValue(index);
    }

    @Override
    public void setValue(int index, float value) {
        list.setValue(index, value);
    }

    @Override
    public int size() {
        return list.size();
    }

    public String toString() {
        return list.toString();
    }
}
