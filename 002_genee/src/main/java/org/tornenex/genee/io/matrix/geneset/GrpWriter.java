/*
 * Writes the members of a single gene set as a GRP file, one per line; a matrix holding more than
 * one set is rejected.
 */
package org.tornenex.genee.io.matrix.geneset;

import java.io.PrintWriter;

import org.tornenex.genee.matrix.geneset.GeneSetMatrix;

/**
 * Write a GeneSetMatrix in the GRP file format.
 * 
 *
 */

public class GrpWriter implements GeneSetMatrixWriter {
    
    @Override
    public void save(GeneSetMatrix matrix, PrintWriter pw){
        int nsets=matrix.getNumGeneSets();
        if(nsets>1) throw new IllegalArgumentException();

        GeneSet set=matrix.get(0);

        for(String s : set.getMembers()){
            pw.println(s);
        }
    }

}
