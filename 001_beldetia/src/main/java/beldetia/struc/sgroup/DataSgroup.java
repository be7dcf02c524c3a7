package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * Data attached to atoms: a named field with a value, units and a query operator.
 */
public class DataSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String data;
    private String units;
    private String queryOp;
    private char tag = ' ';
    private String fieldType;
    private boolean unitDisplayed;
    private beldetia.struc.DPoint3 absoluteXY;

    public DataSgroup(Molecule parent) {
        super(parent, ST_DATA);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String s) {
        fieldName = s;
    }

    public String getData() {
        return data;
    }

    public void setData(String s) {
        data = s;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String s) {
        units = s;
    }

    public String getQueryOp() {
        return queryOp;
    }

    public void setQueryOp(String s) {
        queryOp = s;
    }

    /**
     * Returns the one-character tag of the data, ' ' if there is none.
     */
    public char getTag() {
        return tag;
    }

    public void setTag(char c) {
        tag = c;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String s) {
        fieldType = s;
    }

    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    public void setUnitDisplayed(boolean b) {
        unitDisplayed = b;
    }

    /**
     * Returns where the data is shown (absolute coordinates), null if at the atoms.
     */
    public beldetia.struc.DPoint3 getAbsoluteXY() {
        return absoluteXY;
    }

    public void setAbsoluteXY(beldetia.struc.DPoint3 p) {
        absoluteXY = p;
    }

    @Override
    protected Sgroup newInstance(Molecule m) {
        return new DataSgroup(m);
    }

    @Override
    protected void copyTo(Sgroup sg) {
        super.copyTo(sg);
        DataSgroup d = (DataSgroup) sg;
        d.fieldName = fieldName;
        d.data = data;
        d.units = units;
        d.queryOp = queryOp;
        d.tag = tag;
        d.fieldType = fieldType;
        d.unitDisplayed = unitDisplayed;
        d.absoluteXY = absoluteXY;
    }
}
