package org.tornenex.genee.cmdline;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;

/**
 * The two ways of joining MAF files: one column per file, named after the file, or one row per
 * sample, named by its barcode.
 */
public class MafToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void addSamples(MafConcat concat) throws Exception {
        for (String name : new String[] { "s1.maf.txt", "s2.maf.txt" }) {
            File f = new File(tmp.getRoot(), name);
            try (InputStream is = getClass().getResourceAsStream(name)) {
                Files.copy(is, f.toPath());
            }
            concat.add(f.getPath());
        }
    }

    @Test
    public void mafToGctMarksEachSiteOfEachSample() throws Exception {
        MafToGct concat = new MafToGct();
        addSamples(concat);
        File out = new File(tmp.getRoot(), "sites.gct");
        concat.save(out.getPath());
        Dataset d = ProjectIO.readProject(out.getPath()).getOriginalDataset();
        assertEquals("s2", d.getColumnMetadata().getValue(1, "id"));
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < d.getRowCount(); i++) {
            rows.add(d.getRowMetadata().getValue(i, "Hugo_Symbol") + " "
                    + d.getRowMetadata().getValue(i, "Variant_Classification") + " " + d.getValue(i, 0) + " "
                    + d.getValue(i, 1));
        }
        Collections.sort(rows);
        // the site repeated in s1 is one row, shared with s2
        assertEquals("[EGFR Silent 0.0 1.0, KRAS Missense_Mutation 1.0 0.0, TP53 Missense_Mutation 1.0 1.0]",
                rows.toString());
    }

    @Test
    public void mafToSampleInfoWritesTheFirstChangeGivenPerGene() throws Exception {
        MafToSampleInfo concat = new MafToSampleInfo();
        addSamples(concat);
        File out = new File(tmp.getRoot(), "info");
        concat.save(out.getPath());
        List<String> lines = Files.readAllLines(new File(out.getPath() + ".maf.txt").toPath());
        Collections.sort(lines);
        assertEquals("[Id\tEGFR\tKRAS\tTP53, T1\t\tg.chr12:25398284C>A\tp.R273H, T2\tSilent\t\tp.R273H]",
                lines.toString());
    }
}
