package beldetia.calculations.training;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Saves and loads training results. A result of category {@code cat} named {@code name} is the
 * file {@code <dotdir>/calculations/training/cat/name.param}; a name may hold a project
 * subdirectory ("project/name"). A training id is {@code cat:name}.
 */
public class TrainerUtils {

    static final String EXTENSION = ".param";

    private TrainerUtils() {
    }

    private static File getCategoryDir(String category) {
        return DotfileUtil.getDotFile("calculations/training/" + category);
    }

    private static File getFile(String category, String trainingName) {
        return new File(getCategoryDir(category), trainingName + EXTENSION);
    }

    /**
     * Saves the current result of the trainer.
     */
    public static void saveParameters(String category, String trainingName,
            AtomicContributionBasedTrainer trainer) throws IOException {
        save(category, trainingName, trainer.getResult());
    }

    /**
     * Saves bare coefficients (the constant term last), without error data.
     */
    public static void saveParameters(String category, String trainingName, double[] parameters)
            throws IOException {
        save(category, trainingName, new SVDTrainingResult(parameters, null, Double.NaN));
    }

    static void save(String category, String trainingName, SVDTrainingResult result) throws IOException {
        Properties p = new Properties();
        p.setProperty("coefficients", join(result.getCoefficients()));
        p.setProperty("variance", Double.toString(result.getVariance()));
        double[][] inverse = result.getInverse();
        if (inverse != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < inverse.length; i++) {
                sb.append(i > 0 ? ";" : "").append(join(inverse[i]));
            }
            p.setProperty("inverse", sb.toString());
        }
        p.setProperty("models", String.join(",", result.getModelClasses()));
        if (result.getPreprocessorClass() != null) {
            p.setProperty("preprocessor", result.getPreprocessorClass());
        }
        File f = getFile(category, trainingName);
        f.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(f);
        try {
            p.store(os, category + " training " + trainingName);
        } finally {
            os.close();
        }
    }

    /**
     * Loads the result of the given training id ("category:name").
     * @throws IOException if the id has no category or the result cannot be read
     */
    public static SVDTrainingResult loadParameters(String trainingId) throws IOException {
        int colon = trainingId.indexOf(':');
        if (colon < 0) {
            throw new IOException("Training id without category: " + trainingId);
        }
        return loadParameters(trainingId.substring(0, colon), trainingId.substring(colon + 1));
    }

    public static SVDTrainingResult loadParameters(String category, String trainingName) throws IOException {
        Properties p = new Properties();
        InputStream is = new FileInputStream(getFile(category, trainingName));
        try {
            p.load(is);
        } finally {
            is.close();
        }
        String coeff = p.getProperty("coefficients");
        if (coeff == null) {
            throw new IOException("No coefficients in training " + trainingName);
        }
        double[][] inverse = null;
        String inv = p.getProperty("inverse");
        if (inv != null) {
            String[] rows = inv.split(";");
            inverse = new double[rows.length][];
            for (int i = 0; i < rows.length; i++) {
                inverse[i] = split(rows[i]);
            }
        }
        SVDTrainingResult result = new SVDTrainingResult(split(coeff), inverse,
                Double.parseDouble(p.getProperty("variance", "NaN")));
        String models = p.getProperty("models", "");
        result.setModelClasses(models.length() == 0 ? new String[0] : models.split(","));
        result.setPreprocessorClass(p.getProperty("preprocessor"));
        return result;
    }

    /**
     * The ids ("category:name") of every saved training outside project subdirectories.
     */
    public static String[] getTrainingIds() {
        List<String> ids = new ArrayList<String>();
        File[] categories = DotfileUtil.getDotFile("calculations/training").listFiles();
        if (categories != null) {
            Arrays.sort(categories);
            for (File cat : categories) {
                if (cat.isDirectory()) {
                    for (File f : getNonIJCParameterFiles(cat.getName())) {
                        String n = f.getName();
                        ids.add(cat.getName() + ":" + n.substring(0, n.length() - EXTENSION.length()));
                    }
                }
            }
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Every saved result of the category, project subdirectories included.
     */
    public static File[] getParameterFiles(String category) {
        List<File> files = new ArrayList<File>();
        collect(getCategoryDir(category), true, files);
        return files.toArray(new File[0]);
    }

    /**
     * The results saved in project subdirectories: in the given project, or in every project
     * when it is null.
     */
    public static File[] getIJCParameterFiles(String category, String project) {
        List<File> files = new ArrayList<File>();
        if (project != null) {
            collect(new File(getCategoryDir(category), project), false, files);
        } else {
            File[] dirs = getCategoryDir(category).listFiles();
            if (dirs != null) {
                Arrays.sort(dirs);
                for (File d : dirs) {
                    if (d.isDirectory()) {
                        collect(d, true, files);
                    }
                }
            }
        }
        return files.toArray(new File[0]);
    }

    /**
     * The results saved directly in the category, outside project subdirectories.
     */
    public static File[] getNonIJCParameterFiles(String category) {
        List<File> files = new ArrayList<File>();
        collect(getCategoryDir(category), false, files);
        return files.toArray(new File[0]);
    }

    private static void collect(File dir, boolean recursive, List<File> files) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) {
                if (recursive) {
                    collect(f, true, files);
                }
            } else if (f.getName().endsWith(EXTENSION)) {
                files.add(f);
            }
        }
    }

    private static String join(double[] v) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length; i++) {
            sb.append(i > 0 ? "," : "").append(v[i]);
        }
        return sb.toString();
    }

    private static double[] split(String s) {
        if (s.length() == 0) {
            return new double[0];
        }
        String[] parts = s.split(",");
        double[] v = new double[parts.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = Double.parseDouble(parts[i]);
        }
        return v;
    }
}
