package org.tornenex.genee.io.matrix.geneset;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tornenex.genee.io.util.CommentCharReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.geneset.DefaultGeneSet;
import org.tornenex.genee.matrix.geneset.DefaultGeneSetMatrix;
import org.tornenex.genee.matrix.geneset.GeneSetMatrix;

/**
 * Parse a GRP file.
 * 
 *
 */

public class GrpReader implements GeneSetMatrixReader {
    /**
     * Read the contents of a GRP file.
     *
     * @param   filename    The name of the file.
     *
     * @return  A GeneSetMatrix.
     *
     * @throws  java.io.IOException    If an I/O error occurs.
     */
    @Override
    public GeneSetMatrix read(String filename) throws IOException {
        BufferedReader br=null;

        try {
            br=new CommentCharReader(IOUtil.getBufferedReader(filename));
            String s=null;
            Set<String> ids=new LinkedHashSet<>();

            while((s=br.readLine())!=null){
                // Trimming happens first, so an indented '#' line is still skipped as a comment.
                s=s.trim(); //trim leading and trailing space
                if(!s.equals("") && s.charAt(0)!='#'){
                    // Keeps file order and drops duplicate ids.
                    ids.add(s);
                }
            }

            // The base file name is used both as the set's name and as the matrix name; the set
            // gets no description.
            String name=IOUtil.getBaseFileName(filename);
            DefaultGeneSet set=new DefaultGeneSet(name, ids);
            List<GeneSet> sets=new ArrayList<>();
            sets.add(set);

            return new DefaultGeneSetMatrix(name, sets);
        } finally {
            if(br!=null) br.close();
        }
    }
}
