package org.tornenex.genee.io.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NCBIGeneInfoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsTheTaxonsGenesAndWritesAReport() throws Exception {
        File geneInfo = new File(tmp.getRoot(), "gene_info");
        Files.write(geneInfo.toPath(), ("#Format: tax_id GeneID Symbol LocusTag description (tab is used as a separator)\n"
                + "9606\t1\tA1BG\t-\talpha-1-B glycoprotein\n"
                + "10090\t11287\tPzp\t-\tpregnancy zone protein\n"
                + "96061\t3\tX96\t-\tanother taxon's gene\n"
                + "9606\t2\tA2M\t-\talpha-2-macroglobulin\n").getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "human.txt");
        NCBIGeneInfo.main(new String[] { "--gene_info", geneInfo.getPath(), "-o", out.getPath(), "-t", "9606" });
        assertEquals(Arrays.asList("gene_id\tgene_symbol\tgene_title", "1\tA1BG\talpha-1-B glycoprotein",
                "2\tA2M\talpha-2-macroglobulin"), Files.readAllLines(out.toPath()));
        String report = new String(Files.readAllBytes(new File(tmp.getRoot(), "human_report.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(report, report.contains("TaxonId: 9606"));
    }
}
