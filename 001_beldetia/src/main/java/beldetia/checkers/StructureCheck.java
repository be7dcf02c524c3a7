/*
 * Command-line program that checks molecules against a configured set of checkers and, in fix
 * mode, tries to repair them, writing each one to an accepted or a discarded destination. run
 * parses the arguments into StructureCheckOptions with JCommander and may stop early to print a
 * help page. Otherwise it opens the log and builds a configuration reader from an XML file or an
 * action string, then fixes the output streams in setupOutput before any molecule is read.
 * processInput then imports each molecule, runs the AdvancedCheckerRunner on it and writes it
 * through lazily created MolExporters, which are shared when both destinations are the same
 * stream. Report loggers are attached to the runner through a CheckerLoggerGroup, and errors go
 * both to standard error and to the log stream.
 */
package beldetia.checkers;

import beldetia.checkers.logger.CheckerLogPattern;
import beldetia.checkers.logger.CheckerLoggerGroup;
import beldetia.checkers.logger.PropertyCheckerLogger;
import beldetia.checkers.logger.TemplateBasedLogger;
import beldetia.checkers.runner.AdvancedCheckerRunner;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.Molecule;

import com.beust.jcommander.JCommander;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;

/**
 * Command line application that checks (and optionally fixes) molecules.<br/>
 * It reads molecules and configures checkers according to a
 * <b>configuration file</b> or a <b>configuration string</b>. <br/>
 * More detailed description is printed with the <b>--help</b> option.
 */
public final class StructureCheck {

    /**
     * Platform line separator, used to build the multi-line help pages so they print with native
     * line endings.
     */
    private static final String LINE_SEP = System.getProperty("line.separator");

    /** The properties the property reporter writes, as SMILES export field names. */
    private static final String REPORT_PROPERTIES = "Problems Found:Fixes Applied:Problems Remaining";

    /**
     * General help page, printed by printHelp when the help flag is set or when no configuration
     * is given.
     */
    private static final String HELP_STRING = "StructureCheck " + VersionInfo.MARVIN_MAJOR_VERSION + ", " + "(C) 1999-2012 Example Software Ltd." + LINE_SEP
            + "Licenses of additionally used third party programs "
            + "can be found in license.html" + LINE_SEP
            + "Online version: "
            + "http://www.vendor.example/marvin/license.html" + LINE_SEP
            + "Molecule checker." + LINE_SEP + "Usage:" + LINE_SEP
            + "  structurecheck [input file(s)/string(s)]" + " -c <config file/string> [options]" + LINE_SEP + LINE_SEP
            + "General options:" + LINE_SEP + "  -h, --help                         "
            + "this help page" + LINE_SEP
            + "  -hc, --help-checker-action         "
            + "help page of valid checker actions" + LINE_SEP
            + "  -hf, --help-fixer-action           "
            + "help page of valid fixer actions" + LINE_SEP
            + "  -m, --mode <operationmode>         "
            + "[check|fix]"
            + LINE_SEP
            + "                                     mode of the operation (default: check)"
            + LINE_SEP
            + "          check                      only check "
            + "is executed," + LINE_SEP
            + "                                     does not modify molecules"
            + LINE_SEP
            + "          fix                        fix molecules containing "
            + "structure errors"
            + LINE_SEP
            + "                                     whenever possible"
            + LINE_SEP
            + "  -x                                 fix mode (deprecated, use --mode fix)"
            + LINE_SEP + "Input options:" + LINE_SEP
            + "  -c, --config <filepath|string>     " + "action string configuration" + LINE_SEP
            + "                                     " + "actions separated by \"..\"," + LINE_SEP

            + "Output options:" + LINE_SEP
            + "  -t, --output-type <output type>    "
            + "[single|separated|accepted|discarded]"
            + LINE_SEP
            + "                                     "
            + "set output type(default: single)"
            + LINE_SEP
            + "          single                     "
            + "both accepted and discarded structures are"
            + LINE_SEP
            + "                                     "
            + "written to the <output path>"
            + LINE_SEP
            + "          separated                  "
            + "accepted structures are written to the"
            + LINE_SEP
            + "                                     "
            + "<output path>, discarded structures are"
            + LINE_SEP
            + "                                     "
            + "written to the <discarded path>"
            + LINE_SEP
            + "          accepted                   "
            + "only accepted structures are"
            + LINE_SEP
            + "                                     "
            + "written to the <output path>"
            + LINE_SEP
            + "          discarded                  "
            + "only discarded structures are"
            + LINE_SEP
            + "                                     "
            + "written to the <discarded path>"
            + LINE_SEP
            + "  -o, --output <output path>         "
            + "output file (default: standard output)"
            + LINE_SEP
            + "  -d, --discarded <discarded path>   "
            + "write molecules with structure error to"
            + LINE_SEP
            + "                                     "
            + "a separate file (default:standard output)"
            + LINE_SEP
            + "  -f, --format <format>              "
            + "output file format (default: smiles)"
            + LINE_SEP
            + "  -rf, --report-file <filepath>      "
            + "write report to a file"
            + LINE_SEP
            + "  -rp, --report-property             "
            + "write report to the property of the"
            + LINE_SEP
            + "                                     "
            + "output"
            + LINE_SEP
            + "  -rt, --report-pattern <pattern>    "
            + "generate pattern based report file"
            + LINE_SEP
            + "  -re, --report-format <format>      "
            + "file format of the molecules in report"
            + LINE_SEP
            + "  -l, --log <filepath>               "
            + "write software-error log messages to file"
            + LINE_SEP
            + "  -ocr, --discard-scan-errors        "
			+ "discard incorrectly scanned molecules"
            + LINE_SEP
            + LINE_SEP
            + "Examples:"
            + LINE_SEP
            + "  structurecheck -c config.xml -t separated -o out.smi -d discarded.smi in.smi"
            + LINE_SEP
            + "  structurecheck -c config.xml -m fix -t separated -d discarded.smiles in.smiles"
            + LINE_SEP
            + "  structurecheck -c config.xml -m fix -t discarded in.sdf"
            + LINE_SEP
            + "  structurecheck -c \"bondLength\" in.sdf"
            + LINE_SEP
            + "  structurecheck -c \"isotope->converttoelementalform\" in.sdf"
            + LINE_SEP
            + "  structurecheck -c \"aromaticity..valence\" -m fix -f sdf -o out.sdf in.sdf";

    /**
     * Checker action help, printed for -hc. Parameters of an action follow it after a colon, as
     * the indented entries show.
     */
    private static final String CHECKER_ACTION_STRING_HELP = "Valid checker actions (strings) "
            + "are:"
            + LINE_SEP
            + "  3d                             "
            + "detect atoms with 3D coordinates"
            + LINE_SEP
            + "  abbrevgroup                    "
            + "detect all abbreviated groups"
            + LINE_SEP
            + "    :expanded=true               "
            + "detect expanded abbreviated groups"
            + LINE_SEP
            + "    :contracted=true             "
            + "detect contracted abbreviated groups"
            + LINE_SEP
            + "  alias                          "
            + "detect atoms with alias"
            + LINE_SEP
            + "  aromaticity                    "
            + "detect aromaticity errors with the given"
            + LINE_SEP
            + "                                 "
            + "aromatization type (default: general)"
            + LINE_SEP
            + "    :basic                       "
            + "basic aromaticity errors"
            + LINE_SEP
            + "    :loose                       "
            + "loose aromaticity errors"
            + LINE_SEP
            + "    :general                     "
            + "general aromaticity errors"
            + LINE_SEP
            + "  atommap                        "
            + "detect atoms with map number"
            + LINE_SEP
            + "  atomqueryproperty              "
            + "detect all or specified atom query properties"
            + LINE_SEP
            + "    :H=[true|false]              "
            + "hydrogen count"
            + LINE_SEP
            + "    :X=[true|false]              "
            + "connection count"
            + LINE_SEP
            + "    :D=[true|false]              "
            + "explicit connection count"
            + LINE_SEP
            + "    :R=[true|false]              "
            + "ring count"
            + LINE_SEP
            + "    :h=[true|false]              "
            + "implicit hydrogen count"
            + LINE_SEP
            + "    :r=[true|false]              "
            + "smallest ring count"
            + LINE_SEP
            + "    :a=[true|false]              "
            + "aromaticity"
            + LINE_SEP
            + "    :s=[true|false]              "
            + "substitution count"
            + LINE_SEP
            + "    :u=[true|false]              "
            + "unsaturation"
            + LINE_SEP
            + "    :rb=[true|false]             "
            + "ring bond count"
            + LINE_SEP
            + "  atomvalue                      "
            + "detect atoms with atom value"
            + LINE_SEP
            + "  attacheddata                   "
            + "detect atoms with attached data"
            + LINE_SEP
            + "  bondangle                      " + "detect unpreferred bond angles in 2d"
            + LINE_SEP
            + "  bondlength                     "
            + "detect bonds that are too long or too short"
            + LINE_SEP
            + "  chiralflag                     " + "detect incorrectly set chiral flag"
            + LINE_SEP
            + "  coordsystem                    " + "detect invalid coordination systems"
            + LINE_SEP
            + "  covalentcounterion             " + "detect covalent counterions"
            + LINE_SEP
            + "  crosseddoublebond              "
            + "detect crossed double bonds"
            + LINE_SEP
            + "  empty                          "
            + "detect items without atoms"
            + LINE_SEP
            + "  explicith                      "
            + "detect all or specified explicit hydrogens"
            + LINE_SEP
            + "    :lonely=[true|false]         "
            + "lonely explicit hydrogens"
            + LINE_SEP
            + "    :mapped[true|false]          "
            + "mapped explicit hydrogens"
            + LINE_SEP
            + "    :charged=[true|false]        "
            + "charged explicit hydrogens"
            + LINE_SEP
            + "    :isotopic=[true|false]       "
            + "isotopic explicit hydrogens"
            + LINE_SEP
            + "    :radical=[true|false]        "
            + "radical explicit hydrogens"
            + LINE_SEP
            + "    :wedged=[true|false]         "
            + "wedged explicit hydrogens"
            + LINE_SEP
            + "  explicitlp                     "
            + "detect explicit lone pairs"
            + LINE_SEP
            + "  isotope                        " + "detect isotopes"
            + LINE_SEP
            + "  metallocene                    "
            + "detect incorrect metallocene representations"
            + LINE_SEP
            + "  missingatommap                 "
            + "detect atoms without map numbers"
            + LINE_SEP
            + "  multicenter                    " + "detect multicenters"
            + LINE_SEP
            + "  multicomponent                 "
            + "detect molecules containing disconnected parts"
            + LINE_SEP
            + "  moleculecharge                 "
            + "detect non-neutral molecules"
            + LINE_SEP
            + "  ocr                            "
            + "detect drawings that originates from"
            + LINE_SEP
            + "                                 "
            + "incorrect optical structure recognition"
            + LINE_SEP
            + "  overlappingAtoms               "
            + "detect atoms that are too close to each other"
            + LINE_SEP
            + "  overlappingBonds               "
            + "detect bonds that are too close to each other"
            + LINE_SEP
            + "  pseudoatom                     "
            + "detect pseudo atoms"
            + LINE_SEP
            + "  queryatom                      "
            + "detect query atoms"
            + LINE_SEP
            + "  querybond                      "
            + "detect query bonds"
            + LINE_SEP
            + "  racemate                       "
            + "detect asymmetric tetrahedral atoms without"
            + LINE_SEP
            + "                                 "
            + "specific stereo configuration"
            + LINE_SEP
            + "  radical                        "
            + "detect radical atoms"
            + LINE_SEP
            + "  ratom                          "
            + "detect specified type of R-atoms"
            + LINE_SEP
            + "    :all=[true|false]            "
            + "all type of R-atoms"
            + LINE_SEP
            + "    :disconnected=[true|false]   "
            + "disconnected type of R-atoms"
            + LINE_SEP
            + "    :generic=[true|false]        "
            + "generic type of R-atoms"
            + LINE_SEP
            + "    :linker=[true|false]         "
            + "linker type of R-atoms"
            + LINE_SEP
            + "    :nested=[true|false]         "
            + "nested type of R-atoms"
            + LINE_SEP
            + "  rare                           "
            + "detect rare elements"
            + LINE_SEP
            + "  reactionmap                    "
            + "detect reactions with invalid atom mapping"
            + LINE_SEP
            + "  rgroupattachmenterror          "
            + "detect all R-group attachment errors"
            + LINE_SEP
            + "  rgroupreferenceerror           "
            + "detect errors in R-group definitions"
            + LINE_SEP
            + "    :missingratom=[true|false]   "
            + "missing R-atom definition"
            + LINE_SEP
            + "    :missingrgroup=[true|false]  "
            + "missing R-group definition"
            + LINE_SEP
            + "    :selfreference=[true|false]  "
            + "self reference errors in R-group definitions"
            + LINE_SEP
            + "  ringstrainerror                "
            + "detect small rings with trans or cumulative "
            + LINE_SEP
            + "                                 " + "double bonds, or triple bond"
            + LINE_SEP + "  solvent                        " + "detect common solvents appearing"
            + LINE_SEP + "                                 " + "by a main component"
            + LINE_SEP + "  staratom                       " + "detect star atoms"
            + LINE_SEP + "  substructure:[smarts]          "
            + "detects the given SMARTS structure"
            + LINE_SEP + "                                 "
            + "as a substructure in the original molecule"
            + LINE_SEP + "  unbalancedreaction             "
            + "detect reactions with orphan atoms"
            + LINE_SEP + "  valence                        "
            + "detect valence errors"
            + LINE_SEP + "  valenceproperty                "
            + "detect atoms with all or specified"
            + LINE_SEP + "                                 "
            + "valence properties"
            + LINE_SEP + "    :defaultvalence=true         "
            + "default valence properties"
            + LINE_SEP + "    :nondefaultvalence=true      "
            + "non-default valence properties"
            + LINE_SEP + "  wedge                          "
            + "detect incorrect wedge bonds"
            + LINE_SEP + "  wigglydoublebond               "
            + "detects non_stereo double bonds with wiggly "
            + LINE_SEP + "                                 "
            + "representation connected to a double bond";

    /**
     * Fixer action help, printed for -hf. These names appear after "->" in an action string, as in
     * the general help's examples.
     */
    private static final String FIXER_ACTION_STRING_HELP = "Valid fixer actions (strings) are:"
            + LINE_SEP + "  aliastoatom               remove aliases from atoms"
            + LINE_SEP + "  aliastogroup              convert atoms with aliases to abbreviated groups"
            + LINE_SEP + "                            if the alias is recognized"
            + LINE_SEP + "  aliastocarbon             remove alias values from atoms and"
            + LINE_SEP + "                            convert the atom to a carbon"
            + LINE_SEP + "  clearabsstereo            remove the chiral flag"
            + LINE_SEP + "  clean                     calculate 2D coordinates"
            + LINE_SEP + "  contractgroup             contract all abbreviated groups"
            + LINE_SEP + "  converttoelementalform    convert isotopes into elemental atoms"
            + LINE_SEP + "  converttoionicform        convert covalent counterions to ionic form"
            + LINE_SEP + "  converttometalloceneform  convert non-standard metallocene representations"
            + LINE_SEP + "                            into coordinated multicenter representation"
            + LINE_SEP + "  crosseddoublebond         convert non-stereo double bond represented by"
            + LINE_SEP + "                            wiggly bond to crossed double bond representation"
            + LINE_SEP + "  crossedtowiggly           convert non-stereo double bond represented by"
            + LINE_SEP + "                            crossed double bond to wiggly bond representation"
            + LINE_SEP + "  dearomatize               convert aromatic rings into Kekule form"
            + LINE_SEP + "  expandgroup               expand all abbreviated groups if it is possible"
            + LINE_SEP + "  fixrgroupattachment       add missing attachments points to members"
            + LINE_SEP + "                            with single location"
            + LINE_SEP + "  fixvalence                correct valence problem by removing hydrogens"
            + LINE_SEP + "                            or setting charges"
            + LINE_SEP + "  mapmolecule               add atom maps to each atom of the molecule"
            + LINE_SEP + "  mapreaction               add atom maps to the reaction"
            + LINE_SEP + "  neutralize                remove charges from the molecule"
            + LINE_SEP + "  pseudotogroup             convert pseudo atoms to abbreviated groups"
            + LINE_SEP + "                            if pseudo label is a known abbreviated group"
            + LINE_SEP + "  removeexplicith           remove explicit hydrogens"
            + LINE_SEP + "  rearomatize               dearomatize the molecule and aromatize it again"
            + LINE_SEP + "  removealias               remove alias values from atoms"
            + LINE_SEP + "  removeatom                remove the problematic atoms from the molecule"
            + LINE_SEP + "  removeatommap             remove atom map numbers"
            + LINE_SEP + "  removeatomqueryproperty   remove atom query properties"
            + LINE_SEP + "  removeatomvalue           remove atom values"
            + LINE_SEP + "  removeattacheddata        remove data attached to atoms"
            + LINE_SEP + "  removebond                remove problematic bonds from the molecule"
            + LINE_SEP + "  removeradical             convert radicals to non_radical atoms"
            + LINE_SEP + "  removevalenceproperty     remove valence properties from atoms"
            + LINE_SEP + "  removezcoordinate         set the z-coordinates of atoms to zero"
            + LINE_SEP + "  ungroup                   ungroup all abbreviated groups"
            + LINE_SEP + "  wedgeclean                recalculate the orientation of the wedge bonds";

    /**
     * Filled in by JCommander at the start of run. Every protected predicate below reads it, so
     * they give meaningful answers only after run has parsed the arguments.
     */
    private StructureCheckOptions options;
    /**
     * Set true at the end of run, whether processing completed or an exception was caught there.
     * It stays false when a help page was printed or when an exception escaped run before its main
     * try block.
     */
    private boolean isDone = false;
    /**
     * Overwritten for every processed molecule, so it reflects only the last one. Molecules
     * dropped by the OCR filter leave it unchanged.
     */
    private boolean isErrorOccured = false;
    /**
     * Target of every stack trace and error message. It starts as a sink and is replaced only when
     * a log path is given.
     */
    private PrintStream logStream;
    /**
     * Opened lazily by getReportStream and reused afterwards.
     */
    private PrintStream reportStream = null;
    /**
     * Accepted-molecule destination. setupOutput replaces it, and null means accepted molecules
     * are not written anywhere.
     */
    private OutputStream outputStream = System.out;
    /**
     * Discarded-molecule destination. null means discarded molecules are dropped; in single mode
     * it is the same object as outputStream.
     */
    private OutputStream discardedStream = System.out;
    /**
     * Created on first use by getOutputExporter. It may be the very same instance as
     * discardedExporter, which is why closing compares identities.
     */
    private MolExporter outputExporter = null;
    private MolExporter discardedExporter = null;
    /**
     * Created only when both a report pattern and a report path are given; otherwise it stays
     * null.
     */
    private TemplateBasedLogger reporter;
    /**
     * Added to the logger group only when reporting is on and -rp is set.
     */
    private PropertyCheckerLogger propertyReporter;
    /**
     * Parsed from the -rt option. It stays null when no pattern is given, and then no template
     * report is produced.
     */
    private CheckerLogPattern reportPattern;

    /**
     * Default constructor
     */
    public StructureCheck() {
        // log messages are discarded until a log file is given
        this.logStream = new PrintStream(new OutputStream() {
            // Discards every byte, so printError and printStackTrace can always target logStream
            // even when no log file was requested.
            @Override
            public void write(int b) {
            }
        });
    }

    /**
     * Runs the StructureCheck
     * 
     * @param args
     *            command line arguments
     */
    public static void main(final String[] args) {
        // A fresh instance per invocation, because run keeps streams and exporters in instance
        // fields.
        final StructureCheck check = new StructureCheck();
        try {
            check.run(args);
        } catch (final Exception e) {
            // Anything run lets escape is reported here with its message only. This covers
            // argument parse errors, invalid output-type combinations and files that cannot be
            // opened.
            check.printError(e.getMessage());
        }
    }

    /**
     * Runs the StructureCheck application with the given arguments.
     * 
     * @param args
     *            command line arguments
     */
    public void run(final String[] args) {
        // std input
        InputStream inputStream = System.in;

        // A new options object on each call, so values from an earlier run never leak into this
        // one.
        options = new StructureCheckOptions();
        // The JCommander constructor with arguments parses them straight into the option fields.
        // Parse failures propagate out of run.
        new JCommander(options, args);

        // Help checks come first and each returns before any file is opened. Checker action help
        // wins over fixer action help, which wins over the general page, so only one page is ever
        // printed.
        if (isCheckerActionHelpPrinting()) {
            this.printCheckerActionHelp();
            return;
        }

        if (this.isFixerActionHelpPrinting()) {
            this.printFixerActionHelp();
            return;
        }

        // Also true when no configuration is given. Returning here guarantees options.config is
        // non-null and non-empty when it is used to build the configuration reader.
        if (this.isHelpPrinting()) {
            this.printHelp();
            return;
        }

        // Setup logging
        if (this.options.logPath != null && !this.options.logPath.isEmpty()) {
            // Opened before the configuration and outputs are handled, so failures in those later
            // steps reach the log. FileOutputStream creates or truncates the file.
            File logFile = new File(this.options.logPath);
            try {
                this.logStream = new PrintStream(new FileOutputStream(logFile));
            } catch (FileNotFoundException e) {
                this.printError("Log file can not be written.");
                e.printStackTrace(logStream);
                // Wrapped so the failure leaves run and main prints its message.
                throw new IllegalArgumentException(e);
            }
        }

        // init reader
        ConfigurationReader checkerConfigurationReader = new ActionStringBasedConfigurationReader(
                "");

        // The config value is tried as a path first. If a file with that name exists it is read as
        // XML; otherwise the whole string is parsed as actions. For example, "-c config.xml" with
        // that file present selects the XML reader, while "-c aromaticity..valence" with no such
        // file yields two actions.
        File configFile = new File(this.options.config);
        if (configFile.exists()) {
            try {
                checkerConfigurationReader = new XMLBasedConfigurationReader(
                        new FileInputStream(configFile));
            } catch (FileNotFoundException e) {
                this.printError("Configuration file is not readable!");
                e.printStackTrace(logStream);
                // Wrapped so main reports the message; no output has been opened yet at this
                // point.
                throw new IllegalArgumentException(e);
            }
        } else {
            checkerConfigurationReader = new ActionStringBasedConfigurationReader(
                    this.options.config);
        }

        if (this.options.reportPattern != null) {
            // Parsed only when -rt is given. The pattern alone does nothing unless a report path
            // is also set.
            reportPattern = CheckerLogPattern.parse(this.options.reportPattern);
        }

        // Runs before the try block, so its IllegalArgumentException for conflicting options goes
        // straight to main. Output files are opened, and truncated, here before any molecule is
        // read.
        this.setupOutput();

        try {

            // The runner gets the checkers and fixers from the chosen reader and is reused for
            // every molecule of every input.
            CheckerRunner runner = new AdvancedCheckerRunner(checkerConfigurationReader);

            // The group forwards runner events to every logger added below and is installed even
            // when it stays empty. The cast is needed because setLogger is called on
            // AdvancedCheckerRunner while the variable is typed as CheckerRunner.
            CheckerLoggerGroup group = new CheckerLoggerGroup();

            ((AdvancedCheckerRunner) runner).setLogger(group);

            // Both -rt and -rf are required. Opening the report stream here makes any later
            // getReportStream call return the same stream.
            if (this.reportPattern != null && this.options.reportPath != null) {
                this.reporter = new TemplateBasedLogger(reportPattern, getReportStream());
                // Gives the reporter the list of input names, which is null when molecules come
                // from standard input.
                this.reporter.setEntryInfo(this.options.files);

                // Optional molecule format for structures embedded in the report.
                if (this.options.reportFormat != null) {
                    this.reporter.setFormat(this.options.reportFormat);
                }

                group.add(this.reporter);
            }

            // Property reporting needs reporting left on as well as -rp. It pairs with the
            // exporter header, which names the report properties as SMILES export fields.
            if (this.isReporting() && this.options.reportProperty) {
                this.propertyReporter = new PropertyCheckerLogger();
                group.add(this.propertyReporter);
            }

            // Each argument may be a file path or a literal molecule string; createInputStream
            // decides which.
            if (this.options.files != null && !this.options.files.isEmpty()) {
                final Iterator<String> iterator = this.options.files.iterator();
                while (iterator.hasNext()) {
                    final String input = iterator.next();
                    // iterate over the input files
                    inputStream = this.createInputStream(input);

                    // Inputs run in order through the same runner and exporters, so every molecule
                    // lands in the same output files. A read error that processInput rethrows ends
                    // the loop and skips the remaining inputs.
                    this.processInput(inputStream, runner, input);
                }

                // Exporters are closed only after all inputs, because they write into streams
                // shared across every input; a shared exporter (single output) is closed once.
                if (this.discardedExporter != null) {
                    this.discardedExporter.close();
                }

                // The identity check stops a single shared exporter from being closed a second
                // time.
                if (this.outputExporter != null && this.outputExporter != this.discardedExporter) {
                    this.outputExporter.close();
                }

            } else {
                // call process once
                this.processInput(inputStream, runner, null);

                // Same closing as the file branch. Here input came from standard input, so any
                // input error message shows the name as null.
                if (this.discardedExporter != null) {
                    this.discardedExporter.close();
                }

                if (this.outputExporter != null && this.outputExporter != this.discardedExporter) {
                    this.outputExporter.close();
                }
            }

            // Close reporter stream
            if (this.reporter != null) {
                // Closing the group closes the loggers it holds. This step is taken only when the
                // template reporter exists.
                group.close();
                // The stream was already opened when the reporter was created, so this call only
                // returns it.
                if (getReportStream() != null) {
                    getReportStream().close();
                }
            }
        } catch (final Exception e) {
            // Errors during processing are logged here and not rethrown, so main sees no exception
            // and isDone still becomes true.
            this.printError(e.getMessage());
            e.printStackTrace(logStream);
            // Closing is attempted so that output written so far reaches the files. Close failures
            // only go to the log, because the original error has already been reported.
            try {
                if (this.discardedExporter != null) {
                    this.discardedExporter.close();
                }

                if (this.outputExporter != null && this.outputExporter != this.discardedExporter) {
                    this.outputExporter.close();
                }
            } catch (final Exception closeEx) {
                closeEx.printStackTrace(logStream);
            }
        }
        // Reached after normal completion and after a handled processing error alike.
        this.isDone = true;
    }

    /**
     * Chooses the two destination streams from the output type and validates path combinations
     * before anything is written. Examples: "-t accepted -o a.smi" sends accepted molecules to
     * a.smi and drops discarded ones; "-t separated -d d.smi" sends accepted molecules to standard
     * output and discarded ones to d.smi.
     */
    private void setupOutput() {
        switch (this.options.type) {
        // Accepted mode has no discarded destination, so a discarded path is rejected instead of
        // being ignored.
        case Accepted:
            if (this.options.discardedPath != null && !this.options.discardedPath.isEmpty()) {
                throw new IllegalArgumentException(
                        "For output type \"accepted\" the following parameter is not usable: "
                                + "-d --discarded");
            }
            // to the output file or standard output
            this.outputStream = this.createOutputStream(this.options.outputPath);
            // ignore discarded
            this.discardedStream = null;
            // discardedStream is null here, so getDiscardedExporter creates nothing and discarded
            // molecules are dropped.
            break;

        // Mirror of the accepted case: an output path is rejected and accepted molecules are
        // dropped.
        case Discarded:
            if (this.options.outputPath != null && !this.options.outputPath.isEmpty()) {
                throw new IllegalArgumentException(
                        "For output type \"discarded\" the following parameter is not usable: "
                                + "-o --output");
            }
            // ignore output
            this.outputStream = null;

            // to the discarded file or standard output
            this.discardedStream = this.createOutputStream(this.options.discardedPath);
            break;

        // At least one path must be given. The missing one falls back to standard output through
        // createOutputStream.
        case Separated:
            if ((this.options.discardedPath == null || this.options.discardedPath.isEmpty())
                    && (this.options.outputPath == null || this.options.outputPath.isEmpty())) {
                throw new IllegalArgumentException(
                        "For output type \"separated\" must define one of the following: "
                                + "-o --output; -d --discarded");
            } else {
                // do split
                outputStream = this.createOutputStream(this.options.outputPath);
                discardedStream = this.createOutputStream(this.options.discardedPath);
            }
            break;

        // Single output, used for any type not listed above. Both fields point to one stream
        // object, which lets the exporter getters see the equality and share a single exporter.
        default:
            // single output
            this.outputStream = this.createOutputStream(this.options.outputPath);
            // discarded molecules go to the same stream as the output
            this.discardedStream = this.outputStream;
            break;
        }
    }

    /**
     * Reads one input molecule by molecule and routes each to an exporter. If the importer cannot
     * be created, the input is skipped and the next one is tried. Read errors either abort the
     * whole run or are skipped, depending on ignoreErrors.
     */
    private void processInput(final InputStream inputStream,
            final CheckerRunner runner, final String name) throws IOException,
            MolExportException {
        MolImporter importer = null;
        try {
            // An IOException here means the input cannot be processed at all. The stream is closed
            // and the method returns, so other inputs still run.
            importer = new MolImporter(inputStream);
        } catch (final IOException e) {
            if (inputStream != null) {
                inputStream.close();
            }

            this.printError("Can't process input: " + name + " skipping.");
            e.printStackTrace(logStream);
            return;
        }

        // Counts loop passes; it is used only in the error message for a failed read. The count
        // includes OCR-dropped molecules and skipped bad records. When the second record fails to
        // parse, the message reports structure 1.
        long inputCounter = 0;
        Molecule tempMol = null;
        // One OCR checker per input. A null result from check means no scan error was found.
        OCRErrorChecker doodleChecker = new OCRErrorChecker();
        // The first read is outside the try below, so a format error in the first record
        // propagates even when ignoreErrors is set. A null result means the input holds no
        // molecules, and the loop is skipped.
        boolean endReached = (tempMol = importer.read()) == null;

        while (!endReached) {
            inputCounter++;

            // with OCR filtering, molecules having scan errors are skipped
            if (tempMol != null && (!this.options.ocr || doodleChecker.check(tempMol) == null)) {
                // Reached only for a real molecule that passes the OCR filter when it is enabled.
                // Molecules with scan errors are dropped from both outputs and never reach the
                // runner.
                runner.setMolecule(tempMol);

                // In fix mode a false result from fix sends the molecule to the discarded side. In
                // check mode any entry in the returned collection does the same. The molecule
                // given to the runner is the one that gets written.
                if (this.isFixing()) {
                    this.isErrorOccured = !runner.fix();
                } else {
                    this.isErrorOccured = !runner.checkAndWait().isEmpty();
                }

                // A write failure affects only this molecule. It is logged and the loop goes on to
                // the next one.
                try {
                    if (this.isErrorOccured) {
                        // A null exporter means this category has no destination for the chosen
                        // output type, so the molecule is silently skipped.
                        if (this.getDiscardedExporter() != null) {
                            this.getDiscardedExporter().write(tempMol);
                        }
                    } else {
                        if (this.getOutputExporter() != null) {
                            this.getOutputExporter().write(tempMol);
                        }
                    }
                } catch (final Exception e) {
                    this.printError(e.getMessage());
                    e.printStackTrace(logStream);
                }
            }

            try {
                // A null return from read marks the end of the input.
                endReached = (tempMol = importer.read()) == null;
            } catch (MolFormatException ex) {
                ex.printStackTrace(logStream);

                String message = String.format(
                        "Can not read next molecule. %s "
                                + "Error found in input: %s, structure: %s.",
                        ex.getMessage(), name, inputCounter);

                // With ignoreErrors the bad record is reported and tempMol becomes null.
                // endReached stays false, so the next pass skips processing and reads on. Without
                // it, the error is rethrown with the input name and counter, which ends the run
                // through run's catch block.
                if (this.options.ignoreErrors) {
                    this.printError(message);
                    tempMol = null;
                } else {
                    ex.printStackTrace(logStream);
                    throw new MolFormatException(message, ex);
                }
            }
        }
        // Reached only when the loop ends normally at end of input.
        importer.close();
    }

    /**
     * The raw message goes to the log and a prefixed copy to standard error. A null message prints
     * as "null".
     */
    private void printError(final String error) {
        if (this.logStream != null) {
            logStream.println(error);
        }
        System.err.println("Error occured: " + error);
    }

    /**
     * Anything that is not an existing file is treated as inline molecule data. For example, "CCO"
     * with no such file is imported from its bytes, which are encoded in the platform default
     * charset.
     */
    private InputStream createInputStream(final String inputString) {
        InputStream inputStream = null;
        final File inputFile = new File(inputString);
        if (inputFile.exists()) {
            try {
                inputStream = new FileInputStream(inputFile);
            } catch (final FileNotFoundException e) {
                e.printStackTrace(logStream);
                // Reached only when the file exists but cannot be opened; the wrapped exception
                // reaches main.
                throw new IllegalArgumentException(e);
            }
        } else {
            inputStream = new ByteArrayInputStream(inputString.getBytes());
        }
        return inputStream;
    }

    /**
     * A null or empty path means standard output. When both categories fall back to it, they get
     * the same System.out object. Any other path is created or truncated.
     */
    private OutputStream createOutputStream(final String path) {
        if (path == null || path.isEmpty()) {
            return System.out;
        } else {
            try {
                final OutputStream outputStream = new FileOutputStream(path);
                return outputStream;
            } catch (final FileNotFoundException e) {
                e.printStackTrace(logStream);
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * The three help printers write their page to standard output and process nothing.
     */
    private void printHelp() {
        System.out.println(HELP_STRING);
    }

    private void printCheckerActionHelp() {
        System.out.println(CHECKER_ACTION_STRING_HELP);
    }

    private void printFixerActionHelp() {
        System.out.println(FIXER_ACTION_STRING_HELP);
    }

    /**
     * Returns true when the application is in fixing mode.
     * 
     * @return the Fix mode status
     */
    protected boolean isFixing() {
        // The legacy -x flag and "--mode fix" each turn fix mode on independently.
        return options.fix || options.mode.equals(StructureCheckOptions.Mode.Fix);
    }

    /**
     * Returns true if the StructureCheck application will print help.
     * 
     * @return True if the StructureCheck prints help
     */
    protected boolean isHelpPrinting() {
        // A missing or empty configuration counts as a help request, because nothing can be
        // checked without one.
        return this.options.help || this.options.config == null || this.options.config.isEmpty();
    }

    /**
     * Returns true if the StructureCheck application will print checker action help.
     *
     * @return True if the StructureCheck prints help
     */
    protected boolean isCheckerActionHelpPrinting() {
        return this.options.helpCheckerAction;
    }

    /**
     * Returns true if the StructureCheck application will print fixer action help.
     *
     * @return True if the StructureCheck prints help
     */
    protected boolean isFixerActionHelpPrinting() {
        return this.options.helpFixerAction;
    }

    /**
     * Returns true if the StructureCheck application will report errors.
     * 
     * @return True if the StructureCheck will report errors
     */
    protected boolean isReporting() {
        // The inverse of the no-report option. It gates the property reporter and the report
        // fields added to SMILES headers.
        return !this.options.noReport;
    }

    /**
     * Returns true if the StructureCheck has finished its operation.
     * 
     * @return True if the StructureCheck application ran.
     */
    protected boolean isDone() {
        return this.isDone;
    }

    /**
     * Returns true if the logging is enabled.
     * 
     * @return True if the logging is enabled.
     */
    protected boolean isLogging() {
        // Same condition run uses to decide whether to open a log file.
        return this.options.logPath != null && !this.options.logPath.isEmpty();
    }

    /**
     * Returns true if an error occurred for the last processed molecule.
     * 
     * @return true if an error occurred; otherwise false.
     */
    public boolean isErrorOccured() {
        // Reflects only the most recently processed molecule; see the field.
        return this.isErrorOccured;
    }

    private static boolean isDaylightFormatWithoutOptions(final String format) {
        // Matches by suffix only. "smiles" and "cxsmiles" qualify, while "smiles:u" does not, so a
        // format that already carries options after a colon is passed through unchanged.
        return format != null && (format.endsWith("smiles") || format.endsWith("smarts"));
    }

    private MolExporter getOutputExporter() throws Exception {
        // Built on first call and reused afterwards. For example, format "smiles" with -rp and
        // reporting on gives the header "smiles:TProblems Found:Fixes Applied:Problems Remaining".
        // Without -rp it gives "smiles:T", and "sdf" stays "sdf".
        if (this.outputExporter == null) {
            // Formats whose name ends in smiles or smarts get a header built as format + ":T" +
            // the report properties when reportProperty is set, unless reporting is switched off,
            // so that the report is written after the SMILES. Every other format is passed
            // through unchanged.
            final String header = isDaylightFormatWithoutOptions(this.options.format)
                    && !this.options.noReport ? this.options.format + ":T"
                    + (this.options.reportProperty ? REPORT_PROPERTIES : "") : this.options.format;

            // In single mode both fields hold one stream object, and PrintStream and
            // FileOutputStream compare by identity. The discarded exporter is reused so one stream
            // is never written by two exporters; whichever getter runs first creates the shared
            // instance.
            if (this.discardedStream != null
                    && this.outputStream != null
                    && this.discardedStream.equals(this.outputStream)
                    && this.discardedExporter != null) {
                this.outputExporter = this.discardedExporter;
            } else {
                // A null output stream (discarded mode) leaves the exporter null, so the caller
                // skips accepted molecules.
                if (this.outputStream != null) {

                    try {
                        this.outputExporter = new MolExporter(this.outputStream, header);
                    } catch (Exception e) {
                        this.printError("Output molecule file can not be written!");
                        e.printStackTrace(logStream);
                        // Rethrown so processInput logs this molecule's write as failed. The field
                        // stays null, so the next molecule tries to create the exporter again.
                        throw e;
                    }
                }
            }
        }

        return this.outputExporter;
    }

    /**
     * Mirror of getOutputExporter for discarded molecules, using the same header rule.
     */
    private MolExporter getDiscardedExporter() throws Exception {
        if (this.discardedExporter == null) {
            final String header = isDaylightFormatWithoutOptions(this.options.format)
                    && !this.options.noReport ? this.options.format + ":T"
                    + (this.options.reportProperty ? REPORT_PROPERTIES : "") : this.options.format;

            // Shares the output exporter when both destinations are the same stream and that
            // exporter already exists.
            if (this.discardedStream != null
                    && this.outputStream != null
                    && this.discardedStream.equals(this.outputStream)
                    && this.outputExporter != null) {
                this.discardedExporter = this.outputExporter;
            } else {
                // A null discarded stream (accepted mode) leaves the exporter null, and discarded
                // molecules are then dropped.
                if (this.discardedStream != null) {

                    try {
                        this.discardedExporter = new MolExporter(this.discardedStream, header);
                    } catch (Exception e) {
                        this.printError("Discarded molecule file can not be written!");
                        e.printStackTrace(logStream);
                        throw e;
                    }
                }
            }
        }

        return this.discardedExporter;
    }

    /**
     * Opens the report target once. An empty path falls back to standard output, and a non-empty
     * path is created or truncated as a PrintStream file.
     */
    private PrintStream getReportStream() throws FileNotFoundException {
        if (this.reportStream == null) {
            try {
                if (this.options.reportPath != null && !this.options.reportPath.isEmpty()) {
                    // open given file
                    this.reportStream = new PrintStream(this.options.reportPath);
                } else {
                    // out to standard output
                    this.reportStream = System.out;
                }
            } catch (FileNotFoundException e) {
                this.printError("Report file can not be written!");
                e.printStackTrace(logStream);
                // Rethrown after logging, so reporter setup fails inside run's try block and is
                // handled there.
                throw e;
            }
        }

        return this.reportStream;
    }

    /**
     * Returns the {@link CheckerLogPattern} based reporter.
     *
     * @return The {@link CheckerLogPattern} based reporter
     */
    public TemplateBasedLogger getReporter() {
        // Non-null only after a run that had both a report pattern and a report path.
        return this.reporter;
    }
}
