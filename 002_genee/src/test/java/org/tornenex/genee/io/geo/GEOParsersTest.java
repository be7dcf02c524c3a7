package org.tornenex.genee.io.geo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.io.csv.AnnotationFile;
import org.tornenex.genee.io.magetab.IdfReader;
import org.tornenex.genee.io.magetab.SdrfReader;
import org.tornenex.genee.matrix.Dataset;

/**
 * GEO series matrix and SOFT family files, MAGE-TAB idf/sdrf and an annotation csv, from small
 * local files.
 */
public class GEOParsersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void seriesMatrix() throws Exception {
        File f = write("GSE1_series_matrix.txt", "!Series_title\t\"A study\"\n"
                + "!Sample_title\t\"s one\"\t\"s two\"\n"
                + "!Sample_characteristics_ch1\t\"tissue: liver\"\t\"tissue: lung\"\n"
                + "!series_matrix_table_begin\n\"ID_REF\"\t\"GSM1\"\t\"GSM2\"\n"
                + "\"p1\"\t1.5\t2\n\"p2\"\tnull\t4\n!series_matrix_table_end\n");
        Dataset d = GEOSeriesMatrixParser.read(f, true);
        assertEquals(2, d.getRowCount());
        assertEquals("p2", d.getRowMetadata().getValue(1, "id"));
        assertEquals(4f, d.getValue(1, 1), 0);
        assertTrue(Float.isNaN(d.getValue(1, 0)));
        assertEquals("A study", d.getProperty("Series_title"));
        assertEquals("lung", d.getColumnMetadata().getValue(1, "tissue"));
    }

    @Test
    public void softFamilyFile() throws Exception {
        File f = write("GSE2_family.soft", "^SERIES = GSE2\n!Series_sample_id = GSM1\n!Series_sample_id = GSM2\n"
                + "^PLATFORM = GPL1\n!Platform_data_row_count = 2\n!platform_table_begin\nID\tSYMBOL\na\tA1\nb\tB1\n"
                + "!platform_table_end\n"
                + "^SAMPLE = GSM2\n!Sample_characteristics_ch1 = dose: 10\n!sample_table_begin\nID_REF\tVALUE\nb\t7\na\t3\n"
                + "!sample_table_end\n"
                + "^SAMPLE = GSM1\n!Sample_characteristics_ch1 = dose: 0\n!sample_table_begin\nID_REF\tVALUE\na\t1\n"
                + "!sample_table_end\n");
        GEOSeriesParser parser = new GEOSeriesParser(f.getPath(), false);
        assertArrayEquals(new String[] { "GSM1", "GSM2" }, parser.getSampleIds());
        Dataset d = parser.createProject().getOriginalDataset();
        assertEquals(3f, d.getValue(0, 1), 0);
        assertEquals(7f, d.getValue(1, 1), 0);
        assertTrue(Float.isNaN(d.getValue(1, 0)));
        assertEquals("10", d.getColumnMetadata().getValue(1, "dose"));
    }

    @Test
    public void platformSymbolsWithSeparatorsStayWhole() throws Exception {
        File f = write("GPL1.soft", "!Platform_data_row_count = 1\n!platform_table_begin\nID\tSymbol\n"
                + "p1\tDDR1 /// MIR4640\n!platform_table_end\n");
        assertEquals("DDR1 /// MIR4640", new GEOPlatformParser(f.getPath()).getIdToSymbol().get("p1"));
    }

    @Test
    public void mageTabAndAnnotationCsv() throws Exception {
        File idf = write("E-1.idf.txt", "Investigation Title\tA study\nPubMed ID\t\nOther\tx\n");
        Map<String, String> fields = IdfReader.read(idf.getPath());
        assertEquals(1, fields.size());
        assertEquals("A study", fields.get("Investigation Title"));

        File sdrf = write("E-1.sdrf.txt", "Source Name\tCharacteristics [Organism]\tScan Name\n"
                + "s1\thuman\tscan1.CEL\ns2\tmouse\tscan2.CEL\n");
        List<String[]> rows = SdrfReader.read(sdrf.getPath());
        assertArrayEquals(new String[] { "Organism", "Scan Name" }, rows.get(0));
        assertArrayEquals(new String[] { "mouse", "scan2.CEL" }, rows.get(2));

        File csv = write("annot.csv", "##note\nProbe,Symbol,Title\np1,A1BG,alpha\np2,A2M,macro\n");
        AnnotationFile a = new AnnotationFile(csv.getPath(), true, null);
        assertEquals(2, a.getRowCount());
        assertEquals("A2M", a.getParameterValue("p2", 0));
    }
}
