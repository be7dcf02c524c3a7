/*
 * Reads a table with one record per line, splitting the header row and the data rows with the JTF
 * field splitter. parseFields pairs each column with the header name at the same index. The
 * CD_STRUCTURE column becomes the record's structure source, and every other named column is
 * stored as a string property. nextRecord then Base64-decodes the record string into the record's
 * molecule bytes.
 */
package beldetia.marvin.io.formats.jtf;

import beldetia.common.util.Base64Util;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.SingleLineRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

public class JTFRecordReader extends SingleLineRecordReader{

    
    public JTFRecordReader(InputStream istr, String opts) throws IOException{
        super(istr, opts);
    }

    
    protected String[] parseFieldNamesFromHeaderRow(String firstRow){
        return MFileFormatUtil.getJTFFields(firstRow);
    }


    protected String parseFields(String line, MPropertyContainer pc){
        String[] fields = MFileFormatUtil.getJTFFields(line);
        String source = null;
        for(int x = 0; x < fields.length; x++){
            String field = fields[x];
            // Columns past the header are dropped, e.g. a 5-field row under a 3-name header stores
            // only fields 0 to 2.
            if(x < fieldNames.length){
                String fieldName = fieldNames[x];
                if(fieldName.equals("CD_STRUCTURE")){
                    source = field;
                }else{
                    pc.setString(fieldName, field);
                }
            }
        }
        return source;
    }
    

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException{
        // the structure source is stored Base64 encoded
        MRecord record = super.nextRecord();
        if(record != null){
            String source = record.getString();
            byte[] bytes = Base64Util.decode(source);
            record.setMolBytes(bytes);
        }
        return record;
    }
}
