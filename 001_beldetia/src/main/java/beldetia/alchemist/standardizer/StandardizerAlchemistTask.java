/*
 * Runs one Standardizer pass for the wizard. `initializeTask` reads the input files,
 * configuration, output path, format and error policy from the shared state. It builds a
 * Standardizer, opens an exporter, chains one importer per input file, and configures a
 * ConcurrentStandardizerProcessor. `calculate` then pulls standardised molecules until the
 * processor returns null, and writes each one out. It also keeps a small bounded queue of
 * before/after sample pairs, which `getMolecules` drains from another thread. Errors either cancel
 * the run or, when ignoring errors is enabled, are gathered into one report at the end. `finished`
 * builds the summary text from the counters that `calculate` leaves behind.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.reaction.ConcurrentStandardizerProcessor;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.struc.Molecule;
import beldetia.util.ConfigUtils;
import beldetia.util.iterator.MoleculeIterator;
import beldetia.util.iterator.MoleculeIteratorChain;
import beldetia.util.iterator.MoleculeIteratorFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Actual standardizer process controller.
 *
 */
public class StandardizerAlchemistTask extends AlchemistTask {
    /**
     * Key for the (String) molecule number property in the sampled molecules.
     */
    public static final String PROPERTY_KEY_MOLECULE_NUMBER = "StandardizerAlchemistTask_MoleculeNumber";
    /**
     * Key for the (String) applicable/applied task IDs in the sampled molecules.
     */
    public static final String PROPERTY_KEY_APPLIED_TASKS = "StandardizerAlchemistTask_AppliedTasks"; 

    /**
     * Read from the state in `initializeTask`, and exposed through `getOutputPath` after the run.
     */
    private String outputPath;
    /**
     * Replaced in `clone`, so copies never share a processor.
     */
    private ConcurrentStandardizerProcessor processor = new ConcurrentStandardizerProcessor();
    private boolean ignoreErrors;

    /** number of processed molecules */
    private long standardizedMolecules;
    /** for stream output */
    private MolExporter exporter = null;
    /** stores execution parameters */
    private final AlchemistState state;
    /** queue used to store sampled molecules */
    private BlockingQueue<Molecule[]> sampleQueue = new ArrayBlockingQueue<Molecule[]>(5); 

    public StandardizerAlchemistTask(AlchemistState state) {
        this.state = state;
    }

    /**
     * Returns the task length. 100 matches the percentage `calculate` stores in `current`, and 0
     * means initialisation failed and `canceled` is set.
     */
    protected long initializeTask() {
        canceled = false;
        done = false;
        outputPath = (String) state.getProperty("StandardizerOutputConfigPanel_SingleFilePath");
        ignoreErrors = (Boolean) state.getProperty("StandardizerOutputConfigPanel_IgnoreErrors");
        standardizedMolecules = 0;
        Object[] inputFiles = (Object[]) state.getProperty("FileListHandlerPanel_InputFileList");
        String configString = (String) state.getProperty(StandardizerAlchemistController.PROPERTY_KEY_CONFIGURATION);
        String outputFormat = (String) state.getProperty("StandardizerOutputConfigPanel_FileFormat");

        Standardizer standardizer = null;

        // Any failure here cancels the run. If the Standardizer was built but the output could not
        // be opened, the block below still configures the processor, but the method returns 0.
        try {
            if (configString != null) {
                standardizer = new Standardizer(configString);
            } else {
                standardizer = new Standardizer("");
            }
            OutputStream output = new FileOutputStream(outputPath);
            exporter = new MolExporter(output, outputFormat);
        } catch (Exception e) {
            canceled = true;
            AlchemistErrorDialog.showError("Standardizer failed", e);
        }

        if (standardizer != null) {
            // One importer per selected file, in list order. A file that fails to open sets
            // `canceled`, and its slot is left null.
            MolImporter[] in = new MolImporter[inputFiles.length];
            for (int i = 0; i < in.length; i++) {
                try {
                    in[i] = ConfigUtils.getTargetMolImporter(((File) inputFiles[i]).getAbsolutePath());
                } catch (MolFormatException e) {
                    canceled = true;
                    AlchemistErrorDialog.showError("Invalid Molecule format", e);
                } catch (IOException e) {
                    canceled = true;
                    AlchemistErrorDialog.showError("I/O Exception occurred", e);
                }
            }

            // The chained iterator presents all input files as one sequence, file after file.
            MoleculeIterator iterator = new MoleculeIteratorChain(MoleculeIteratorFactory.getMoleculeIterators(in));

            // A final clean step is added only when the output format is reported as cleanable and
            // the configured task list does not already end with a clean.
            if (MFileFormatUtil.isOutputCleanable(outputFormat) && !standardizer.isLastTaskClean()) {
                try {
                    standardizer.setFinalClean();
                } catch (StandardizerException e) {
                    canceled = true;
                    AlchemistErrorDialog.showError("Standardizer failed", e);
                }
            }

            processor.setStandardizer(standardizer);
            processor.setMoleculeIterator(iterator);
            // Keeps the applied task IDs for each molecule so `getAppliedTaskIDs` can label the
            // sampled pairs.
            processor.setStoreAppliedTaskData(true);
        }
        return (canceled ? 0 : 100);
    }

    /**
     * Example: `current` 37 with length 100 gives ceil(37.0) = 37%. Values above 100 are capped,
     * and a length of 0 (failed initialisation) reports 0%.
     */
    public void finished() {
        float currentProgress = current;
        float totalLength = getLengthOfTask();
        int percent = totalLength != 0 ? (int) Math.ceil(currentProgress / totalLength * 100f) : 0;

        statMessage = (canceled) ? "Process has been canceled.\n\n" : "Process completed.\n\n";
        statMessage += "Molecules standardized: \t" + standardizedMolecules + "\n"
                + "Overall progress: \t" + (percent > 100 ? 100 : percent) + "%\n"
                + "Time elapsed: \t\t" + calcTime() + "\n";

    }

    /**
     * The loop ends when the processor returns null (`done`), or when `canceled` is set by an
     * error here or from outside.
     */
    public void calculate() {
        List<Exception> errorList = new ArrayList<Exception>();
        Molecule currentMolecule = null;

        while (!canceled && ! done) {
            try {
                currentMolecule = processor.standardize();

                if(currentMolecule != null) {
                    /*
                     * currentMolecule = null => end of the iterator
                     * otherwise there is a molecule to write and display.
                     */
                    standardizedMolecules++;
                    // store the first molecule, then up to 5 samples that were changed by standardization
                    if (sampleQueue.size() <  1 || (sampleQueue.size() < 5 && !processor.getInputMolecule().toFormat("cxsmarts").equalsIgnoreCase(currentMolecule.toFormat("cxsmarts")))) {
                        // A sample is taken for the first molecule while the queue is empty, and
                        // afterwards only for a molecule whose cxsmarts changed while fewer than 5
                        // pairs are queued. Copies are used so the sample properties never reach
                        // the molecule that is exported.
                        Molecule oldM = processor.getInputMolecule().cloneMolecule();
                        Molecule newM = currentMolecule.cloneMolecule();
                        StringBuilder appliedTasksBuilder = new StringBuilder();
                        String[] taskIDs = processor.getAppliedTaskIDs();
                        for (int i = 0; i < taskIDs.length; i++) {
                            // Each ID is followed by a colon, so IDs a and b become "a:b:".
                            appliedTasksBuilder.append(taskIDs[i]).append(":");
                        }
                        oldM.setProperty(PROPERTY_KEY_APPLIED_TASKS, appliedTasksBuilder.toString());
                        // The counter was already incremented, so the first molecule is numbered
                        // 1.
                        oldM.setProperty(PROPERTY_KEY_MOLECULE_NUMBER, String.valueOf(standardizedMolecules));
                        newM.setProperty(PROPERTY_KEY_MOLECULE_NUMBER, String.valueOf(standardizedMolecules));
                        try {
                            // `add` throws once the queue is full. The consumer can poll at any
                            // time, so the size check above does not guarantee there is room.
                            sampleQueue.add(new Molecule[]{oldM, newM});
                        } catch (IllegalStateException e) {
                            // if queue is full the produced pair is simply discarded
                        }
                    }
                }

                double progress = processor.getProgress();
                // A progress value of -1 is shown as 1. Otherwise the fraction becomes a
                // percentage, for example 0.42 becomes 42.
                current = progress == -1L ? 1 : (int) (progress * 100);

               if (currentMolecule != null) {
                   exporter.write(currentMolecule);
               } else {
                   // A null molecule marks the end of the input. Nothing is written, and the loop
                   // stops.
                   done = true;
               }

            } catch (Exception e) {
                if (ignoreErrors) {
                    //handle exceptions and continue
                    Exception ex = new Exception("Error at molecule No. " + (standardizedMolecules + 1) + " ", e);
                    errorList.add(ex);
                } else {
                    // if there is an error, cancel the whole process
                    canceled = true;
                    AlchemistErrorDialog.showError("Standardizer failed", e); 
                }
            }
        }

        // clean up 
        // Always closed, even after cancel; a failure to close leaves the output incomplete and
        // cancels the process.
        if (exporter != null) {
            try {
                exporter.close();
            } catch (Exception e) {
                canceled = true;
                AlchemistErrorDialog.showError("Standardizer failed", e);
            }
        }
        // One combined dialog, for example "#1 Error at molecule No. 11 " followed by the cause's
        // message and a blank line per entry.
        if (ignoreErrors && !errorList.isEmpty()) {
            StringBuffer buffer = new StringBuffer();
            for (int j = 0; j < errorList.size(); j++) {
                Exception exception = errorList.get(j);
                buffer.append("#" + (j + 1) + " " + exception.getMessage());
                buffer.append(exception.getCause().getMessage());
                buffer.append("\n\n");
            }
            AlchemistErrorDialog.showError("There were problems during the process", new Exception(buffer.toString()));
        }
    }

    /**
     * The count of molecules returned by the processor, read after or during `calculate`.
     */
    public long getStandardizedMolecules() {
        return standardizedMolecules;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * Returns the sampled molecules in a 2 element array. First element contains
     * the original or input molecule, second is the standardized molecule. Both 
     * molecules have MolProperties of PROPERTY_KEY_APPLIED_TASKS and 
     * PROPERTY_KEY_MOLECULE_NUMBER which can be used to display them.
     * This function removes the pair of molecules from the queue.
     *
     * @return the sampled pair, or null if none arrived within 500 ms or the wait was interrupted
     */
    public Molecule[] getMolecules() {
        // Waits at most 500 ms. A timeout and an interrupt both yield null, so callers must allow
        // for an empty result.
        try {
            return sampleQueue.poll(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public Object clone() throws CloneNotSupportedException {
        // `super.clone` copies field references, so the processor, exporter and queue are replaced
        // to let the copy run on its own. `state` stays shared.
        StandardizerAlchemistTask clone = (StandardizerAlchemistTask) super.clone();
        // necessary fields for proper operation
        clone.exporter = null;
        clone.processor = new ConcurrentStandardizerProcessor();
        clone.sampleQueue = new ArrayBlockingQueue<Molecule[]>(5);

        return clone;
    }
}
