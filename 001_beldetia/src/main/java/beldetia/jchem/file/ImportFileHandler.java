package beldetia.jchem.file;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Reads the records of a structure file for an import: the structure text and
 * the data fields the table takes.
 */
public class ImportFileHandler {

    /** Pseudo field holding the name of the molecule. */
    public static final String MOLECULE_NAME_FIELD = "[Molecule name]";

    private final MRecordReader reader;
    private final List<String> legalFieldNames;
    private final String format;

    /**
     * @param is the file
     * @param legalFieldNames the fields (upper case file field names, or
     * {@link #MOLECULE_NAME_FIELD}) that the records keep
     * @param fileName the path of the file, may be null
     * @throws IOException if the file cannot be read
     */
    public ImportFileHandler(InputStream is, Vector<String> legalFieldNames, String fileName)
            throws IOException {
        MolInputStream mis = new MolInputStream(is);
        this.format = mis.getFormat();
        this.reader = MFileFormatUtil.createRecordReader(mis, null);
        this.legalFieldNames = new ArrayList<String>(legalFieldNames);
    }

    /**
     * Reads the next record.
     *
     * @return the record, null at the end of the file
     * @throws IOException on read error
     * @throws MRecordParseException if the record cannot be parsed
     */
    public MolRecord getRecord() throws IOException, MRecordParseException {
        MRecord mr = reader.nextRecord();
        if (mr == null) {
            return null;
        }
        MolRecord record = new MolRecord(mr);
        MPropertyContainer props = mr.getPropertyContainer();
        if (props != null) {
            for (String key : props.getKeys()) {
                String name = key.toUpperCase();
                if (legalFieldNames.contains(name)) {
                    Object value = props.getObject(key);
                    record.addField(new FieldData(name, value == null ? null : value.toString()));
                }
            }
        }
        if (legalFieldNames.contains(MOLECULE_NAME_FIELD)) {
            record.addField(new FieldData(MOLECULE_NAME_FIELD, moleculeName(mr.getString(), format)));
        }
        return record;
    }

    /**
     * The name of a structure: the first line of MDL formats, the text after
     * the structure of one line formats.
     */
    static String moleculeName(String text, String format) {
        if (text == null) {
            return null;
        }
        if (FileInfo.isSmilesFormat(FileInfo.getFormat(format))) {
            String line = text.trim();
            int sp = line.indexOf(' ');
            int tab = line.indexOf('\t');
            int ws = (sp < 0 || (tab >= 0 && tab < sp)) ? tab : sp;
            return ws < 0 ? null : line.substring(ws + 1).trim();
        }
        int nl = text.indexOf('\n');
        String first = (nl < 0) ? text : text.substring(0, nl);
        return first.trim();
    }

    /**
     * Examines the first records of a file.
     *
     * @param bis the file
     * @param pw progress writer, may be null
     * @param linesToCheck number of records to examine, 0 or less for all
     * @return the format and field names of the file
     */
    public static FileInfo collectFileInfo(BufferedInputStream bis, ProgressWriter pw,
            int linesToCheck) throws IOException, MRecordParseException {
        return collectFileInfo(bis, pw, linesToCheck, null);
    }

    /**
     * Examines the first records of a file.
     *
     * @param bis the file
     * @param pw progress writer, may be null
     * @param linesToCheck number of records to examine, 0 or less for all
     * @param path the path of the file, may be null
     * @return the format and field names of the file
     */
    public static FileInfo collectFileInfo(BufferedInputStream bis, ProgressWriter pw,
            int linesToCheck, String path) throws IOException, MRecordParseException {
        MolInputStream mis = new MolInputStream(bis);
        FileInfo info = new FileInfo(mis.getFormat(), path);
        MRecordReader reader = MFileFormatUtil.createRecordReader(mis, null);
        MRecord mr;
        while ((linesToCheck <= 0 || info.getRecordCount() < linesToCheck)
                && (pw == null || !pw.isCanceled())
                && (mr = reader.nextRecord()) != null) {
            MPropertyContainer props = mr.getPropertyContainer();
            List<String> keys = new ArrayList<String>();
            if (props != null) {
                for (String key : props.getKeys()) {
                    keys.add(key);
                }
            }
            info.addRecord(keys);
            if (pw != null) {
                pw.setProgress(info.getRecordCount());
            }
        }
        return info;
    }
}
