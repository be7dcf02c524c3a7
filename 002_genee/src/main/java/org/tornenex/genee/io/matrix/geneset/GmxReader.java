package org.tornenex.genee.io.matrix.geneset;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.geneset.DefaultGeneSet;
import org.tornenex.genee.matrix.geneset.DefaultGeneSetMatrix;
import org.tornenex.genee.matrix.geneset.GeneSetMatrix;

/**
 * Read a GMX file: one set per column, the first row holding the names, the second the
 * descriptions and each further row the next member of every set. Empty cells are skipped.
 */
public class GmxReader implements GeneSetMatrixReader {
    @Override
    public GeneSetMatrix read(String filename) throws IOException {
        BufferedReader br=null;

        try {
            br=IOUtil.getBufferedReader(filename);
            String namesLine=br.readLine();
            if(namesLine==null) throw new IOException("Missing names line in "+filename+".");
            String[] names=namesLine.split("\t", -1);
            String descriptionsLine=br.readLine();
            String[] descriptions=descriptionsLine==null ? new String[0] : descriptionsLine.split("\t", -1);
            List<Set<String>> members=new ArrayList<>();
            for(int i=0; i<names.length; i++) members.add(new LinkedHashSet<String>());

            String s;
            while((s=br.readLine())!=null){
                String[] tokens=s.split("\t", -1);
                for(int i=0; i<tokens.length && i<names.length; i++){
                    String id=tokens[i].trim();
                    if(!id.equals("")) members.get(i).add(id);
                }
            }

            List<GeneSet> gsets=new ArrayList<>();
            for(int i=0; i<names.length; i++){
                String description=i<descriptions.length ? descriptions[i].trim() : "";
                gsets.add(new DefaultGeneSet(names[i].trim(), description, members.get(i)));
            }
            return new DefaultGeneSetMatrix(IOUtil.getName(filename), gsets);
        } finally {
            if(br!=null) br.close();
        }
    }
}
