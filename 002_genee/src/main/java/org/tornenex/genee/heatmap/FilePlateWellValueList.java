/*
 * Keeps FilePlateWellValue entries in insertion order and exposes them as a read-only FloatList of
 * their values, plus a tooltip map in which each key joins the file's last path component, the
 * plate and the well, mapped to the formatted value.
 */
package org.tornenex.genee.heatmap;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.FloatList;

public class FilePlateWellValueList implements ToolTipSupplier, FloatList {

    private List<FilePlateWellValue> list = new ArrayList<>();

    public void add(FilePlateWellValue filePlateWellValue) {
        this.list.add(filePlateWellValue);
    }

    public float getValue(int index) {
        return list.get(index).getValue();
    }

    public Map<String,String> getToolTipText() {
        Map<String,String> tip = new LinkedHashMap<>();
        // Entries with the same file name, plate and well share one key, so a later value
        // overwrites an earlier one. LinkedHashMap otherwise keeps index order.
        int size = size();
        for (int i = 0; i < size; i++) {
            FilePlateWellValue val = list.get(i);
            String file = new File(val.getFile()).getName();
            tip.put(file + " " + val.getPlate() + " " + val.getWell(), Formatter.format(val.getValue()));
        }
        return tip;
    }

    /**
     * The list is read-only through FloatList, so setValue always throws.
     */
    @Override
    public void setValue(int index, float value) {
        throw new UnsupportedOperationException();
    }

    public int size() {
        return list.size();
    }

}
