/*
 * Holds one submitted query: its up/down gene set pair, its CMap result and when it was submitted.
 * The history table reads the pair's name and the date through these getters.
 */
package org.tornenex.genee.cmap.query;

import java.util.Date;

import org.tornenex.genee.cmap.CMapQueryResult;
import org.tornenex.genee.io.matrix.geneset.GeneSetPair;

public class UserCMapQueryResult {

    private GeneSetPair geneSetPair;
    private CMapQueryResult queryResult;
    private Date querySubmittedDate;

    public UserCMapQueryResult(CMapQueryResult queryResult, GeneSetPair geneSetPair, Date querySubmittedDate) {
        this.queryResult = queryResult;
        this.geneSetPair = geneSetPair;
        this.querySubmittedDate = querySubmittedDate;
    }

    /**
     * The name comes from the gene set pair, so a null pair fails here.
     */
    public String getQueryName() {
        return geneSetPair.getName();
    }

    public CMapQueryResult getQueryResult() {
        return queryResult;
    }

    public Date getQuerySubmittedDate() {
        return querySubmittedDate;
    }

    public GeneSetPair getGeneSetPair() {
        return geneSetPair;
    }
}
