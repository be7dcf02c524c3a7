/*
 * Removes duplicate structures from molecules read from standard input, files, literal structure
 * strings or database tables, and writes each accepted one in the chosen output format. Arguments
 * are parsed into two parallel lists of inputs and format options. A temporary structure table
 * with duplicate filtering turned on is then created through a connection built from the default
 * settings. The main thread reads every input as text records into the candidates queue. One
 * thread inserts each candidate into the table and moves accepted ones to the results queue, and a
 * second thread converts and writes them. Shutdown is chained: the reader halts the filter, the
 * filter halts the writer once drained, and the writer ends the process through exit, which drops
 * the temporary table.
 */
package beldetia.jchem;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.db.DatabaseConstants;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.version.VersionInfo;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;

public class Unique {

  private static final String FORMAT_DEFAULT = "SMILES";
  /**
   * Number of hits converted to molecules per request in runDatabase; 25000 hits are fetched in 3
   * requests.
   */
  private static final int DB_CHUNK_SIZE = 10000;
  private static final String lineSep = System.getProperty("line.separator");
  /**
   * Printed by main only when the program gets no arguments at all.
   */
  private static final String helpText =
      "JChem Duplicate Filtering Utility " +
      VersionInfo.JCHEM_VERSION + ", (C) 2000-2012 Example Software Ltd."
      + lineSep +
      "Usage: jcunique [options] [input sources]" + lineSep +
      "Input source can be standard input specified by \"-\", files or "
      + lineSep +
      "database tables DB:[table name]. Utility can handle multiple"
      + " input sources." + 
      lineSep +
      "Options:" + lineSep +
      "-f format  output format (default: smiles)" + lineSep +
      "-o file    write output to file, if not specified standard output"
      + " is used.";

  /**
   * Each entry is System.in or an argument string (a DB table reference, a file name or literal
   * structure text). inputOptions holds the format option at the same index, or "" for none, so
   * both lists must always grow together.
   */
  private ArrayList<Object> inputs;
  private ArrayList<String> inputOptions;
  /**
   * Set by -f and -o; setParameters replaces a remaining null with SMILES and System.out.
   */
  private String outputFormat = null;
  private OutputStream output = null;
  private ConnectionHandler ch;
  private UpdateHandler uh;
  private String inputTableName;

  /**
   * Static prefix; init appends the absolute value of a random long once per run, and exit drops
   * the table under that same full name.
   */
  private static String tableName = "JC_UNIQUE_";

  /**
   * results is filled by the filtering thread and drained by the writer thread. candidates is
   * filled by run and runDatabase and drained by the filtering thread. Both are unbounded, so put
   * and add do not wait for space.
   */
  private LinkedBlockingQueue<String> results;
  private LinkedBlockingQueue<String> candidates;

  private DuplicateFilteringThread dft;
  private ResultWriterThread rwt;
  private long time;

  /**
   * Consumes candidates one at a time and forwards those the duplicate-filtering table accepts.
   */
  private final class DuplicateFilteringThread extends Thread {

    /**
     * Volatile so that the halt call made from the reading thread is seen by this loop.
     */
    private volatile boolean canRun = true; 

    @Override
    public void run() {
      try {
        // After halt, the loop keeps going until the queue is empty, so records queued before halt
        // are still filtered. The size check keeps take from blocking once the queue stays empty.
        while (canRun || !candidates.isEmpty()) {
          if (candidates.size() > 0) {
            String s = candidates.take();
            // The table was created with duplicateFiltering set; only candidates for which the
            // insert returns a non-negative value go on to the writer.
            uh.setStructure(s);
            if (uh.execute(true) >= 0)
              results.add(s);
          }
        }
        // Called only after every candidate has been processed, so all results are queued before
        // the writer is told to stop.
        rwt.halt();
      } catch (Exception ex) {
        ex.printStackTrace();
        System.err.println("Unexpected error during duplicate filtering.");
        // exit drops the temporary table and terminates the whole process, including the other
        // threads.
        exit(1);
      }
    }

    public void halt() {
      canRun = false;
    }
  }

  /**
   * Converts each accepted record to the output format and writes it, then ends the process.
   */
  private final class ResultWriterThread extends Thread {

    private volatile boolean canRun = true;

    @Override
    public void run() {
      MolExporter me = null;
      try {
        me = new MolExporter(output, outputFormat);
        while (canRun || !results.isEmpty()) {
          if (results.size() > 0) {
            String s = results.take();
            // Records travel as text, so each one is parsed back into a Molecule for the exporter.
            // A flush after every record makes output appear as it is produced.
            me.write(MolImporter.importMol(s));
            me.flush();
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        System.err.println("Unexpected error during writing results.");
        exit(1);
      } finally {
        if (me != null) {
          try {
            me.close();
          } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Unexpected error during writing results.");
            exit(1);
          }
        }
      }
      // Normal end of the program: reached once the writer has drained all results after being
      // halted, and exit drops the temporary table.
      exit(0);
    }

    public void halt() {
      canRun = false;
    }
  }

  public Unique() {
    inputs = new ArrayList<Object>();
    inputOptions = new ArrayList<String>();
    results = new LinkedBlockingQueue<String>();
    candidates = new LinkedBlockingQueue<String>();
  }

  /**
   * Parses arguments in order. "-" means standard input; arguments starting with "--" are skipped;
   * "-f" and "-o" consume the next argument. Arguments starting with "DB" are kept verbatim, and
   * anything else is split by splitFileAndOptions into a name and an option part.
   */
  private void setParameters(String[] args) {
    for (int argIndex = 0; argIndex < args.length; argIndex++) {
      String s = args[argIndex];

      if (s.equals("-")) {
        inputs.add(System.in);
        inputOptions.add("");
        continue;

      } else if (s.startsWith("--")) {
        continue;

      } else if (s.startsWith("-")) {
        // A lone "-" was handled above, so the string has at least two characters here.
        char c = s.charAt(1);
        switch (c) {
        case 'f':
          argIndex++;
          if (argIndex == args.length) {
            System.err.println("error: output format not specified");
            exit(1);
          } else {
            outputFormat = args[argIndex];
            if (MFileFormatUtil.getFormat(outputFormat) == null) {
              System.err.println("error: unrecognized output format");
              exit(1);
            }
          }
          break;
        case 'o':
          argIndex++;
          // A second -o is rejected because output is already non-null from the first one.
          if (output != null) {
            System.err.println(
                "error: more than one output file specified");
            exit(1);
          } else if (argIndex == args.length) {
            System.err.println(
                "error: Please specify a file name for option"
                    + " \"-o\" using the following syntax: -o filename");
            exit(1);
          } else {
            s = args[argIndex];
            try {
              output = new FileOutputStream(s);
            } catch (Exception ex) {
              System.err.println(s.concat(": cannot"
                  + "open for writing"));
              exit(1);
            }
          }
          break;
        default:
          System.err.println("Unknown option: -" + c);
          System.err.println("Use -h for help.");
          exit(1);
        }
        continue;

      } else if (s.startsWith("DB")) {
        inputs.add(s);
        inputOptions.add("");
        continue;
      }

      // Only the name part is stored as the input; the option part, or "" when absent, goes to
      // inputOptions at the same index.
      String[] parts = MFileFormatUtil.splitFileAndOptions(s);
      inputs.add(parts[0]);
      inputOptions.add(parts[1] == null ? "" : parts[1]);
      // Probe open of the full argument: a missing file means the text is treated later as a
      // literal structure, while any other I/O failure aborts.
      try {
        InputStream is = new FileInputStream(s);
        is.close();
      } catch (FileNotFoundException ex) {
        // do nothing here, input is a string
      } catch (IOException ex) {
        System.err.println(s.concat(": cannot open"));
        exit(1);
      }
    }
    // With no input arguments, standard input is read.
    if (inputs.size() == 0) {
      inputs.add(System.in);
      inputOptions.add("");
    }
    if (output == null)
      output = System.out;
    if (outputFormat == null)
      outputFormat = FORMAT_DEFAULT;
  }

  /**
   * Creates the temporary duplicate-filtering structure table and the UpdateHandler that inserts
   * into it; must run before run().
   */
  private void init() {
    // Create and initialize UpdateHandler
    Random rnd = new Random();
    tableName += Math.abs(rnd.nextLong());
    StructureTableOptions opts = new StructureTableOptions();
    opts.name = tableName;
    opts.duplicateFiltering = true;

    uh = null;
    try {
      // Without stored settings the temporary table goes to the default database.
      SettingsHandler settingsHandler = new SettingsHandler(DatabaseConstants.getDefaultDerbySettings());
      Properties props = settingsHandler.getSettings();
      ch = new ConnectionHandler();
      ch.loadValuesFromProperties(props);
      ch.connectToDatabase();
      // A fresh database gets the property table before any structure table is created in it.
      if (!DatabaseProperties.propertyTableExists(ch)) {
        DatabaseProperties.createPropertyTable(ch);
      }
      try {
        // Drops any table left under the same name; failure, such as the table not existing, is
        // ignored.
        UpdateHandler.dropStructureTable(ch, tableName);
      } catch (Exception ex) {}
      UpdateHandler.createStructureTable(ch, opts);
      // INSERT-mode handler on the temporary table; the filtering thread sets one structure at a
      // time on it and executes it.
      uh = new UpdateHandler(ch, UpdateHandler.INSERT, tableName,
                             null);
    } catch (Exception ex) {
      System.err.println("error: unable to connect to database: " +
                         ex.getMessage());
      ex.printStackTrace();
      exit(1);
    }
  }

  /**
   * Both worker threads start before reading, so filtering and writing overlap with input. After
   * the last input, dft.halt starts the shutdown chain.
   */
  private void run() {
    MolInputStream mis = null;
    dft = new DuplicateFilteringThread();
    dft.start();
    rwt = new ResultWriterThread();
    rwt.start();
    try {
      for (int inputIndex = 0; inputIndex < inputs.size(); inputIndex++) {
        Object input = inputs.get(inputIndex);
        String option = inputOptions.get(inputIndex);
        try {
          if (input instanceof InputStream) {
            if (input instanceof MolInputStream)
              mis = (MolInputStream) input;
            else
              mis = new MolInputStream((InputStream) input);
          } else if (input instanceof File) {
            File f = (File) input;
            if (option.equals("")) {
              option = MFileFormatUtil.getUnguessableFormat(f.getName());
            }
            mis = new MolInputStream(new FileInputStream(f), option,
                                     null, f.getPath());
          } else if (input instanceof String) {
            String s = (String) input;
            // "DB:" is stripped, so "DB:MOLS" reads table MOLS. The continue skips importer
            // creation because runDatabase queues the hits itself.
            if (s.startsWith("DB:")) {
              inputTableName = s.substring(3, s.length());
              if (ch != null) {
                runDatabase();
              }
              continue;
            }
            // Text that is neither a URL nor a file name is read as structure data, in cxsmiles
            // unless a format option was given.
            if (!MFileFormatUtil.isURLOrFileName((String) input)) {
              if (option.equals("")) {
                option = "cxsmiles";
              }
              mis = new MolInputStream(
                  new ByteArrayInputStream(s.getBytes()), option, null,
                  s);
            } else {
              if (option.equals("")) {
                option = MFileFormatUtil.getUnguessableFormat(s);
              }
              // When no format option was given or derived, null is passed as the format.
              if (option != null && option.equals("")) {
                mis = new MolInputStream(new FileInputStream(s), null,
                                         null, s);
              } else {
                mis = new MolInputStream(new FileInputStream(s), option,
                                         null, s);
              }
            }
          }
        } catch (Exception ex) {
          // An input that cannot be opened is reported and skipped; the remaining inputs are still
          // read.
          System.err.println(input + ": error reading input stream.");
          continue;
        }
        MolImporter molImporter = new MolImporter(mis);
        String s;
        // Records are queued as raw text without parsing; the writer parses them later.
        while ((s = molImporter.readRecordAsText()) != null) {
          candidates.put(s);
        }
        // Importers over standard input are left open; importers over files and strings are
        // closed.
        if (!(input instanceof InputStream)) {
          molImporter.close();
        }
      }
      dft.halt();
    } catch (Exception ex) {
      System.err.println("Error while reading input: " + ex.getMessage());
      ex.printStackTrace();
      exit(1);
    }
  }

  /**
   * Runs a substructure search with an empty query on inputTableName and queues every hit as MRV
   * text, in chunks of DB_CHUNK_SIZE.
   */
  private void runDatabase() {
    JChemSearch searcher = new JChemSearch();
    searcher.setQueryStructure("");
    searcher.setConnectionHandler(ch);
    searcher.setStructureTable(inputTableName);
    JChemSearchOptions jcso = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
    searcher.setSearchOptions(jcso);
    try {
      searcher.run();

      // Ceiling division of the hit count. 25000 hits give 24999/10000+1 = 3 chunks: [0,10000),
      // [10000,20000) and [20000,25000). 0 hits give -1/10000+1 = 1 chunk with an empty range.
      int chunkCount = ((searcher.getResultCount() - 1) / DB_CHUNK_SIZE) + 1;
      for (int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++) {
        Molecule[] mols = searcher.getHitsAsMolecules(Arrays.copyOfRange(
            searcher.getResults(), chunkIndex * DB_CHUNK_SIZE,
            Math.min(searcher.getResults().length, (chunkIndex + 1) * DB_CHUNK_SIZE)),
            null, new ArrayList<>(), new ArrayList<>());
        for (int molIndex = 0; molIndex < mols.length; molIndex++) {
          // Queued as MRV text so these records follow the same text path as file input.
          candidates.put(mols[molIndex].toFormat("mrv"));
        }
      }
    } catch (NoSuchElementException ex) {
      // there was no more molecule in resultSet
    } catch (Exception ex) {
      System.err.println(inputTableName + ": error while reading table.");
      exit(1);
    }
  }

  /**
   * Reads nci100000.smiles token by token and keeps the first token of each pair. Each kept token
   * is canonicalized as "smiles:u" into a set, and the number of distinct structures is printed;
   * any exception ends it silently.
   */
  private void testDuplicates() {

    try {
      Scanner in = new Scanner(new FileInputStream("nci100000.smiles"));
      HashSet<String> set = new HashSet<String>();
      while (in.hasNext()) {
        String s = in.next();
        set.add(MolImporter.importMol(s).toFormat("smiles:u"));
        in.next();
      }
      System.out.println(set.size() + " distinct structures.");
    } catch (Exception ex) {
    }
  }

  /**
   * Drops the temporary table, closes the connection and terminates with the given code. A cleanup
   * failure is printed but does not change the exit code.
   */
  private void exit(int exitCode) {
    try {
      UpdateHandler.dropStructureTable(ch, tableName);
      ch.close();
    } catch (Exception ex) {
      System.err.println("Unexpected error: " + ex.getMessage());
      ex.printStackTrace();
    }
    System.exit(exitCode);
  }

  /**
   * Prints help when there are no arguments; otherwise it parses arguments, connects and reads, in
   * that order. main returns while the worker threads are still running, and the process ends
   * through exit in those threads.
   */
  public static void main(String[] args) {
    if (args.length == 0) {
      System.out.println(helpText);
      return;
    }
    Unique uq = new Unique();
    try {
      uq.time = System.currentTimeMillis();
      uq.setParameters(args);
      uq.init();
      uq.run();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
