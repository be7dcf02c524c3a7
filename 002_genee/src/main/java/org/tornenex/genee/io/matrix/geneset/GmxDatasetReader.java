/*
 * Opens a GMX gene set file as a Project: GeneSetIO parses it, then the sets become a Dataset
 * inside a DefaultProject.
 */
package org.tornenex.genee.io.matrix.geneset;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.ProjectReader;

public class GmxDatasetReader implements ProjectReader {
    private List<String> suffixes=Collections.unmodifiableList(Arrays.asList("gmx"));

    @Override
    public List<String> getFileSuffixes(){
        return suffixes;
    }

    @Override
    public String getFormatName(){
        return "gmx";
    }

    @Override
    public Project read(String filename) throws IOException {
        // GeneSetIO picks the parser by extension. The Dataset gets one row per distinct member id
        // and one column per set, with 1 where the id belongs.
        return new DefaultProject(GeneSetIO.toDataset(GeneSetIO.readGeneSetMatrix(filename)));
    }

}
