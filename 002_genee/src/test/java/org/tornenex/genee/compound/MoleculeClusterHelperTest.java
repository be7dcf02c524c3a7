package org.tornenex.genee.compound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.tornenex.genee.matrix.Dataset;

import beldetia.struc.Molecule;

public class MoleculeClusterHelperTest {

    /**
     * The molecules of a structure file are clustered on their Tanimoto distances: a symmetric
     * matrix with zeros on the diagonal, its rows carrying the molecules, and a dendrogram.
     */
    @Test
    public void clustersMoleculesByTanimotoDistance() throws Exception {
        File sdf = File.createTempFile("mols", ".sdf");
        try (InputStream is = getClass().getResourceAsStream("/org/tornenex/genee/cmap/mols.sdf")) {
            Files.copy(is, sdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        List<Molecule> molecules = MoleculeUtil.read(sdf);
        assertEquals(2, molecules.size());
        MoleculeClusterHelper helper = new MoleculeClusterHelper(molecules);
        helper.cluster();
        Dataset distances = helper.getDataset();
        assertEquals(2, distances.getRowCount());
        assertEquals(0f, distances.getValue(0, 0), 1e-6f);
        assertEquals(distances.getValue(0, 1), distances.getValue(1, 0), 1e-6f);
        assertTrue(distances.getValue(0, 1) > 0 && distances.getValue(0, 1) < 1);
        assertTrue(distances.getRowMetadata().get("Molecule").getValue(0) instanceof Molecule);
        assertNotNull(helper.getDendrogram());
    }
}
