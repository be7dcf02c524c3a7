/*
 * Writes gene sets in GMT layout, one tab-separated line per set, in the form GmtReader parses
 * back.
 */
package org.tornenex.genee.io.matrix.geneset;

import java.io.PrintWriter;

import org.tornenex.genee.matrix.geneset.GeneSetMatrix;

/**
 * Write a GeneSetMatrix to a GMT file.
 *
 *
 */

public class GmtWriter implements GeneSetMatrixWriter {
    /**
     * {@inheritDoc}
     */
    @Override
    public void save(GeneSetMatrix gm, PrintWriter pw){
        for(int i=0; i<gm.getNumGeneSets(); i++){
            GeneSet gset=gm.get(i);

            //name
            pw.print(gset.getName());

            //description
            pw.print("\t");
            // The tab before the description is always printed, so a null description becomes an
            // empty field and members still start at the third column.
            String description=gset.getDescription();
            if(description==null) description="";
            pw.print(description);

            //member ids
            for(String id : gset.getMembers()){
                pw.print('\t');
                pw.print(id);
            }
            pw.print('\n');
        }
    }
}
