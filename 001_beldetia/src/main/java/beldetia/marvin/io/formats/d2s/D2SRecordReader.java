/*
 * Serves structures that D2S finds in a text document as records, loading them lazily and caching
 * each molecule with its byte position. nextRecord asks ensure to pull molecules from the scanner
 * until the cache reaches the current index, then wraps that molecule in a LoadedMolRecord and
 * advances the index. seek only resets the index, so revisited records come from the cache. The
 * options string is parsed into D2S.Options before the scanner is built.
 */
package beldetia.marvin.io.formats.d2s;

import beldetia.common.util.LongVector;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.marvin.io.formats.name.NameImport;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.document.D2S;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements import of structures found in text documents using D2S.
 */
public class D2SRecordReader extends AbstractMRecordReader {

    private D2S d2s;

    private ArrayList<Molecule> structures = new ArrayList<Molecule>();
    /**
     * Parallel to structures: entry i holds the byte position read from molecule i.
     */
    private LongVector filePositions = new LongVector();
    private int position;

    public D2SRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
        d2s = new D2S(istr, parseOptions(opts));
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        // False means the scanner ran out before this index, which ends the input with a null
        // record.
        if (!ensure(position)) {
            return null;
        }

        Molecule next = structures.get(position);
        long filePos = filePositions.get(position);

        position++;
        MRecord res = new LoadedMolRecord(next, filePos);
        return res;
    }

    /**
     * Loads in order until the cache holds index target; with one molecule cached and target 3,
     * three more are read.
     */
    private boolean ensure(int target) {
        while (structures.size() <= target) {
            if (!d2s.hasNext()) {
                return false;
            }
            Molecule m = d2s.next();
            structures.add(m);

            // The position arrives as the "byte" property and is cleared from the molecule once
            // read; a missing value is stored as 0.
            Long filePos = (Long) m.properties().getObject("byte");
            m.properties().set("byte", null);
            if (filePos == null) {
                filePos = 0L;
            }
            filePositions.add(filePos.longValue());

            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Loaded structure #" + structures.size());
            }
            // TODO: the filestart/filelength values should be calculated
        }
        return true;
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord();
    }

    @Override
    public void seek(long p, int lcount, int k) throws IOException {
        // Only the record index k is used, since records are addressed by their cache position.
        position = k;
    }

    /**
     * Container object to pass the already loaded structure to D2SImportModule.
     * Uses default implementations of its parent.
     */
    static class LoadedMolRecord extends MRecord {

        final Molecule molecule;

        LoadedMolRecord(Molecule m, long fileEndPosition) {
            super(0, fileEndPosition, 0, m.getName(), null, null);
            molecule = m;
        }

    }

    /**
     * Options are comma separated and case insensitive; a leading '-' disables and '+' or no sign
     * enables. For "-SMILES,inchi", enableSmiles becomes false and enableInChI true. cas, smiles
     * and inchi match by prefix, osra only exactly.
     */
    public D2S.Options parseOptions(String options) {
        D2S.Options res = new D2S.Options();
        if (options == null || options.length() == 0) {
            return res;
        }

        String[] opts = TextUtils.split(options, ',');
        for (String opt : opts) {
            final String originalOption = opt;
            opt = opt.toLowerCase();
            boolean negative = false;
            if (opt.startsWith("-")) {
                negative = true;
                opt = opt.substring(1);
            } else if (opt.startsWith("+")) {
                opt = opt.substring(1);
            }
            if (opt.startsWith("cas")) {
                res.enableCAS(!negative);
            } else if (opt.startsWith("smiles")) {
                res.enableSmiles = !negative;
            } else if (opt.startsWith("inchi")) {
                res.enableInChI = !negative;
            } else if (opt.equals("osra")) {
                res.enableOSRA = !negative;
            } else if (opt.startsWith("insidetag=")) {
                String tag = opt.substring("insideTag=".length());
                res.insideTag(tag);
            } else if (!NameImport.applyOption(originalOption, res.n2sOptions) && !opt.equals("nod2s")) {
                /* exception:
                 the "nod2s" is handled by the caller, ignoring it means that a false warning message
                 "Unknown option: nod2s" appears.
                 */
                System.err.println("Ignoring unknown option: " + opt);
            }
        }

        return res;
    }

    private static final Logger logger = LoggingUtil.getLogger(D2SRecordReader.class);

}
