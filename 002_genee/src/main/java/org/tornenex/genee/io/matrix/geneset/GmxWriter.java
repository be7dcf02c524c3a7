/*
 * Writes gene sets in column layout. Row one holds the names and row two the descriptions. Each
 * later row holds the next member of every set, so set i fills column i.
 */
package org.tornenex.genee.io.matrix.geneset;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.tornenex.genee.matrix.geneset.GeneSetMatrix;

/**
 * Write a GeneSetMatrix to a GMX file.
 *
 *
 */

public class GmxWriter implements GeneSetMatrixWriter {
    /**
     * {@inheritDoc}
     */
    @Override
    public void save(GeneSetMatrix matrix, PrintWriter pw) {
        int nsets=matrix.getNumGeneSets();

        //first print the names
        for(int i=0; i<nsets; i++){
            GeneSet gset=matrix.get(i);
            if(i>0) pw.print("\t");
            pw.print(gset.getName());
        }

        pw.println();

        //after that, print the descriptions
        for(int i=0; i<nsets; i++){
            GeneSet gset=matrix.get(i);
            String desc=gset.getDescription();
            if(desc==null) desc="";
            if(i>0) pw.print("\t");
            pw.print(desc);
        }

        pw.println();

        //and after that, print the ids
        int maxSize=0;
        // Members are copied into lists because each row needs index access to the k-th member of
        // every set.
        List<String>[] lists=new List[nsets];

        for(int i=0; i<nsets; i++){
            GeneSet gset=matrix.get(i);
            maxSize=Math.max(maxSize, gset.size());
            lists[i]=new ArrayList<>(gset.getMembers());
        }

        for(int index=0; index<maxSize; index++){
            for(int i=0; i<nsets; i++){
                List<String> gset=lists[i];
                if(i>0) pw.print("\t");
                // A set with fewer members leaves an empty cell but keeps its tab, so columns stay
                // aligned. With sets of 3 and 1 members, member rows two and three each print an
                // id and a lone tab.
                if(index<gset.size()) pw.print(gset.get(index));
            }
            pw.println();
        }
    }
}
