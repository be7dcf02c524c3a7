package beldetia.metabolizer;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a metabolizer to the end and writes its records; helpers for records.
 */
public class MetabolizerUtilities {

    private volatile boolean canceled = false;

    /**
     * Copies the properties of one molecule to another.
     */
    public static void copyProperties(Molecule from, Molecule to) {
        for (String key : from.getPropertyKeys()) {
            to.setProperty(key, from.getProperty(key));
        }
    }

    private static float production(Molecule record) {
        try {
            String value = record.getProperty(Metabolizer.PRODUCTION);
            return value == null ? 1f : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    /**
     * Asks a running generation to stop.
     */
    public void cancel() {
        canceled = true;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Runs every level of the metabolizer and writes the records to a file, each with the depth
     * of its subtree in the "CHILDDEPTH" property and its accumulation in "ACCUMULATION".
     *
     * @param format the format of the file
     * @param type "reaction" to write the records as they are, anything else to write the
     *            products of reaction records
     */
    public void generateMetabolitesWithChildDepth(Metabolizer metabolizer, File file, String format, String type)
            throws MetabolizerException, IOException {
        List<Molecule> records = new ArrayList<Molecule>();
        while (metabolizer.hasMoreLevel() && !canceled) {
            while (!metabolizer.isCurrentLevelEnded() && !canceled) {
                Molecule[] next = metabolizer.next();
                if (next != null) {
                    for (Molecule record : next) {
                        records.add(record);
                    }
                }
            }
            metabolizer.nextLevel();
        }
        if (canceled) {
            return;
        }
        Map<String, Molecule> byCode = new HashMap<String, Molecule>();
        for (Molecule record : records) {
            byCode.put(record.getProperty(Metabolizer.SYNTHESIS_CODE), record);
            record.setProperty(Metabolizer.CHILD_DEPTH, "0");
        }
        for (Molecule record : records) {
            int depth = 1;
            for (Molecule p = byCode.get(record.getProperty(Metabolizer.PARENT_CODE)); p != null;
                    p = byCode.get(p.getProperty(Metabolizer.PARENT_CODE)), depth++) {
                if (Integer.parseInt(p.getProperty(Metabolizer.CHILD_DEPTH)) < depth) {
                    p.setProperty(Metabolizer.CHILD_DEPTH, String.valueOf(depth));
                }
            }
        }
        // the accumulation of a metabolite: its production less what its metabolites take
        Map<String, Float> taken = new HashMap<String, Float>();
        for (Molecule record : records) {
            String parent = record.getProperty(Metabolizer.PARENT_CODE);
            if (parent != null) {
                taken.merge(parent, production(record), Float::sum);
            }
        }
        for (Molecule record : records) {
            Float t = taken.get(record.getProperty(Metabolizer.SYNTHESIS_CODE));
            float accumulation = Math.max(0f, production(record) - (t == null ? 0f : t));
            record.setProperty(Metabolizer.ACCUMULATION, String.valueOf(accumulation));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            MolExporter exporter = new MolExporter(out, format);
            for (Molecule record : records) {
                if ("reaction".equals(type)) {
                    exporter.write(record);
                } else {
                    Molecule product = Metabolizer.productOf(record).cloneMolecule();
                    copyProperties(record, product);
                    exporter.write(product);
                }
            }
            exporter.close();
        }
    }
}
