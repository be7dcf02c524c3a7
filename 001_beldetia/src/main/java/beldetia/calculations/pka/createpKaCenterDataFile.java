package beldetia.calculations.pka;

import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the pKa center training of {@link PKaTraining} (the trained engine is not
 * served anywhere): each experimental pKa is filed under the ionizable group that the
 * {@link Ionizer} rules give its atom, in {@code <workdir>/<group>/data.txt}; the trained
 * parameter of a group is the mean of its experimental values, written to
 * {@code <group>/param1.txt}, which the Ionizer reads back from the zipped correction library.
 * Validation writes one line per experimental value (molecule index, atom index, experimental and
 * predicted pKa) to the validation file, and the leave-one-out pass to the same file with
 * ".loocv" appended.
 */
public class createpKaCenterDataFile {

    static final String DATA_FILE = "data.txt";
    static final String PARAMETER_FILE = "param1.txt";

    private String workdir;
    private String validationFile;
    private double[][] couples = new double[2][0];
    private int molIndex;
    private boolean loocv;
    private Map<String, Double> parameters = new HashMap<String, Double>();
    private Map<String, Double> reducedParameters = new HashMap<String, Double>();

    public void setWorkdirectoryPath(String path) {
        workdir = path;
    }

    public void setpKaModelFileName(String path) {
        validationFile = path;
    }

    public void initCenterDirectories() {
        new File(workdir).mkdirs();
    }

    /**
     * Sets the experimental values of the next molecule: pKa values in row 0, atom indexes in row
     * 1.
     */
    public void setpKaExpAtomIdCouples(double[][] couples) {
        this.couples = couples;
    }

    public void setActMolIndex(int index) {
        molIndex = index;
    }

    public void setLOOCVFlag(boolean on) {
        loocv = on;
    }

    static String dirOf(String group) {
        return group.replace(' ', '_');
    }

    static String groupOf(String dir) {
        return dir.replace('_', ' ');
    }

    private String groupAt(Molecule mol, int atom) {
        Molecule n = Ionizer.neutralClone(mol);
        if (atom < 0 || atom >= n.getAtomCount()) {
            return null;
        }
        Ionizer.Site s = Ionizer.classify(n, atom);
        return s == null ? null : s.group;
    }

    /**
     * Files the experimental values of the molecule under their groups; values on atoms that no
     * rule knows are skipped.
     */
    public void createpKaCenterDataFile2(Molecule mol) throws IOException {
        for (int k = 0; k < couples[0].length; k++) {
            if (Double.isNaN(couples[0][k])) {
                continue;
            }
            String group = groupAt(mol, (int) couples[1][k]);
            if (group == null) {
                continue;
            }
            File dir = new File(workdir, dirOf(group));
            dir.mkdirs();
            FileWriter w = new FileWriter(new File(dir, DATA_FILE), true);
            try {
                w.write(molIndex + " " + couples[0][k] + "\n");
            } finally {
                w.close();
            }
        }
    }

    /**
     * Fits and writes the parameter of every group.
     */
    public void setUnknownpKaParameters() throws IOException {
        parameters = fit(-1);
        for (Map.Entry<String, Double> e : parameters.entrySet()) {
            FileWriter w = new FileWriter(new File(new File(workdir, dirOf(e.getKey())), PARAMETER_FILE));
            try {
                w.write(e.getValue() + "\n");
            } finally {
                w.close();
            }
        }
    }

    /**
     * Fits the parameters without the values of the given molecule, for leave-one-out
     * prediction; nothing is written.
     */
    public void setReducedUnknownpKaParameters(int leftOut) throws IOException {
        reducedParameters = fit(leftOut);
    }

    private Map<String, Double> fit(int leftOut) throws IOException {
        Map<String, Double> result = new HashMap<String, Double>();
        File[] dirs = new File(workdir).listFiles();
        if (dirs == null) {
            return result;
        }
        for (File dir : dirs) {
            File data = new File(dir, DATA_FILE);
            if (!data.isFile()) {
                continue;
            }
            double sum = 0;
            int n = 0;
            for (String line : Files.readAllLines(data.toPath())) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 2 && Integer.parseInt(f[0]) != leftOut) {
                    sum += Double.parseDouble(f[1]);
                    n++;
                }
            }
            if (n > 0) {
                result.put(groupOf(dir.getName()), sum / n);
            }
        }
        return result;
    }

    /**
     * Writes the experimental and predicted pKa of each experimental atom of the molecule.
     * @param append false starts the validation file anew
     */
    public void calcPredictedpKa(Molecule mol, int index, boolean append) throws IOException {
        Map<String, Double> params = loocv ? reducedParameters : parameters;
        List<String> lines = new ArrayList<String>();
        for (int k = 0; k < couples[0].length; k++) {
            int atom = (int) couples[1][k];
            String group = groupAt(mol, atom);
            Double pred = group == null ? null : params.get(group);
            lines.add(index + "\t" + (atom + 1) + "\t" + couples[0][k] + "\t" + (pred == null ? Double.NaN : pred));
        }
        FileWriter w = new FileWriter(validationFile + (loocv ? ".loocv" : ""), append);
        try {
            for (String l : lines) {
                w.write(l + "\n");
            }
        } finally {
            w.close();
        }
    }
}
