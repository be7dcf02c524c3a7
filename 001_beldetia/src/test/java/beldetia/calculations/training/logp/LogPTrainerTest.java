package beldetia.calculations.training.logp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.training.AtomicContributionBasedPredictor;
import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LogPTrainerTest {

    /** Least squares through the SVD of the training result. */
    private static class SVDFit implements FittingAlgorithm<SVDTrainingResult> {
        private DescriptorMatrix m;
        private double[] y;

        public void setDescriptorMatrix(DescriptorMatrix m) {
            this.m = m;
        }

        public void setExperimentalValues(double[] y) {
            this.y = y;
        }

        public SVDTrainingResult getResult() {
            double[][] x = new double[m.getRowCount()][];
            for (int i = 0; i < x.length; i++) {
                x[i] = m.getRow(i);
            }
            return new SVDTrainingResult(x, y);
        }

        public float getProgress() {
            return 1;
        }
    }

    private static Molecule mol(String smiles, double logP) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.setProperty("logP", Double.toString(logP));
        return m;
    }

    /**
     * Without the built-in set, a training of atom contributions is saved under a project and
     * predicts new molecules from the saved parameters; the values here are additive (CH3 0.7,
     * CH2 0.5, OH -1.0), so they are fitted exactly.
     */
    @Test
    public void trainSaveAndPredict() throws Exception {
        File dot = Files.createTempDirectory("dot").toFile();
        String oldDot = System.setProperty(DotfileUtil.DOTDIR_PROPERTY, dot.getPath());
        try {
            LogPTrainer trainer = new LogPTrainer(new SVDFit(), new DescriptorMatrix());
            assertFalse(trainer.addPrimerData());
            assertFalse(trainer.isPrimerDataAdded());
            trainer.add(mol("CC", 1.4), "logP");
            trainer.add(mol("CCC", 1.9), "logP");
            trainer.add(mol("CO", -0.3), "logP");
            trainer.add(mol("CCO", 0.2), "logP");
            trainer.add(mol("CCCO", 0.7), "logP");
            trainer.saveResults("proj", "alcohols");
            assertEquals(1, LogPTrainer.getIJCParameterFiles("proj").length);
            assertEquals(0, LogPTrainer.getNonIJCParameterFiles().length);

            AtomicContributionBasedPredictor predictor = new AtomicContributionBasedPredictor();
            predictor.setTrainingResults(LogPTrainer.loadParameters("proj", "alcohols"));
            double[] res = predictor.predictWithError(MolImporter.importMol("CCCCO"));
            assertEquals(1.2, res[0], 1e-6);
            assertTrue(res[1] >= 0);
        } finally {
            if (oldDot == null) {
                System.clearProperty(DotfileUtil.DOTDIR_PROPERTY);
            } else {
                System.setProperty(DotfileUtil.DOTDIR_PROPERTY, oldDot);
            }
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void nonNumericValueRejected() throws Exception {
        Molecule m = mol("CC", 0);
        m.setProperty("logP", "high");
        new LogPTrainer(new SVDFit(), new DescriptorMatrix()).add(m, "logP");
    }
}
