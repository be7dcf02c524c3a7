package beldetia.jchem.file;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes records in JTF, the delimited table format of structure tables: a
 * header row with the field names, then one row per record. The structure
 * column, CD_STRUCTURE, holds the structure Base64 encoded (as the record
 * carries it). A value containing the delimiter, the quotation mark or a line
 * break is quoted, with the quotation mark doubled inside.
 */
public class JTFExporter {

    private final Writer out;
    private final String eol;
    private final String delimiter;
    private final String quotation;
    private final boolean withStructure;
    private boolean headerWritten = false;

    /**
     * @param os the output
     * @param eol the line separator
     * @param delimiter the field separator
     * @param quotation the quotation mark
     * @param withStructure whether the structure column is written
     */
    public JTFExporter(OutputStream os, String eol, String delimiter, String quotation,
            boolean withStructure) {
        this.out = new OutputStreamWriter(os);
        this.eol = (eol == null) ? System.getProperty("line.separator") : eol;
        this.delimiter = delimiter;
        this.quotation = quotation;
        this.withStructure = withStructure;
    }

    /**
     * Writes a record; the first record gives the header.
     */
    public void write(MolRecord record) throws IOException {
        if (!headerWritten) {
            StringBuilder header = new StringBuilder();
            if (withStructure) {
                header.append("CD_STRUCTURE");
            }
            for (int i = 0; i < record.getFieldCount(); i++) {
                if (header.length() > 0 || i > 0) {
                    header.append(delimiter);
                }
                header.append(quote(record.getField(i).getName()));
            }
            out.write(header.toString());
            out.write(eol);
            headerWritten = true;
        }
        StringBuilder row = new StringBuilder();
        if (withStructure) {
            row.append(quote(record.getMolfile()));
        }
        for (int i = 0; i < record.getFieldCount(); i++) {
            if (withStructure || i > 0) {
                row.append(delimiter);
            }
            row.append(quote(record.getField(i).getValue()));
        }
        out.write(row.toString());
        out.write(eol);
    }

    private String quote(String value) {
        if (value == null) {
            return "";
        }
        if (quotation == null || quotation.length() == 0) {
            return value;
        }
        if (value.contains(delimiter) || value.contains(quotation)
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            return quotation + value.replace(quotation, quotation + quotation) + quotation;
        }
        return value;
    }

    /** Flushes the output; the stream itself stays open. */
    public void close() throws IOException {
        out.flush();
    }
}
