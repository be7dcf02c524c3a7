/*
 * Wraps a cheminformatics library for reading, standardizing, exporting and comparing molecules. A
 * static initializer runs init() once on class load: for some users it sets a license file and
 * resolves the Molecule class, and for every user it builds the shared Standardizer from a bundled
 * XML resource. Reading from a file or a string passes every molecule through standardize before
 * returning it. The pairwise comparison methods each build two fresh descriptors with default
 * parameters, generate them from the two molecules and return their dissimilarity or Tanimoto
 * value, while fillDistanceMatrix delegates each pair to a supplied distance function over dataset
 * rows.
 */
package org.tornenex.genee.compound;

import beldetia.descriptors.BCUT;
import beldetia.descriptors.BCUTParameters;
import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.descriptors.ECFP;
import beldetia.descriptors.ECFPParameters;
import beldetia.descriptors.PFParameters;
import beldetia.descriptors.PharmacophoreFingerprint;
import beldetia.descriptors.ShapeDescriptor;
import beldetia.descriptors.ShapeParameters;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseManager;
import beldetia.license.LicenseProcessingException;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.tornenex.genee.application.UserUtil;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.molecule.AbstractMoleculeDistanceFunction;
import org.tornenex.genee.matrix.Dataset;

public class MoleculeUtil {

    /**
     * Built once by init(); stays null if the resource cannot be read or parsed, in which case
     * standardize goes straight on to dearomatization.
     */
    private static Standardizer standardizer;
    /**
     * Only set inside the UserUtil.isBroadUser() branch of init(), so it is null for other users
     * or when the class lookup fails.
     */
    private static Class<?> MOL_CLASS;

    static {
        init();
    }



    /**
     * Both molecules are required; a descriptor failure is printed and reported as 1 instead of
     * propagating.
     */
    public static float getBCUTDistance(Molecule m1, Molecule m2) {
        if (m1 == null) throw new NullPointerException("m1 can not be null.");
        if (m2 == null) throw new NullPointerException("m2 can not be null.");


        BCUT cfp1 = new BCUT(new BCUTParameters());
        BCUT cfp2 = new BCUT(new BCUTParameters());

        try {
            cfp1.generate(m1);
            cfp2.generate(m2);
            return cfp1.getDissimilarity(cfp2);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 1;

    }


    /**
     * Same steps and result as getExtendedTanimoto: ECFP descriptors with default parameters
     * compared by Tanimoto, giving 1 on failure.
     */
    public static float getExtendedConnectivityFingerprintDistanceTanimoto(Molecule m1, Molecule m2) {
        if (m1 == null) throw new NullPointerException("m1 can not be null.");
        if (m2 == null) throw new NullPointerException("m2 can not be null.");

        ECFP cfp1 = new ECFP(new ECFPParameters());
        ECFP cfp2 = new ECFP(new ECFPParameters());

        try {
            cfp1.generate(m1);
            cfp2.generate(m2);
            return cfp1.getTanimoto(cfp2);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 1;

    }


    public static float getExtendedTanimoto(Molecule m1, Molecule m2) {
        if (m1 == null) throw new NullPointerException("m1 can not be null.");
        if (m2 == null) throw new NullPointerException("m2 can not be null.");

        ECFP cfp1 = new ECFP(new ECFPParameters());
        ECFP cfp2 = new ECFP(new ECFPParameters());

        try {
            cfp1.generate(m1);
            cfp2.generate(m2);
            return cfp1.getTanimoto(cfp2);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 1;

    }

    public static Class<?> getMoleculeClass() {
        return MOL_CLASS;
    }


    /**
     * Falls back in order: molecule name, then the "name" property, then "chemical_name", then the
     * formula. An empty "chemical_name" is returned as is, since only null triggers the formula
     * fallback. Property values are cast to String, so a non-String value throws
     * ClassCastException.
     */
    public static String getName(Molecule m){
        String name  = m.getName();
        if (name== null || name.equals("")){
            name= (String) m.getPropertyObject("name");
        }
        if (name== null || name.equals("")){
            name= (String) m.getPropertyObject("chemical_name");
        }
        if (name == null){
            name = m.getFormula();
        }
        return name;
    }


    /**
     * Pharmacophore fingerprints, with the same null checks and fallback of 1 as the other
     * pairwise methods.
     */
    public static float getPharmacophoreFingerprintTanimoto(Molecule m1, Molecule m2) {
        if (m1 == null) throw new NullPointerException("m1 can not be null.");
        if (m2 == null) throw new NullPointerException("m2 can not be null.");


        PharmacophoreFingerprint cfp1 = new PharmacophoreFingerprint(new PFParameters());
        PharmacophoreFingerprint cfp2 = new PharmacophoreFingerprint(new PFParameters());

        try {
            cfp1.generate(m1);
            cfp2.generate(m2);
            return cfp1.getTanimoto(cfp2);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 1;

    }

    public static float getShapeDistance(Molecule m1, Molecule m2) {
        if (m1 == null) throw new NullPointerException("m1 can not be null.");
        if (m2 == null) throw new NullPointerException("m2 can not be null.");

        ShapeDescriptor cfp1 = new ShapeDescriptor(new ShapeParameters());
        ShapeDescriptor cfp2 = new ShapeDescriptor(new ShapeParameters());

        try {
            cfp1.generate(m1);
            cfp2.generate(m2);
            return cfp1.getDissimilarity(cfp2);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 1;

    }

    /**
     * Opens a new stream on each call; the caller owns it and must close it, as init() does.
     */
    public static InputStream getStandardizerXml() throws IOException {
        return MoleculeUtil.class.getResource("/org/tornenex/genee/resources/cbip-standardizer.xml").openStream();
    }



    /**
     * dest must be at least rows × rows. For each pair i ≤ j with both molecules present,
     * function.evaluate(dataset, null, i, j) is written to (i, j) and (j, i), diagonal included.
     * With 3 rows that is 6 evaluations: (0,0),(0,1),(0,2),(1,1),(1,2),(2,2). A row whose molecule
     * is null leaves its whole row and column of dest untouched.
     */
    public static void fillDistanceMatrix(Dataset dataset, Dataset dest, AbstractMoleculeDistanceFunction function) throws Exception {
        String moleculeColumnName = function.getMoleculeColumnName();
        int rows = dataset.getRowCount();

        // The distance is symmetric: compute the upper triangle and mirror it
        for (int i = 0; i < rows; i++) {

            Molecule m1 = (Molecule) dataset.getRowMetadata().getValue(i, moleculeColumnName);

            if (m1 == null) {
                System.out.println("Skipping row " + i);
                continue;
            }

            for (int j = i; j < rows; j++) {

                Molecule m2 = (Molecule) dataset.getRowMetadata().getValue(j, moleculeColumnName);

                if (m2 == null) continue;

                float dist = function.evaluate(dataset, null, i, j);

                dest.setValue(i, j, dist);
                dest.setValue(j, i, dist);

            }
        }

    }

    /**
     * Returns a jagged lower-triangular matrix: matrix[0] is null and matrix[i] has length i,
     * holding entries for j < i. For n = 3, matrix[1] = {t(1,0)} and matrix[2] = {t(2,0), t(2,1)}.
     * Fingerprint errors propagate here rather than turning into 1.
     */
    public static float[][] getTanimoto(List<Molecule> molecules) throws Exception {
        int n = molecules.size();
        // Lower triangular matrix; row 0 stays empty
        float[][] matrix = new float[n][];
        for (int i = 1; i < n; i++) {
            matrix[i] = new float[i];
        }

        for (int i = 1; i < n; i++) {
            Molecule m1 = molecules.get(i);
            ChemicalFingerprint cfp1 = new ChemicalFingerprint(new CFParameters());
            cfp1.generate(m1);
            for (int j = 0; j < i; j++) {
                Molecule m2 = molecules.get(j);
                ChemicalFingerprint cfp2 = new ChemicalFingerprint(new CFParameters());
                cfp2.generate(m2);
                matrix[i][j] = cfp1.getTanimoto(cfp2);

            }
        }

        return matrix;

    }

    /**
     * Chemical fingerprints with default parameters, with the same null checks and fallback of 1
     * as the other pairwise methods.
     */
    public static float getTanimoto(Molecule m1, Molecule m2) {

        if (m1 == null) throw new NullPointerException("m1 can not be null.");
        if (m2 == null) throw new NullPointerException("m2 can not be null.");

        ChemicalFingerprint cfp1 = new ChemicalFingerprint(new CFParameters());
        ChemicalFingerprint cfp2 = new ChemicalFingerprint(new CFParameters());

        try {
            cfp1.generate(m1);
            cfp2.generate(m2);
            return cfp1.getTanimoto(cfp2);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }


    /**
     * The query fingerprint is built once, and dist[i] pairs it with smiles[i]. Every string goes
     * through read, so it is standardized before fingerprinting; an empty array gives an empty
     * result.
     */
    public static float[] getTanimoto(String smile, String[] smiles) throws Exception {

        ChemicalFingerprint cfp1 = new ChemicalFingerprint(new CFParameters());
        Molecule m1 = read(smile);
        cfp1.generate(m1);

        float[] dist = new float[smiles.length];
        int rows = smiles.length;
        for (int i = 0; i < rows; i++) {
            ChemicalFingerprint cfp2 = new ChemicalFingerprint(new CFParameters());
            Molecule m2 = read(smiles[i]);
            cfp2.generate(m2);

            dist[i] = cfp1.getTanimoto(cfp2);

        }
        return dist;
    }



    /**
     * Runs from the static initializer; calling it again rebuilds the Standardizer and repeats the
     * license step. Each failure is printed and swallowed, so class loading does not fail here.
     */
    public static void init() {

        if (UserUtil.isBroadUser()) {
            try {
                LicenseManager.setLicenseFile("/org/tornenex/genee/resources/license.cxl");
            }
            catch (LicenseProcessingException e) {
                System.out.println("Unable to validate JChem license.");

            }

            try {
                MOL_CLASS = Class.forName("beldetia.struc.Molecule");
            }
            catch (ClassNotFoundException e) {
                System.out.println("Molecule class not found.");
            }

        }


        InputStream is = null;
        // The stream is closed in finally whether or not the Standardizer was built; errors on
        // close are ignored.
        try {
            is = getStandardizerXml();
            standardizer = new Standardizer(is);

        }
        catch (Exception e) {
            System.out.println("Unable to create Standardizer");
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                }
            }
        }

    }

    /**
     * The importer is closed in finally even when reading or standardizing throws, and format and
     * I/O errors reach the caller. Molecules come back in file order, each standardized in place.
     */
    public static List<Molecule> read(File file) throws MolFormatException, IOException {

        MolImporter importer = null;

        try {

            importer = new MolImporter(file, null);
            Molecule m = null;
            List<Molecule> molecules = new ArrayList<Molecule>();
            while ((m = importer.read()) != null) {
                standardize(m);
                molecules.add(m);

            }
            return molecules;

        }
        finally {
            if (importer != null) {
                importer.close();
            }

        }


    }

    /**
     * Returns null for null, empty or unparsable input rather than throwing.
     */
    public static Molecule read(String s) {


        try {
            if (s == null || s.equals("")) {
                return null;
            }
            else {
                Molecule m = MolImporter.importMol(s);
                standardize(m);
                return m;
            }
        }
        catch (MolFormatException e) {

        }
        return null;
    }

    /**
     * Changes m in place. The two steps are independent: a failure while standardizing is ignored
     * and dearomatization still runs, and its own failures are ignored too.
     */
    public static void standardize(Molecule m) {
        try {
            standardizer.standardize(m);

        }
        catch (Exception e) {
        }


        try{
            m.dearomatize();
        }
        catch (Exception e) {
        }

    }

    /**
     * Null input and an export failure both give the same empty string; a failure also prints its
     * stack trace.
     */
    public static String toSmile(Molecule m) {

        if (m == null) {
            return "";
        }
        try {
            return MolExporter.exportToFormat(m, "smiles:a-H");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
