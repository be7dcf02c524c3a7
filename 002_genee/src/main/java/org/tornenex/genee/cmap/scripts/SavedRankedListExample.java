/*
 * Renders a ranked-list component for 1000 random scores and saves it as test.png in the working
 * directory. Each score lies in [0, 100) and is negated with probability one half. The scores
 * become a single-column dataset ranked on column 0. The filter collection is shared between the
 * highlight track and the later setInstanceIds call, which marks instances 10 and 90 after the
 * component has been built.
 */
package org.tornenex.genee.cmap.scripts;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.tornenex.genee.category.DefaultVectorColorModel;
import org.tornenex.genee.cmap.rankedlist.HighlightTrack;
import org.tornenex.genee.cmap.rankedlist.RankedListComponent;
import org.tornenex.genee.cmap.rankedlist.RankedListFilterCollection;
import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.matrix.ColumnMajorArray1DDataset;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.rankedlist.DatasetRankedList;
import org.tornenex.genee.matrix.rankedlist.RankedList;

public class SavedRankedListExample {
    public static void main(String[] args) throws IOException {

        final float[] scores = new float[1000];

        for (int i = 0; i < scores.length; ++i) {
            scores[i] = (float) (Math.random() * 100f);
            if (Math.random() > 0.5f) {
                scores[i] = -scores[i];
            }
        }

        final Dataset dataset = new ColumnMajorArray1DDataset("", scores.length, 1, scores);
        final RankedList rankedList = new DatasetRankedList(dataset, 0, null);

        final RankedListFilterCollection coll = new RankedListFilterCollection();

        final RankedListComponent component = new RankedListComponent(rankedList, new HighlightTrack(coll, new DefaultVectorColorModel()));
        // Rank labels are switched on before the image is rendered.
        component.setDrawRanks(true);

        coll.setInstanceIds(new HashSet<Integer>(Arrays.asList(10, 90)));

        ImageUtil.saveImage(component, "png", new File("test.png"), false);
    }
}
