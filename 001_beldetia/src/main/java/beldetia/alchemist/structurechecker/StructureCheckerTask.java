/*
 * Reads molecules from a list of input files, runs the configured structure checkers on each,
 * repeatedly applies matching fixers, and then routes each molecule to the output file, to the
 * problem file, or nowhere. It may pause for a user decision first. initializeTask must run before
 * calculate: it resets the counters, reads settings from the shared state, counts records and
 * opens the importers and exporters that calculate consumes and closes. The counters and the
 * optional log are filled during calculate and read by finished and getStatusText to report
 * progress and totals.
 */
package beldetia.alchemist.structurechecker;

import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.structurechecker.StructureCheckerConfigurationReader;
import beldetia.alchemist.configbuilder.structurechecker.configelements.StructureCheckerWrapper;
import beldetia.alchemist.structurechecker.log.StructureCheckerLog;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.AlchemistUtilities;
import beldetia.checkers.FixMode;
import beldetia.checkers.OCRErrorChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.BasicCheckerRunner;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.fixers.StructureFixerFactory;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Task to managing the Structure Checker process 
 */
public class StructureCheckerTask extends AlchemistTask {
	/**
	 * Property fired when a molecule still has problems after fixing and no default operation is
	 * set; its new value is the unfixed clone of the molecule.
	 */
	public static final String PROPERTY_KEY_WAITING_FOR_MANUAL_FIX = "StructureCheckerTask_WaitingForManualFix";
	/**
	 * One factory shared by all tasks; getFixer searches its fixer list by class name.
	 */
	private final static StructureFixerFactory FIXER_FACTORY = new StructureFixerFactory();
	/**
	 * operations that user can perform when a Structure Checker issue is found in a molecule
	 */
	public enum UserOperation {
		/**
		 * means that the user accepts the fixed structure (if any)
		 */
		ACCEPT, 
		/**
		 * means that the user discards the (probably fixed) molecule
		 */
		DISCARD
	};
	
	/**
	 * Source of every setting; it is read only in initializeTask, so changes made after that call
	 * do not affect a run already set up.
	 */
	private final AlchemistState state;
	/**
	 * structure loaders
	 */
	private MolImporter[] importers = null;
	/**
	 * structure saver to the output
	 */
	private MolExporter resultExporter = null;
	/**
	 * structure saver to the problems file
	 */
	private MolExporter errorExporter = null;
	/**
	 * if true, no fixer will be applied to structures
	 */
	private boolean ignoreFixers = false;
	/**
	 * if true, user decision will be asked if any error detected
	 */
	private boolean askOnProblem = false;
	/**
	 * configuration for Structure Checker engine
	 */
	private String configuration = null;
	/**
	 * property name to report errors
	 */
	private String logFieldName = null;
	/**
	 * log file saving path
	 */
	private String logFilePath = null;
	/**
	 * if true, process errors will be passed to user after the process is completed
	 */
	private boolean ignoreErrors;
	/**
	 * number of molecules checked by the Structure Checker
	 */
	private int checkedMoleculeCount = 0;
	
	/**
	 * number of structures automatically fixed by the Structure Fixers
	 */
	private int automaticallyFixedStructureCount = 0;
	/**
	 * number of structures that user accepted and that have no remaining problems
	 */
	private int userFixedStructureCount = 0;
	
	/**
	 * number of structures saved to the output with remaining problems
	 */
	private int savedWithErrorsCount = 0;
	/**
	 * number of accepted structures
	 */
	private int savedToOutputCount = 0;
	/**
	 * number of discarded structures that were saved to a problem exporter
	 */
	private int savedToProblemCount = 0;
	/**
	 * number of discarded structures that were NOT saved to a problem exporter
	 */
	private int notSavedCount = 0;
	/**
	 * number of structures with detected problems
	 */
	private int structureWithDetectedProblemsCount = 0;
	
	/**
	 * default user operation. this can be used to avoid blocking questions for the user
	 */
	private UserOperation defaultUserOperation = null;
	/**
	 * property change manager to notify listeners
	 */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	/**
	 * molecule, set by the user after a problem is found
	 */
	private Molecule usersFix = null;
	/**
	 * operation that is performed by the user after problem found
	 */
	private UserOperation userOperation = UserOperation.ACCEPT;
	/**
	 * current file index
	 */
	private int currentFileIndex = 0;
	/**
	 * number of molecules in each structure file
	 */
	private long[] numberOfMolecules = null; 

	/**
	 * current molecule index in the current structure file
	 */
	private int currentMoleculeIndex = 0;
	
	/**
	 * Stays null unless a log field name or a log file path is configured, so every log != null
	 * test also implies one of those two settings.
	 */
	private StructureCheckerLog log = null;
	
	/**
	 * When true, an OCRErrorChecker is put at index 0 of the configured checker list before the
	 * runner is built.
	 */
	private Boolean ignoreOCRErrors = false;
	
	public StructureCheckerTask(AlchemistState state) {
		// Only stores the state; no settings are read until initializeTask.
		this.state = state;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void calculate() {
		List<Exception> errorList = new ArrayList<Exception>();
		if (logFieldName == null && logFilePath == null) {
			log = null;
		}
		else {
			log = StructureCheckerLog.createLog();
		}	
		if (!canceled) {
			// The same configuration text is parsed twice: once into config elements, used to find
			// the fix mode and fixer class of each checker, and once into the runner's checker
			// list.
			StructureCheckerConfigurationReader reader = new StructureCheckerConfigurationReader(new ByteArrayInputStream(configuration.getBytes()));
			ConfigElement[] elements = reader.readConfiguration();
			XMLBasedConfigurationReader configurationReader = new XMLBasedConfigurationReader(new ByteArrayInputStream(configuration.getBytes()));
			if (ignoreOCRErrors) {
				configurationReader.getCheckerList().add(0, new OCRErrorChecker());
			}
			CheckerRunner runner = new BasicCheckerRunner(configurationReader);
			// Stops early on cancel or once current reaches lengthOfTask; done is reset per file
			// because the inner loop ends by setting it when a read returns null.
			for (int i = 0; i < importers.length && !canceled && current < lengthOfTask; i++) {
				currentFileIndex = i;
				currentMoleculeIndex = 0;
				done = false;
				while (!canceled && !done && current < lengthOfTask) {
					try {
						// current is raised before the read and lowered again at the else below if
						// the read returned null, so end of file is never counted as a record.
						current++;
						Molecule mol =  importers[i].read();
						if (mol != null) {
							currentMoleculeIndex++;
							checkedMoleculeCount++;
							List<StructureCheckerResult> originalResultList;
							List<StructureCheckerResult> resultList;
							runner.setMolecule(mol);
							resultList = runner.checkAndWait();
							originalResultList = resultList;
							//we found problems
							if  (!resultList.isEmpty()) {
								structureWithDetectedProblemsCount++;
								//backup original molecule
								Molecule original = mol.cloneMolecule();
								
								List<Object[]> appliedFixers = new ArrayList<Object[]>();
								//fixing
								if (!ignoreFixers) {
									int iterationCount = 0;
									// The number of fix rounds is capped at the number of config
									// elements plus one, for example 4 rounds with 3 elements, so
									// fixers that keep producing new problems cannot loop forever.
									while   (!resultList.isEmpty() && iterationCount <  elements.length + 1 ) {
										List<StructureFixer> fixerList = new ArrayList<StructureFixer>();
										for (StructureCheckerResult result : resultList) {
											StructureFixer fixer = getFixer(result, elements);
											if (fixer != null) {
												fixerList.add(fixer);
											}
										}
										while (!fixerList.isEmpty() && !canceled) {
											StructureFixer fixer = fixerList.remove(0);
											// Each fixer is matched again against the runner's
											// current results, because every earlier fix and
											// recheck replaces that list; a fixer whose problem
											// has gone away gets null and is skipped.
											StructureCheckerResult result = getResultForFixer(fixer, runner);
											if (result != null) {
												fixer.fix(result);
												if (log != null) {
													appliedFixers.add(new Object[] {result, fixer});
												}
											}
											if (result != null) {
												// The runner is pointed at the fixed molecule so
												// that the recheck below, and the next round's fixer
												// lookup, see the result of this fix.
												runner.setMolecule(result.getMolecule());
											}
											resultList = runner.checkAndWait();
										}
										iterationCount++;
									}
								}
								//if we still have problems
								if  (!resultList.isEmpty()) {
									//asking for the user
									if (askOnProblem) {
										if (defaultUserOperation == null) {
											getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_WAITING_FOR_MANUAL_FIX, null, original);
											//waiting for user decision by blocking the current thread
											synchronized (this) {
												// The thread blocks here until another thread calls
												// notify on this task; usersFix and userOperation
												// must be set through their setters before that,
												// because both are read right after waking.
												wait();
											}
										}
										else {
											// With a default operation there is no pause: ACCEPT
											// then writes the unfixed original, and DISCARD routes
											// it like a user discard.
											userOperation = defaultUserOperation;
											usersFix = original;
										}
										if (!canceled) {
											switch (userOperation) {
											//user clicked to accept
											case ACCEPT:
												runner.setMolecule(usersFix);
												// The user's structure is checked again; the log
												// entry below still records the original problems,
												// while the log field lists only those that remain.
												List<StructureCheckerResult> usersResultList = runner.checkAndWait();
												//still cannot be fixed even for the user
												if  (!usersResultList.isEmpty()) {
													savedWithErrorsCount++;
													if (log != null) {
														log.addEntry(importers[currentFileIndex].getFile(), currentMoleculeIndex, originalResultList.toArray(new StructureCheckerResult[originalResultList.size()]));
													}
													if (logFieldName != null) {
														StringBuffer buffer = new StringBuffer();
														for (int j = 0; j < usersResultList.size(); j++) {
															StructureCheckerResult result = usersResultList.get(j);
															buffer.append(result.getName());
															if (j + 1 < usersResultList.size()) {
																// Names are joined with "..", so results named A and
																// B give "A..B".
																buffer.append("..");
															}
														}
														usersFix.setProperty(logFieldName, buffer.toString());
													}
												}
												//fixed for the user
												else {
													userFixedStructureCount++;
													if (log != null) {
														log.addEntry(importers[currentFileIndex].getFile(), currentMoleculeIndex, originalResultList.toArray(new StructureCheckerResult[originalResultList.size()]), true);
													}
												}
												//in any case save
												resultExporter.write(usersFix);
												savedToOutputCount++;
												break;
											//user clicked to discard
											case DISCARD:
												if (errorExporter != null) {
													if (logFieldName != null) {
														StringBuffer buffer = new StringBuffer();
														for (int j = 0; j < originalResultList.size(); j++) {
															StructureCheckerResult result = originalResultList.get(j);
															buffer.append(result.getName());
															if (j + 1 < originalResultList.size()) {
																buffer.append("..");
															}
														}
														original.setProperty(logFieldName, buffer.toString());
													}
													errorExporter.write(original);
													savedToProblemCount++;
												}
												else {
													// Without a problem file a discarded structure is
													// only counted, and nothing is written.
													notSavedCount++;
												}
												if (log != null) {
													log.addEntry(importers[currentFileIndex].getFile(), currentMoleculeIndex, originalResultList.toArray(new StructureCheckerResult[originalResultList.size()]));
												}
												break;
											}
										}
									}
									//if not asking for the user
									else {
										//there is separated error exporter
										if (errorExporter != null) {
											if (log != null) {
												log.addEntry(importers[currentFileIndex].getFile(), currentMoleculeIndex, originalResultList.toArray(new StructureCheckerResult[originalResultList.size()]));
											}
											if (logFieldName != null) {
												StringBuffer buffer = new StringBuffer();
												for (int j = 0; j < originalResultList.size(); j++) {
													StructureCheckerResult result = originalResultList.get(j);
													buffer.append(result.getName());
													if (j + 1 < originalResultList.size()) {
														buffer.append("..");
													}
												}
												original.setProperty(logFieldName, buffer.toString());
											}
											errorExporter.write(original);
											savedToProblemCount++;
										}
										//there is not, save it into the same result
										else {
											if (log != null) {
												log.addEntry(importers[currentFileIndex].getFile(), currentMoleculeIndex, originalResultList.toArray(new StructureCheckerResult[originalResultList.size()]));
											}
											if (logFieldName != null) {
												StringBuffer buffer = new StringBuffer();
												for (int j = 0; j < originalResultList.size(); j++) {
													StructureCheckerResult result = originalResultList.get(j);
													buffer.append(result.getName());
													if (j + 1 < originalResultList.size()) {
														buffer.append("..");
													}
												}
												original.setProperty(logFieldName, buffer.toString());
											}
											savedWithErrorsCount++;
											resultExporter.write(original);
											savedToOutputCount++;
										}
									}
								}
								//everything is fine, we have applied some fixers, so save
								else {
									// appliedFixers is filled only when a log exists, so this pass
									// builds entries such as "A->F1..B->F2" and writes one log
									// entry per applied fixer.
									if (log != null) {
										StringBuffer buffer = new StringBuffer();
										for (int j = 0; j < appliedFixers.size(); j++) {
											StructureCheckerResult result = (StructureCheckerResult) appliedFixers.get(j)[0];
											StructureFixer fixer = (StructureFixer) appliedFixers.get(j)[1];
											buffer.append(result.getName());
											buffer.append("->");
											buffer.append(fixer.getName());
											if (j + 1 < appliedFixers.size()) {
												buffer.append("..");
											}
											log.addEntry(importers[currentFileIndex].getFile(), currentMoleculeIndex, result, fixer);
										}
										// The property is set only if at least one fixer was
										// recorded.
										if (logFieldName != null && buffer.length() > 0) {
											mol.setProperty(logFieldName, buffer.toString());
										}
									}
									automaticallyFixedStructureCount++;
									resultExporter.write(mol);
									savedToOutputCount++;
								}
							}
							//no problem found
							else {
								if (log != null) {
									// Because log is non-null whenever logFieldName is set, this
									// writes an empty field on every problem-free molecule
									// whenever a field name is configured.
									if (logFieldName != null) {
										mol.setProperty(logFieldName, "");
									}
								}
								savedToOutputCount++;
								resultExporter.write(mol);
							}
						}
						else {
							current--;
							done = true;
						}
					} catch (Exception e) {
						//error cannot be stored till the end of process, stop the calculation
						if (!ignoreErrors) {
							canceled = true;
							AlchemistErrorDialog.showError("Structure Checker failed", e);
						}
						//we continue the process, save the error for later
						else {
							Exception ex = new Exception("Error at molecule No. " + current + " ", e);
							errorList.add(ex);
						}
					}
				}
				//closing importer
				try {
					// Close failures are swallowed so that one bad file does not stop the
					// remaining files from being processed.
					importers[i].close();
				} catch (Exception e) {
				}
				if (errorExporter != null) {
					try {
						importers[i].close();
					} catch (Exception e) {
					}
					
				}
			}
			//closing exporter
			try {
				// Failing to close the output counts as a failed run, because the written
				// structures may be incomplete.
				resultExporter.close();
			} catch (Exception e) {
				canceled = true;
				AlchemistErrorDialog.showError("Structure Checker failed", e);
			}
			//closing error exporter (if there is any)
			if (errorExporter != null) {
				try {
					errorExporter.close();
				} catch (Exception e) {
				}
			}
			// done is set so the task reads as finished even when the last file ended the loops
			// another way.
			done = true;
			//show errors that occured  during the process
			if (ignoreErrors && !errorList.isEmpty()) {
				StringBuffer buffer = new StringBuffer();
				for (int j = 0; j < errorList.size(); j++) {
					Exception exception = errorList.get(j);
					// Each entry reads like "#1 Error at molecule No. 5 " followed by the cause's
					// message; every stored exception has a cause, since each wraps the caught
					// one.
					buffer.append("#" + (j + 1)  + " " + exception.getMessage());
					buffer.append(exception.getCause().getMessage());
					buffer.append("\n\n");
				}
				AlchemistErrorDialog.showError("There were problems during the process", new Exception(buffer.toString()));
			}
		}
		else {
			// Reached when the task was already canceled before processing, for example by
			// initializeTask; whatever importers and exporters were opened are closed quietly.
			if (importers != null) {
				for (MolImporter importer : importers) {
					try {
						if (importer != null) {
							importer.close();
						}
					} catch (Exception e) {
					}
				}
			}
			try {
				if (resultExporter != null) {
					resultExporter.close();
				}
			} catch (Exception e) {
			}
			try {
				if (errorExporter != null) {
					errorExporter.close();
				}
			} catch (Exception e) {
			}
		}
		// Totals are copied into the log whether the run finished or was canceled; a save failure
		// is only printed, so it never interrupts the task.
		if (log != null) {
			log.setCanceled(canceled);
			log.setAutomaticallyFixedStructureCount(automaticallyFixedStructureCount);
			log.setCheckedStructureCount(checkedMoleculeCount);
			log.setNotSavedCount(notSavedCount);
			log.setSavedToOutputCount(savedToOutputCount);
			log.setSavedToProblemCount(savedToProblemCount);
			log.setSavedWithErrorsCount(savedWithErrorsCount);
			log.setStructureWithDetectedProblemsCount( structureWithDetectedProblemsCount);
			log.setUserFixedStructureCount(userFixedStructureCount);
			if (logFilePath != null) {	
				try {
					StructureCheckerLog.saveLog(new File(logFilePath), log);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		StructureCheckerTask task = ((StructureCheckerTask) super.clone());
		task.setDefaultUserOperation(getDefaultOperation());
		// The clone gets its own change support bound to itself, so listeners of this task do not
		// receive the clone's events.
		task.propertyChangeSupport = new PropertyChangeSupport(task);
		// Streams are not shared; the clone opens its own in initializeTask.
		task.errorExporter = null;
		task.importers = null;
		task.resultExporter = null;
		return task;
	}

	@Override
	protected void finished() {
		//calculate percent
		float currentLength = (float)current;
		float totalLength = getLengthOfTask();
		// Progress is rounded up: 3 of 8 records gives 37.5, shown as 38; an empty task shows 0
		// instead of dividing by zero.
		int percent = totalLength != 0 ? (int) Math.ceil((currentLength/totalLength) * 100f) : 0;
		// set the status text
		StringBuffer buffer = new StringBuffer(canceled ? "Process has been canceled.\n\n" : "Process completed.\n\n");
		buffer.append("Structures checked: \t");
		buffer.append(checkedMoleculeCount);
		buffer.append("\n");
		buffer.append("Structures with problems: \t");
		buffer.append(structureWithDetectedProblemsCount);
		buffer.append("\n\n");
		buffer.append("Structures fixed automatically:\t");
		buffer.append(automaticallyFixedStructureCount);
		buffer.append("\n");
		buffer.append("Structures fixed manually:     \t");
		buffer.append(userFixedStructureCount);
		buffer.append("\n");
		buffer.append("Structures saved with errors:  \t");
		buffer.append(savedWithErrorsCount);
		buffer.append("\n\n");
		buffer.append("Accepted structures: \t");
		buffer.append(savedToOutputCount);
		buffer.append("\n");
		buffer.append("Discarded structures: \t");
		// Discarded structures are counted as those written to the problem file when one exists,
		// otherwise as those not saved.
		buffer.append(errorExporter!= null ? savedToProblemCount : notSavedCount);
		buffer.append("\n\n");
		
		buffer.append("Overall progress: \t");
		// Capped at 100 in case current ends above the task length.
		buffer.append(percent > 100 ? 100 : percent);
		buffer.append("%");
		buffer.append("\n");
		
		buffer.append("Time elapsed: \t" + calcTime() + "\n");
		statMessage = buffer.toString();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected long initializeTask() {
		canceled = false;
		done = false;
		current = 0;
		checkedMoleculeCount = 0;
		automaticallyFixedStructureCount = 0;
		userFixedStructureCount = 0;
		savedWithErrorsCount = 0;
		savedToOutputCount = 0;
		savedToProblemCount = 0;
		notSavedCount = 0;
		structureWithDetectedProblemsCount = 0;
		
		//collect property values that are required for this task
		Object[] inputFiles = (Object[]) state.getProperty("FileListHandlerPanel_InputFileList");
		String configString = (String) state.getProperty("StructureChecker_ConfigBuilderConfiguration");
		String outputPath = (String) state.getProperty("OutputFilePath");
		String errorPath = (String) state.getProperty("ProblemFilePath");
		String outputFormat = (String) state.getProperty("OutputFormat");
		String errorFormat = (String) state.getProperty("ProblemFormat");
		Boolean ignore = (Boolean) state.getProperty("IgnoreFixers");
		Boolean ask = (Boolean) state.getProperty("AskOnProblem");
		logFilePath = (String) state.getProperty("LogFilePath");
		logFieldName = (String) state.getProperty("LogFieldName");
		ignoreErrors = (Boolean) state.getProperty("IgnoreErrors");
		ignoreOCRErrors = (Boolean) state.getProperty("IgnoreOCRErrors");
		if (ignore != null) {
			ignoreFixers = ignore;
		}
		else {
			ignoreFixers = false;
		}
		if (ask != null) {
			askOnProblem = ask;
		}
		else {
			// A missing AskOnProblem setting means the task pauses for the user on unresolved
			// structures.
			askOnProblem = true;
		}
		if (configString != null) {
			configuration = configString;
		}
		else {
			configuration = null;
		}
		
		long taskLength = 0;

		//counting length of task
		if (inputFiles != null) {
			numberOfMolecules = new long[inputFiles.length];
			importers = new MolImporter[inputFiles.length];
			//iterating through files
			for (int i = 0; i < inputFiles.length && !canceled; i++) {
				try {
					MolImporter counter = new MolImporter(inputFiles[i].toString());
					boolean canReadMore = true;
					// A counting pass skips through each file so the task length and each file's
					// record count are known before processing starts.
					while (canReadMore && !canceled) {
						try {
							if (counter.skipRecord()) {
								taskLength++;
								numberOfMolecules[i]++;
							}
							else {
								canReadMore = false;
							}
						} catch (MolFormatException e) {
						} catch (IOException e) {
							canReadMore = false;
						}
					}
					counter.close();
					// The counter has consumed the file, so a fresh importer is opened for
					// calculate to read from the start.
					importers[i] = new MolImporter(inputFiles[i].toString());
				} catch (Exception e) {
					canceled = true;
					AlchemistErrorDialog.showError(e);
				}
			}
		}
		if (outputPath!= null && !AlchemistUtilities.isEmpty(outputPath)) {
			try {
				resultExporter = new MolExporter(new FileOutputStream(outputPath), outputFormat);
			} catch (IOException e) {
				canceled = true;
				AlchemistErrorDialog.showError(e);
			}
		}
		if (errorPath!= null && !AlchemistUtilities.isEmpty(errorPath)) {
			try {
				errorExporter = new MolExporter(new FileOutputStream(errorPath), errorFormat);
			} catch (Exception e) {
				canceled = true;
				AlchemistErrorDialog.showError(e);
			}
		}
		else {
			// A null error exporter is what calculate and finished check to decide whether problem
			// structures have somewhere to go.
			errorExporter = null;
		}
		// Returning 0 on cancel gives calculate no records to process.
		return canceled ? 0 : taskLength;
	}
	/**
	 * Return the Structure Checker Result that is needed for storing state 
	 * in order to apply a given fixer step by step procedure.
	 * @param fixer the fixer to find a result for
	 * @param runner the runner holding the current results
	 * @return the matching result, or null if none offers the fixer
	 */
	private static StructureCheckerResult getResultForFixer(StructureFixer fixer, CheckerRunner runner) {
		// Returns the first current result that offers a fixer with the same name, ignoring case,
		// so a result is only reused while the problem it describes still exists.
		for (StructureCheckerResult result : runner.getResultList()) {
			List<StructureFixer> fixers = runner.getFixers(result);
			for (StructureFixer newFixer : fixers) {
				if (newFixer.getName().equalsIgnoreCase(fixer.getName())) {
					return result;
				}
			}
		}
		return null;
	}

	private static StructureFixer getFixer(StructureCheckerResult result, ConfigElement[] elements) {
		StructureChecker item = getConfigItem(result, elements);
		// A fixer is offered only for checkers whose descriptor fix mode is FIX; the factory's
		// fixer is chosen by exact match of its class name with the descriptor's fixer class name.
		if (item != null && item.getDescriptor().getFixMode().equals(FixMode.FIX)) {
			List<StructureFixer> fixerList = FIXER_FACTORY.getFixers();
			for (StructureFixer fixer : fixerList) {
				if (fixer.getClass().getName().equals(item.getDescriptor().getFixerClassName()) ) {
					return fixer;
				}
			}
		}
		return null;
	}
	private static StructureChecker getConfigItem(StructureCheckerResult result, ConfigElement[] elements) {
		// Elements that are not checker wrappers are skipped; the first wrapper whose item equals
		// the result's source wins.
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] instanceof StructureCheckerWrapper) {
				StructureCheckerWrapper wrapper = (StructureCheckerWrapper) elements[i];
				if  (wrapper.getItem().equals(result.getSource())) {
					return wrapper.getItem();
				}
			}
		}
		return null;
	}
	public PropertyChangeSupport getPropertyChangeSupport() {
		return propertyChangeSupport;
	}
	@SuppressWarnings("hiding")
	public void setUserStructure(Molecule structure){
		// Must be called before the waiting thread is woken when the user's choice is ACCEPT,
		// since that structure is rechecked and written.
		usersFix = structure;
	}
	
	public void setUserOperation(UserOperation operation){
		userOperation = operation;
	}
	
	public void setDefaultUserOperation(UserOperation operation){
		// A non-null value removes all pauses for the user; the same operation is then applied to
		// every unresolved structure.
		defaultUserOperation = operation;
	}
	
	public UserOperation getDefaultOperation(){
		return defaultUserOperation;
	}
	
	@Override
	public void stop() {
		// Listeners hear of the cancel before the base class stops the task, for example so that a
		// pending manual-fix prompt can be closed.
		getPropertyChangeSupport().firePropertyChange("canceled", false, true);
		super.stop();
	}
	
	public String getStatusText() {
		// Gives "Initializing..." before initializeTask has built its arrays, otherwise text such
		// as "Processing: 3/10 of" followed by the current file's name.
		if (numberOfMolecules != null && importers != null) {
			if (numberOfMolecules.length > currentFileIndex && importers.length> currentFileIndex && importers[currentFileIndex] != null) {
				return "Processing: " + currentMoleculeIndex + "/" + numberOfMolecules[currentFileIndex] + " of " + importers[currentFileIndex].getFileName();
			}
			else {
				return "Unexpected error.";
			}
		}
		else {
			return "Initializing...";
		}
	}
	/**
	 * @return the log
	 */
	public StructureCheckerLog getLog() {
		return log;
	}
}
