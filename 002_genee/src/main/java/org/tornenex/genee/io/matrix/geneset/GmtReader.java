/*
 * Parses a GMT file into a DefaultGeneSetMatrix named after the file. Each line is one gene set,
 * laid out as tab-separated name, description and member ids.
 */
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
 * Read a GMT file.
 *
 *
 */

public class GmtReader implements GeneSetMatrixReader {
    /**
     * Read the contents of a GMT file.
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
            List<GeneSet> gsets=new ArrayList<>();

            String s;
            while((s=br.readLine())!=null){
                // Only tabs split fields, so names and ids may contain spaces. An empty line
                // reaching here still yields one empty token, giving a set with an empty name and
                // no members.
                String[] tokens=s.split("\t");
                String name=tokens[0].trim();
                String description=tokens.length>1 ? tokens[1].trim() : "";
                // A LinkedHashSet keeps members in file order and drops repeats. For example, the
                // tokens SET, d, A, empty, B, A give members A and B.
                Set<String> ids=new LinkedHashSet<>();

                for(int i=2; i<tokens.length; i++){
                    String geneName=tokens[i].trim();
                    if(!geneName.equals("")) ids.add(geneName);
                }

                GeneSet gset=new DefaultGeneSet(name, description, ids);
                gsets.add(gset);
            }

            return new DefaultGeneSetMatrix(IOUtil.getName(filename), gsets);
        } finally {
            if(br!=null) br.close();
        }
    }
}
