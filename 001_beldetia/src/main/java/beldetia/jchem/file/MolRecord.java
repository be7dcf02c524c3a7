package beldetia.jchem.file;

import beldetia.marvin.io.MRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A structure with its fields, as read from a file or from a table row.
 */
public class MolRecord {

    private String molfile;
    private final MRecord mRecord;
    private final List<FieldData> fields = new ArrayList<FieldData>();

    /**
     * A record built field by field, e.g. from a table row.
     *
     * @param molfile the structure as text
     */
    public MolRecord(String molfile) {
        this.molfile = molfile;
        this.mRecord = null;
    }

    /**
     * A record read from a file.
     *
     * @param mRecord the record as read
     */
    public MolRecord(MRecord mRecord) {
        this.molfile = mRecord.getString();
        this.mRecord = mRecord;
    }

    /** The structure as text. */
    public String getMolfile() {
        return molfile;
    }

    public void setMolfile(String molfile) {
        this.molfile = molfile;
    }

    /** The record as read from the file, null for records built otherwise. */
    public MRecord getMRecord() {
        return mRecord;
    }

    public void addField(FieldData field) {
        fields.add(field);
    }

    public int getFieldCount() {
        return fields.size();
    }

    public FieldData getField(int i) {
        return fields.get(i);
    }
}
