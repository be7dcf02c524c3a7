package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;

import java.util.Properties;

import org.junit.Test;

public class PredictorPluginTest {

    /**
     * An unknown training is recorded as an error; the header names the training and the error
     * column; running refuses without a licence.
     */
    @Test
    public void unknownTrainingAndLicenceCheck() throws Exception {
        PredictorPlugin p = new PredictorPlugin();
        Properties params = new Properties();
        params.setProperty("trainingid", "no-such-training");
        params.setProperty("error", "true");
        p.setParameters(params);
        assertEquals("Training not found. Predictions have to be trained before use.", p.getErrorMessage());
        PredictorPluginOutput out = new PredictorPluginOutput();
        out.setPlugin(p);
        assertEquals("id\tno-such-training\terror", out.getHeader());
        p.setMolecule(MolImporter.importMol("CCO"));
        try {
            p.run();
            fail();
        } catch (LicenseException e) {
            assertEquals("No valid license found for Predictor Plugin.", e.getMessage());
        }
    }

    /**
     * A later call that sets only the precision keeps the unknown training reported as an error.
     */
    @Test
    public void unknownTrainingStaysAnErrorWithoutNewTraining() throws Exception {
        PredictorPlugin p = new PredictorPlugin();
        Properties params = new Properties();
        params.setProperty("trainingid", "no-such-training");
        p.setParameters(params);
        Properties precision = new Properties();
        precision.setProperty("precision", "3");
        p.setParameters(precision);
        assertEquals("Training not found. Predictions have to be trained before use.", p.getErrorMessage());
    }
}
