package org.tornenex.genee.cmdline;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

public class SubsetGctxTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsTheListedRowsAndColumnsInListOrder() throws Exception {
        RowMajorArray2DDataset d = new RowMajorArray2DDataset("d", new float[][] { { 1, 2, 3 }, { 4, 5, 6 }, { 7, 8, 9 } });
        Vector rows = MetadataUtil.addRowVector(d.getRowMetadata(), "id", String.class);
        Vector columns = MetadataUtil.addColumnVector(d.getColumnMetadata(), "id", String.class);
        for (int i = 0; i < 3; i++) {
            rows.setValue(i, "r" + i);
            columns.setValue(i, "c" + i);
        }
        String in = ProjectIO.writeProject(new DefaultProject(d), "gctx", new File(tmp.getRoot(), "in").getPath());
        File rowGrp = new File(tmp.getRoot(), "rows.grp");
        Files.write(rowGrp.toPath(), "r2\nmissing\nr0\n".getBytes(StandardCharsets.UTF_8));
        File columnGrp = new File(tmp.getRoot(), "columns.grp");
        Files.write(columnGrp.toPath(), "c1\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out.gctx");
        SubsetGctx.main(new String[] { "-i", in, "-o", out.getPath(), "--rowSpace", rowGrp.getPath(), "--columnSpace",
                columnGrp.getPath() });
        Dataset subset = ProjectIO.readProject(out.getPath()).getOriginalDataset();
        assertEquals(2, subset.getRowCount());
        assertEquals(1, subset.getColumnCount());
        assertEquals("r2", subset.getRowMetadata().getValue(0, "id"));
        assertEquals(8f, subset.getValue(0, 0), 0);
        assertEquals(2f, subset.getValue(1, 0), 0);
    }

    @Test
    public void numericIdsAreChosenByTheirText() throws Exception {
        RowMajorArray2DDataset d = new RowMajorArray2DDataset("d", new float[][] { { 1 }, { 2 } });
        Vector rows = MetadataUtil.addRowVector(d.getRowMetadata(), "id", Double.class);
        rows.setValue(0, 7157.0);
        rows.setValue(1, 672.0);
        MetadataUtil.addColumnVector(d.getColumnMetadata(), "id", String.class).setValue(0, "c0");
        String in = ProjectIO.writeProject(new DefaultProject(d), "gctx", new File(tmp.getRoot(), "in").getPath());
        File rowGrp = new File(tmp.getRoot(), "rows.grp");
        Files.write(rowGrp.toPath(), "672\n".getBytes(StandardCharsets.UTF_8));
        File columnGrp = new File(tmp.getRoot(), "columns.grp");
        Files.write(columnGrp.toPath(), "c0\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out.gctx");
        SubsetGctx.main(new String[] { "-i", in, "-o", out.getPath(), "--rowSpace", rowGrp.getPath(), "--columnSpace",
                columnGrp.getPath() });
        assertEquals(2f, ProjectIO.readProject(out.getPath()).getOriginalDataset().getValue(0, 0), 0);
    }
}
