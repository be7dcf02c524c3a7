package beldetia.descriptors;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.alignment.AlignmentAccuracyMode;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentMolecule;
import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.PairwiseAlignment;
import beldetia.marvin.alignment.PairwiseComparison;
import beldetia.marvin.alignment.PairwiseSimilarity3D;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.DecimalFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Screen3D {

    /**
     * Shared by all static methods; each call is wrapped in a level check, so the message strings
     * are only built when that level is on.
     */
    private static Log log = LogFactory.getLog(Screen3D.class);

    /**
     * Loads one query from the first object of serFileQuery, then aligns it with each target
     * record whose zero-based position lies in [from, to], where -1 means that end is open. Each
     * result goes out as a text line and as an aligned structure in format oformat. For example,
     * from=2, to=4 processes records 2, 3 and 4, and the loop breaks on reading record 5. A query
     * that fails to load ends the call before any target output is created.
     */
    public static void screen(String serFileTarget, String serFileQuery,
                              PairwiseComparison pairwise, String oformat, int from, int to) {

        // The columns match, in order, the fields joined into each result line further down.
        String head = "seq Unnormalized3DScore 3DTanimoto t(ms) MW(target) n_rot_bonds(target)";

        DecimalFormat df = new DecimalFormat("0.00");

        // For example, "ada_ligandsF.ser" gives "ada_ligandsF", so results go to
        // "ada_ligandsF_aligned.mrv", "ada_ligandsF_screenOut.txt" and, on failures,
        // "ada_ligandsF_screenerrors.mrv".
        String baseName = baseName(serFileTarget);

        // This file is only created when handle is first called, so a run with no failing targets
        // leaves none behind.
        String errorsFn = baseName + "_screenerrors.mrv";
        String strucFN = baseName + "_aligned." + oformat;

        if (log.isInfoEnabled()) {
            log.info("Similarity calculation is started");
            log.info("Query file : " + serFileQuery);
            log.info("Target file: " + serFileTarget);
            log.info("Will write aligned structures to: " + strucFN);
            if (from != -1) log.info("From: " + from);
            if (to != -1) log.info("To: " + to);
            log.info(head);
        }

        // These are declared outside the try blocks so the finally blocks can close whatever was
        // opened before a failure.
        ObjectInputStream in = null;
        OutputStream outMol = null;
        MolExporter me = null;
        BufferedWriter out = null;
        MolExporter error = null;

        // Set only once setQuery has returned, so every catch path leaves it false.
        boolean queryOK = false;
        try {

            in = openMoleculeStream(serFileQuery);
            // Only the first record of the query file is used. If that record is the EOF marker
            // (an empty stream), the cast fails and the ClassCastException catch below reports it.
            byte[] b = (byte[]) in.readObject();


            pairwise.setQuery(AlignmentMolecule.create(b));
            queryOK = true;

        } catch (IOException ioe) {
            if (log.isFatalEnabled()) log.fatal("Could not load query.", ioe);

        } catch (ClassNotFoundException cl) {
            if (log.isFatalEnabled()) log.fatal("Could not load query.", cl);
        } catch (AlignmentException a) {
            if (log.isFatalEnabled()) log.fatal("Could not load query.", a);
        } catch (ClassCastException cc) {
            if (log.isFatalEnabled()) log.fatal("Could not load query.", cc);

        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException o) {
                if (log.isFatalEnabled()) log.fatal("Could not load query.", o);
            }
        }

        // Without a query there is nothing to compare, so no target files are opened or created.
        if (!queryOK) {
            if (log.isFatalEnabled()) log.fatal("Query is missing");
            return;
        }


        try {
            // Counts every record read, in range or not, so the reported seq always equals the
            // record's position in the target file.
            int seq = 0;

            in = openMoleculeStream(serFileTarget);
            outMol = new FileOutputStream(strucFN);
            me = new MolExporter(outMol, oformat);

            out = new BufferedWriter(new FileWriter(baseName + "_screenOut.txt"));
            out.write(head + "\n");

            Object o = null;
            AlignmentMolecule t = null;
            // The loop ends on the marker. A stream without one ends instead with an EOFException
            // from readObject, which the IOException catch logs before the finally block closes
            // the outputs.
            while (!((o = in.readObject()) instanceof EOF)) {

                // Stops reading once past the upper bound instead of scanning the rest of the
                // file.
                if (to != -1 && seq > to) {
                    break;
                }

                if ((from == -1 || seq >= from) && (to == -1 || seq <= to)) {
                    try {
                        // Reset on each pass so the catch block can tell whether the failure came
                        // before or after the target was built.
                        t = null;
                        t = AlignmentMolecule.create((byte[]) o);

                        long tNow = System.currentTimeMillis();
                        double s = pairwise.similarity(t);
                        long dt = System.currentTimeMillis() - tNow;
                        // The text line holds seq, the score with its sign flipped, the shape
                        // Tanimoto, the alignment time in ms, the exact mass of the original
                        // target and its rotatable bond count. The "similarity" property below
                        // keeps the score with its original sign.
                        String sim = seq + " " + df.format(-s) + " " + df.format(pairwise.getShapeTanimoto()) + " " + dt + " " + df.format(t.getMoleculeOrig().getExactMass()) + " " + t.getRotBondCount();
                        out.write(sim + "\n");
                        if (log.isInfoEnabled()) log.info(sim);

                        // The query and the target, as aligned by the last similarity call, come
                        // back as fragments of one Molecule, which is tagged with the same figures
                        // as the text line.
                        Molecule res = pairwise.getAlignedMoleculesAsFragments();
                        res.setProperty("seq", "" + seq);
                        res.setProperty("similarity", "" + df.format(s));
                        res.setProperty("3DTanimoto", "" + df.format(pairwise.getShapeTanimoto()));
                        res.setProperty("time", "" + dt);
                        me.write(res);


                    } catch (Exception e) {

                        if (t != null) {
                            // handle may open the error exporter on its first call, so its result
                            // is stored back for reuse and closing.
                            error = handle(t.getMoleculeOrig(), e, error, errorsFn);
                        } else {
                            if (log.isErrorEnabled()) log.error("Exception at comparison: ", e);
                        }
                    }
                }
                // Runs for failed and out-of-range records too, which keeps seq tied to file
                // position.
                seq++;
            }
        } catch (IOException ioe) {
            if (log.isFatalEnabled()) log.fatal("Could not load target file.", ioe);
        } catch (ClassNotFoundException cl) {
            if (log.isFatalEnabled()) log.fatal("Could not load query.", cl);
        } finally {

            // All four resources are closed in one try, so the first close that throws skips the
            // ones after it.
            try {
                if (in != null) in.close();
                if (me != null) me.close();
                if (out != null) out.close();
                if (error != null) error.close();
            } catch (IOException io) {
                if (log.isFatalEnabled()) log.fatal("Could not load target file.", io);
            }
        }


    }

    /**
     * Reads file names one per line from listFile and copies every byte-array record of each named
     * stream into serFileTarget, in list order, followed by a single EOF marker. A file that
     * cannot be read is logged and skipped, and records already copied from it stay in the output.
     * A failed write throws IllegalStateException.
     */
    public static void concatenate(String serFileTarget, String listFile) {

        if (log.isInfoEnabled()) log.info("Concatenate binary files");

        BufferedReader lst = null;
        ObjectOutput ser = null;
        try {
            lst = new BufferedReader(new FileReader(listFile));

            String serFile = null;
            ObjectInputStream in = null;
            Object o = null;

            // The output is opened only after the list file opened, so a missing list file leaves
            // no output file behind.
            try {
                ser = new ObjectOutputStream(new FileOutputStream(serFileTarget));
            } catch (IOException io) {
                throw new IllegalStateException("Cannot acces file to write" + serFileTarget, io);
            }

            while ((serFile = lst.readLine()) != null) {
                in = null;
                try {

                    if (log.isInfoEnabled()) log.info("Read from file: " + serFile);
                    in = openMoleculeStream(serFile);
                    // The EOF marker of each source ends its inner loop and is not copied, so only
                    // the marker written in the finally block ends the combined stream.
                    while (!((o = in.readObject()) instanceof EOF)) {
                        byte[] b = (byte[]) o;
                        try {
                            ser.writeObject(b);
                        } catch (IOException io) {
                            // IllegalStateException is not caught by the catches below, so it
                            // leaves the method, while the finally blocks still try to close the
                            // source and to end and close the output.
                            throw new IllegalStateException("Cannot acces file to write" + serFileTarget, io);
                        }
                    }
                } catch (IOException ioe) {
                    if (log.isErrorEnabled()) log.error("Cannot read file: " + serFile, ioe);
                } catch (ClassNotFoundException cl) {
                    if (log.isErrorEnabled()) log.error("Cannot read file: " + serFile, cl);
                } catch (ClassCastException cc) {
                    if (log.isErrorEnabled()) log.error("Cannot read file: " + serFile, cc);
                } finally {

                    try {
                        if (in != null) in.close();
                    } catch (IOException e) {
                        if (log.isFatalEnabled()) log.error("Could not load query.", e);
                    }
                }


            }

        } catch (IOException io2) {
            if (log.isFatalEnabled()) log.fatal("Cannot read list file: " + listFile, io2);
        } finally {
            if (ser != null) {
                try {
                    // The marker is appended even when some sources failed, so the output stays
                    // readable by the other modes.
                    ser.writeObject(new EOF());
                    ser.close();
                } catch (IOException io) {
                    if (log.isFatalEnabled()) log.fatal("Cannot access file: " + serFileTarget, io);
                }
            }
            if (lst != null) {
                try {
                    lst.close();
                } catch (IOException io) {
                    if (log.isErrorEnabled()) log.error("Cannot close list file: " + listFile, io);
                }
            }
        }

    }


    /**
     * Aligns every unordered pair (i, j) with i < j in one stream exactly once. For each query
     * position it reopens the file, skips queryPos records, takes the next one as query and aligns
     * it with every later record. With three molecules this yields pairs (0,1), (0,2) and (1,2).
     * On pass four the skip reads records 0 to 2 and the next read hits the marker, ending the
     * loop. Results go to "<base>_alignedMx.mrv" and "<base>_screenOutMx.txt" and are echoed to
     * standard error.
     */
    public static void similarityMatrix(String serFileTarget, PairwiseComparison pairwise) {

        ObjectInputStream in = null;
        OutputStream outMol = null;
        MolExporter me = null;
        BufferedWriter out = null;
        Throwable thr = null;

        try {

            String baseName = baseName(serFileTarget);

            outMol = new FileOutputStream(baseName + "_alignedMx.mrv");
            me = new MolExporter(outMol, "mrv");

            out = new BufferedWriter(new FileWriter(baseName + "_screenOutMx.txt"));

            DecimalFormat df = new DecimalFormat("0.00");


            Molecule m = null;
            Object o = null;
            int queryPos = 0;
            String head = "seq. 3sim. 3DTanimoto t(ms)\n";
            out.write(head);
            System.err.print(head);
            boolean eof = false;
            while (!eof) {
                in = openMoleculeStream(serFileTarget);
                // skip the molecules already used as query
                for (int i = 0; i < queryPos; i++) {
                    o = in.readObject();
                    // The marker is met during the skip only when the stream holds fewer records
                    // than queryPos.
                    if (o instanceof EOF) {
                        eof = true;
                        break;
                    }
                }
                if (!eof) {
                    o = in.readObject();
                    if (!(o instanceof EOF)) {
                        pairwise.setQuery(AlignmentMolecule.create((byte[]) o));
                        int targetPos = queryPos + 1;
                        while (!((o = in.readObject()) instanceof EOF)) {
                            // Built outside the inner try, so an AlignmentException here is not
                            // caught per pair; it ends the whole matrix through the outer catch.
                            AlignmentMolecule t = AlignmentMolecule.create((byte[]) o);
                            try {
                                long tNow = System.currentTimeMillis();
                                double s = pairwise.similarity(t);
                                long dt = System.currentTimeMillis() - tNow;

                                // The line holds the query index, the target index, the formatted
                                // score, the unformatted shape Tanimoto and the time.
                                String sim = queryPos + " " + targetPos + " " + df.format(s) + " " + pairwise.getShapeTanimoto() + " t: " + dt + "\n";
                                out.write(sim);
                                System.err.print(sim);

                                Molecule res = pairwise.getAlignedMoleculesAsFragments();
                                res.setProperty("query", "" + queryPos);
                                res.setProperty("target", "" + targetPos);
                                res.setProperty("similarity", "" + df.format(s));
                                res.setProperty("shapeTanimoto", "" + df.format(pairwise.getShapeTanimoto()));
                                res.setProperty("time", "" + dt);
                                me.write(res);
                            } catch (AlignmentException a) {
                                m = t.getMoleculeOrig();
                                m.setProperty("seq", "" + targetPos);
                                StringWriter sw = new StringWriter();
                                a.printStackTrace(new PrintWriter(sw));
                                m.setProperty("exception", sw.toString());
                                me.write(m);
                                System.err.println(targetPos + " Similarity: " + -1 + " " + -1 + " " + baseName);
                            }
                            // Advances for failed pairs too, so the indices stay equal to
                            // positions in the file.
                            targetPos++;
                        }
                        // Closes this pass's stream before the next pass reopens the file.
                        in.close();
                        queryPos++;
                    } else {
                        eof = true;
                    }
                }
            }

        } catch (AlignmentException al) {
            // The exception is kept and printed only after the finally block has closed the
            // streams.
            thr = al;
        } catch (ClassNotFoundException cl) {
            thr = cl;

        } catch (IOException io) {
            thr = io;
        } finally {

            try {
                if (in != null) in.close();
                if (me != null) me.close();
                if (out != null) out.close();
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        if (thr != null) thr.printStackTrace();


    }

    /**
     * Logs the exception and writes m, with the message and full stack trace as "error" and
     * "exception" properties, to an mrv exporter on errorsFn. The exporter is created on the first
     * call when errors is null and returned, so callers must assign the result back to pass it
     * into later calls and close it at the end. Export and file errors are thrown to the caller.
     */
    private static MolExporter handle(Molecule m, Exception e, MolExporter errors, String errorsFn) throws MolExportException, IOException {
        if (log.isErrorEnabled()) log.error(e.getMessage(), e);
        if (errors == null) {
            errors = new MolExporter(new FileOutputStream(errorsFn), "mrv");
        }

        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        m.setProperty("error", e.getMessage());
        m.setProperty("exception", sw.toString());
        errors.write(m);
        return errors;
    }


    /** Marker object written at the end of a serialized molecule stream. */
    private static class EOF implements Serializable {
    }

    /**
     * Opens fn as an object stream whose class resolution admits only byte arrays and the EOF
     * marker. Any other class in the stream fails with InvalidClassException, an IOException, so
     * callers treat it like an unreadable file.
     */
    private static ObjectInputStream openMoleculeStream(String fn) throws IOException {
        return new ObjectInputStream(new FileInputStream(fn)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals(byte[].class.getName()) && !name.equals(EOF.class.getName())) {
                    throw new InvalidClassException(name, "Unexpected class in molecule stream");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * The name up to its last dot: "ada_ligands.mol2" gives "ada_ligands", "a.b.sdf" gives "a.b",
     * and a name with no dot gives "".
     */
    private static String baseName(String fn) {
        // lastIndexOf gives -1 when there is no dot, and Math.max turns that into 0. Any dot in
        // the path counts, so "dir.v/file" gives "dir".
        return fn.substring(0, Math.max(fn.lastIndexOf('.'), 0));
    }

    /**
     * Reads each molecule of fn in the range [from, to] (-1 meaning open), generates 3D
     * coordinates when needed, and builds alignment data with the factory settings chosen here.
     * The data bytes go to "<base>.ser", ended by the EOF marker, and the factory's result
     * molecule goes to "<base>_res.<oFormat>". Failed molecules go to "<base>_errors.mrv". With
     * flexible set, "ada_ligands.mol2" gives "ada_ligandsF.ser", the name the screen examples in
     * help use.
     */
    private static void preProcess(String fn, boolean flexible, boolean generateDistanceRanges,boolean extendedATT, String oFormat, int from, int to) {

        if (log.isInfoEnabled()) {
            log.info("Preprocessing input structures : " + fn);
            if (from != -1) log.info("From: " + from);
            if (to != -1) log.info("To: " + to);
        }

        AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();

        // Pharmacophore coloring is the default here. main passes extendedATT as true unless
        // -pharm is given, so extended atom types are what the tool uses by default.
        AlignmentProperties.ColoringScheme c = AlignmentProperties.ColoringScheme.PHARMACOPHORE;
        if (extendedATT){
            c = AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES;
        }
        amf.setColor(c);
        amf.setDehidrogenize(true);
        amf.setAromatize(true);
        // main fills this from the -match flag.
        amf.setGenerateDistanceRanges(generateDistanceRanges);

        String baseName = baseName(fn);

        if (flexible) {
            baseName += "F";
        }

        int molCount = 0;
        int okCount = 0;
        int errorCount = 0;

        ObjectOutput ser = null;
        MolImporter molImport = null;
        Molecule m = null;
        MolExporter molExport = null;
        MolExporter error = null;
        String errorsFn = baseName + "_errors.mrv";

        try {
            ser = new ObjectOutputStream(new FileOutputStream(baseName + ".ser"));
            molImport = new MolImporter(fn);
            molExport = new MolExporter(new FileOutputStream(baseName + "_res." + oFormat), oFormat);
            while ((m = molImport.read()) != null) {

                // Uses the same range rule as screen, with molCount as the zero-based position.
                if (to != -1 && molCount > to) break;

                if ((from == -1 || molCount >= from) && (to == -1 || molCount <= to)) {
                    long t = System.currentTimeMillis();

                    try {

                        // Only molecules that are not already 3D get coordinates generated, so
                        // input 3D conformations are kept as they are.
                        if (m.getDim() != 3) {
                            m.clean(3, "");
                        }

                        // A clean that left the dimension unchanged becomes an exception, so the
                        // molecule is counted and written as an error instead of being processed
                        // in 2D.
                        if (m.getDim() != 3) {
                            throw new IllegalStateException("Generating 3D structure is failed for this molecule.");
                        }

                        AlignmentMolecule am = amf.generate(0, m, false, flexible);

                        byte[] b = am.toData();


                        ser.writeObject(b);
                        long dt = System.currentTimeMillis() - t;

                        Molecule res = amf.getResultMolecule();

                        res.setProperty("t", "" + dt);
                        res.setProperty("library", baseName);

                        // An unnamed result gets the base name plus its position, for example
                        // "ada_ligandsF7" for record 7.
                        if (res.getName().equals("")) {
                            res.setName(baseName + molCount);
                        }


                        molExport.write(res);

                        if (log.isInfoEnabled()) log.info(molCount + ". t: " + dt + " ms");
                        okCount++;
                    } catch (Exception e) {

                        // The returned exporter replaces error so later failures append to the
                        // same file, and the finally block closes it.
                        error = handle(m, e, error, errorsFn);

                        errorCount++;
                    }
                }
                // Counts every molecule read, including failures and out-of-range ones.
                molCount++;

            }
        } catch (IOException io) {
            if (log.isFatalEnabled()) log.fatal(io);

        } finally {
            try {
                if (molImport != null) molImport.close();
                if (ser != null) {
                    // Written before closing because screen, concatenate and similarityMatrix all
                    // stop on this marker.
                    ser.writeObject(new EOF());
                    ser.close();
                }
                if (molExport != null) molExport.close();
                if (error != null) error.close();
            } catch (IOException io) {
                if (log.isFatalEnabled()) log.fatal("could not close files: ", io);
            }
        }
        if (log.isInfoEnabled()) {
            log.info("Successful import count: " + okCount);
            if (errorCount > 0) {
                log.info("Problematic structure count:" + errorCount);
                log.info("The molecules that could not have been preprocessed is written to file: " + errorsFn);
                log.info("The error message is written to a molecular property field. ");
            }
        }


    }

    /**
     * Returns a "g" argument array for main that preprocesses "allF_screenerrors.mrv" in flexible
     * mode.
     */
    private static String[] testG() {
        return new String[]{"g", "allF_screenerrors.mrv", "-F"};
    }


    /**
     * Returns a "g" argument array for main that preprocesses "q.mrv" in flexible mode.
     */
    private static String[] testG2() {
        return new String[]{"g", "q.mrv", "-F"};
    }


    /**
     * Returns an "s" argument array for main that screens "allF_screenerrorsF.ser" against the
     * query "qF.ser".
     */
    private static String[] test() {
        return new String[]{"s", "-t", "allF_screenerrorsF.ser", "-q", "qF.ser"};
    }


    /**
     * With no arguments it prints the help and returns. Otherwise the license check runs before
     * any mode. Options are matched case-insensitively from index 1 on. An option that takes a
     * value advances i past it and throws IllegalArgumentException carrying the help text when the
     * value is missing.
     */
    public static void main(String[] args) {

        if (args.length == 0) {
            System.err.println(help());
            return;
        }
        LicenseHandler.getInstance().checkLicense("3D Screen", "");
        // Reads -lst for the list file and -out for the combined stream, in either order.
        if (args[0].equalsIgnoreCase("c")) {
            String lst = null;
            String out = null;
            for (int i = 1; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-lst")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    lst = args[i].trim();
                }
                if (args[i].equalsIgnoreCase("-out")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    out = args[i].trim();
                }
            }
            concatenate(out, lst);

        } else if (args[0].equalsIgnoreCase("g")) {
            // args[1] is the input file and the flags may follow in any order. Because matching
            // ignores case, the "-F" of the help text sets flexible. -match selects distance-range
            // generation, and -pharm switches from extended atom types to pharmacophore coloring.
            boolean flexible = false;
            boolean match = false;
            boolean extATT = true;
            String oformat = "mrv";

            int from = -1;
            int to = -1;

            for (int i = 1; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-f")) {
                    flexible = true;
                }
                if (args[i].equalsIgnoreCase("-match")) {
                    match = true;
                }
                if (args[i].equalsIgnoreCase("-pharm")) {
                    extATT = false;
                }
                if (args[i].equalsIgnoreCase("-oformat")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    oformat = args[i].trim();
                }
                if (args[i].equalsIgnoreCase("-from")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    from = Integer.parseInt(args[i]);
                }
                if (args[i].equalsIgnoreCase("-to")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    to = Integer.parseInt(args[i]);
                }

            }

            // Checked after the loop; with a single argument the loop never runs, so this is what
            // rejects a missing file name.
            if (args.length < 2) {
                throw new IllegalArgumentException(help());
            }

            preProcess(args[1], flexible, match, extATT, oformat, from, to);

        } else if (args[0].equalsIgnoreCase("s")) {


            // Shape alignment is the default. -match replaces it with PairwiseSimilarity3D
            // wherever it appears among the options.
            PairwiseComparison pair = new PairwiseAlignment();

            String t = null;
            String q = null;
            String oformat = "mrv";

            int conf = -1;
            int from = -1;
            int to = -1;
            boolean forceQueryRigid = false;
            AlignmentAccuracyMode acc = AlignmentAccuracyMode.NORMAL;

            for (int i = 1; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-frq")) {
                    forceQueryRigid = true;
                }
                if (args[i].equalsIgnoreCase("-oformat")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    oformat = args[i].trim();
                }
                if (args[i].equalsIgnoreCase("-match")) {
                    pair = new PairwiseSimilarity3D();
                }
                if (args[i].equalsIgnoreCase("-t")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    t = args[i];
                }
                if (args[i].equalsIgnoreCase("-q")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    q = args[i];
                }
                if (args[i].equalsIgnoreCase("-conf")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    conf = Integer.parseInt(args[i]);
                }
                if (args[i].equalsIgnoreCase("-from")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    from = Integer.parseInt(args[i]);
                }
                if (args[i].equalsIgnoreCase("-to")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    to = Integer.parseInt(args[i]);
                }
                if (args[i].equalsIgnoreCase("-accurate")) {
                    acc = AlignmentAccuracyMode.ACCURATE;
                }
                if (args[i].equalsIgnoreCase("-fast")) {
                    acc = AlignmentAccuracyMode.FAST;
                }
            }

            // Applied after parsing because pair may have been replaced during the loop. Of
            // -accurate and -fast, whichever comes last wins, and the mode only affects
            // PairwiseAlignment.
            if (pair instanceof PairwiseAlignment) {
                ((PairwiseAlignment) pair).setMode(acc);
            }

            pair.setQueryRigidForced(forceQueryRigid);


            // The conformer count is passed on only when -conf was given, leaving the comparison's
            // own default otherwise.
            if (conf != -1) {
                pair.setCount(conf);
            }

            if (t == null) {
                throw new IllegalArgumentException(help());
            }
            // A query file selects a one-against-all screen; without one, every pair in the target
            // stream is aligned.
            if (q != null) {

                screen(t, q, pair, oformat, from, to);
            } else {
                similarityMatrix(t, pair);
            }

        } else if (args[0].equalsIgnoreCase("e")) {

            // Exactly two files must follow: the screen text output for actives, read with true,
            // then the one for inactives, read with false.
            if (args.length != 3) throw new IllegalArgumentException(help());
            EnrichmentGraph m = new EnrichmentGraph();
            m.readFile(args[1], true);
            m.readFile(args[2], false);
            m.graph(0);
            m.writeGeneralInfo();

        } else {
            System.err.println(help());
        }
    }

    /**
     * Builds the usage text that main prints, or uses as the message of IllegalArgumentException
     * when an option is missing its value.
     */
    private static String help() {
        String s = "3D Screen - (C) 2008-2010 Example Corp.\n";
        s += "3D similarity comparison between pairs of molecules in batch mode.\n";
        s += "\nGENERAL INFO\n";
        s += "============\n";
        s += " Input structures need not to be in 3D. If other found 3D structure is generated automatically.\n";
        s += " Use only single fragment molecule for flexible align. Multifragment molecules are excluded.\n";
        s += " Both the query and the target can be treated rigid or conformationally flexible.\n";
        s += " The calculation results in a similarity score and an orientation and conformation of the best alignment.\n";
        s += " The similarity calculation requires an input data generation step at the first time for each molecule.\n";
        s += " \nTwo types of 3D similarity algorithms are available:\n";
        s += " #1 SHAPE: uses molecular shape Tanimoto. The shape itself is colored by different atomic types: ";
        s += "  extended atomtypes (ForceField types) or pharmacophore types.\n";
        s += " #2 MATCH: Systematic matching of atoms to align\n";
        s += " The generation step is faster for #1 but the similarity calculation itself is faster for #2.\n";
        s += " Suggestion to improve enrichment at the \"MATCH\" mode:\n Keep targets and query flexible during the preprocessing step. If you wish to freeze the input conformation of the query during the similarity calculation use the -frq switch. \n";

        s += "\nINPUT DATA GENERATION:\n=====================";
        s += " screen3d g [molecule file name] [-F] [-match] [-pharm] \n";
        s += " Generates two files: a binary file for later use a molecule file to view 3D structures\n";
        s += " -F     : Optional. Treat molecule flexible if possible. Default is treat molecule rigid.\n";
        s += " -match : Optional. Generate input data for #2 algorithm. From this data #1 can also be started\n";
        s += " -pharm : Optional. Atom coloring by pharmacophoric properties. Default is extended atomtypes.\n";
        s += " -oformat fmt : Optional. Molecule file format for the aligned strucutures. Default is mrv.\n";

        s += "\nSCREEN:\n=======\n";
        s += " screen3d s -t [target molecules binary file] -q [query molecule binary file] [-a shape or match] [-c comment]\n";
        s += " -match : Similarity algorithm to use. Optional. The default is shape. If -match exists systematic atomic pairing is used\n";
        s += " -c comment : Optional. User comment of a single screen run.\n";
        s += " -conf      : Optional. Number of initial conformers to generate for #1. (default is 2). Or numeber of conformers to remember for #2.\n";
        s += " -oformat fmt : Optional. Molecule file format for the aligned strucutures. Default is mrv.\n";
        s += "#1 specific options:\n";
        s += " -accurate  : Optional. Alignment accuracy default is normal.\n";
        s += " -fast      : Optional. Alignment accuracy default is normal. Use only accurate OR fast at the same time.\n";
        s += " -frq       : Optional. Force query molecule rigid.\n";

        s += "\nPROCESSING SCREEN OUTPUT:\n=========================\n";
        s += " enrichment graph: screen3d e [text output of screen for actives] [text output of screen for inactives] \n";

        s += "\nALIGNMENT MATRIX:\n=================\n";
        s += "\nAll possible pairs of molecules in the file are aligned.\n";
        s += " screen3d s -t [molecules binary file] -a [shape or match]\n";

        s += "\nGENERAL UTILITIES:\n=================\n";
        s += "\nConcatenate binary screen input files.\n";
        s += " screen3d c -out [output molecules binary file] -lst [text file: single column file name list]\n";



        s += "\nEXAMPLES:\n==========\n";

        s += " screen3d g ada_ligands.mol2 -F -match\n";
        s += " screen3d g 1ndw_lig.mrv -match\n";
        s += " screen3d s -t ada_ligandsF.ser -q 1ndw_lig.ser -match -oformat mol2 \n";
        s += " screen3d e ada_ligandsF_screenOut.txt ada_decoysF_screenOut.txt\n";


        return s;
    }


}
