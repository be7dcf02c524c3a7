package beldetia.jchem.cartridge.rmi.impl;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.SimilarityCalculator;
import beldetia.descriptors.SimilarityCalculatorFactory;
import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.extfp.ExtFpRowDataGenerator;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.search.MdScreenParams;
import beldetia.jchem.cartridge.tunnel.search.ScreenParams;
import beldetia.jchem.db.UpdateHandler;
import beldetia.reaction.Standardizer;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.search.MolSearch;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Structure conversion, standardization, molecular properties and
 * fingerprint and descriptor dissimilarities for the database functions.
 */
public class MiscellaniousImpl implements Miscellanious {

    private static final Logger logger = Logger.getLogger(MiscellaniousImpl.class.getName());

    /** the structure type of fingerprint indexes: the structures are fingerprint bit strings */
    public static final int STRUCTURE_TYPE_FINGERPRINT = 10000;

    public MiscellaniousImpl() {
    }

    private static Molecule importMol(byte[] structure) throws Exception {
        return MolImporter.importMol(structure);
    }

    private static Molecule standardized(Molecule mol, String standardizerConfig) throws Exception {
        if (standardizerConfig != null && standardizerConfig.trim().length() > 0) {
            new Standardizer(standardizerConfig).standardize(mol);
        }
        return mol;
    }

    /**
     * Standardizes a structure and returns it in the output format (the input's
     * format when not given).
     */
    @Override
    public String standardize(String mol, String standardizerConfig, String outFormat) throws RemoteException {
        return standardize(mol, standardizerConfig, null, outFormat);
    }

    /**
     * Standardizes a structure with the configuration; when a cleaning
     * template is given, the result is cleaned in 2D with the template
     * (the atoms matching it take its coordinates).
     */
    @Override
    public String standardize(String mol, String standardizerConfig, String cleaningTemplate, String outFormat)
            throws RemoteException {
        try {
            Molecule m = MolImporter.importMol(mol);
            String format = outFormat != null ? outFormat : m.getInputFormat();
            new Standardizer(standardizerConfig).standardize(m);
            if (cleaningTemplate != null) {
                cleanWithTemplate(m, MolImporter.importMol(cleaningTemplate));
            }
            return m.toFormat(format == null ? "mrv" : format);
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }

    /**
     * Cleans the molecule in 2D and gives the atoms matching the template the
     * template's coordinates.
     */
    static void cleanWithTemplate(Molecule m, Molecule template) throws Exception {
        m.clean(2, null);
        MolSearch search = new MolSearch();
        search.setQuery(template);
        search.setTarget(m);
        int[] match = search.findFirst();
        if (match == null) {
            return;
        }
        for (int i = 0; i < match.length; i++) {
            if (match[i] >= 0) {
                m.getAtom(match[i]).setLocation(template.getAtom(i).getLocation());
            }
        }
    }

    /**
     * The dissimilarity of the query to the target by their fingerprints.
     *
     * @param structureType the table type of the structures (0 molecules ... 4 queries), or
     *        {@value #STRUCTURE_TYPE_FINGERPRINT} when both are fingerprints given as bit strings
     * @param targetFp the fingerprint of the target, or null to calculate it from target
     * @param target the target structure (or fingerprint bit string)
     * @param isByteArray whether the structures are given as bytes of text
     * @param query the query structure (or fingerprint bit string)
     * @param fpProps {bits, ones, edges} of the fingerprint; -1 for the table type's default
     * @param standardizerConfig the standardization of the structures, or null
     * @param metric the dissimilarity metric (tanimoto by default)
     */
    @Override
    public double getChemFpDissimilarity(int structureType, int[] targetFp, byte[] target, boolean isByteArray,
            byte[] query, int[] fpProps, String standardizerConfig, String metric) throws RemoteException {
        try {
            int[] queryFp;
            if (structureType == STRUCTURE_TYPE_FINGERPRINT) {
                queryFp = ExtFpRowDataGenerator.parse(new String(query, "US-ASCII"));
                targetFp = ExtFpRowDataGenerator.parse(new String(target, "US-ASCII"));
            } else {
                int tableType = structureType < 0 || structureType >= UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS.length
                        ? 0 : structureType;
                int intCount = fpProps != null && fpProps[0] > 0 ? fpProps[0] / 32
                        : UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tableType];
                int ones = fpProps != null && fpProps[1] > 0 ? fpProps[1] : UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tableType];
                int edges = fpProps != null && fpProps[2] > 0 ? fpProps[2] : UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tableType];
                queryFp = CombinedFingerprint.getHashedFingerprint(standardized(importMol(query), standardizerConfig),
                        intCount, ones, edges);
                if (targetFp == null) {
                    targetFp = CombinedFingerprint.getHashedFingerprint(
                            standardized(importMol(target), standardizerConfig), intCount, ones, edges);
                }
            }
            int length = Math.min(queryFp.length, targetFp.length);
            SimilarityCalculator<int[]> calc = SimilarityCalculatorFactory.create(
                    metric == null ? "tanimoto" : metric, 0, length);
            calc.setQueryFingerprint(queryFp);
            return calc.getDissimilarity(targetFp);
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return Double.NaN;
        }
    }

    /**
     * The dissimilarity of the query to the target by a molecular descriptor:
     * the descriptor and its screening configuration come with the screening
     * parameters, the target's descriptor is taken from them when given there.
     */
    @Override
    public double getMdDissimilarity(byte[] target, byte[] query, String standardizerConfig, ScreenParams screenParams)
            throws RemoteException {
        try {
            MdScreenParams mdScreenParams = screenParams.getMdScreenInfo();
            MolecularDescriptor queryMd = createMd(mdScreenParams);
            queryMd.generate(standardized(importMol(query), standardizerConfig));
            MolecularDescriptor targetMd = createMd(mdScreenParams);
            if (screenParams.getTargetFp() != null) {
                targetMd.fromData(screenParams.getTargetFp());
            } else {
                targetMd.generate(standardized(importMol(target), standardizerConfig));
            }
            return queryMd.getDissimilarity(targetMd);
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return Double.NaN;
        }
    }

    private static MolecularDescriptor createMd(MdScreenParams mdScreenParams) {
        MdMetaData md = mdScreenParams.getMdmeta();
        MolecularDescriptor d = MolecularDescriptor.newInstance(md.type);
        d.setParameters(md.settings);
        if (mdScreenParams.getScreenConfiguration() != null) {
            d.setScreeningConfiguration(mdScreenParams.getScreenConfiguration());
        }
        return d;
    }

    /**
     * Converts a structure to the output format.
     *
     * @param format the input format, or null to recognize it
     */
    @Override
    public byte[] molconvertb(byte[] mol, String format, String outputFormat) throws RemoteException {
        try {
            Molecule m = format == null ? MolImporter.importMol(mol) : MolImporter.importMol(mol, format);
            return m.toBinFormat(outputFormat);
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }

    /**
     * A property of the standardized structure as the index table stores it:
     * cd_formula (String) or cd_molweight (Double).
     */
    @Override
    public Object getMolProperty(String mol, String standardizerConfig, String propName) throws RemoteException {
        try {
            Molecule m = standardized(MolImporter.importMol(mol), standardizerConfig);
            if (propName.equalsIgnoreCase("cd_formula")) {
                return m.getFormula();
            }
            if (propName.equalsIgnoreCase("cd_molweight")) {
                return Double.valueOf(m.getMass());
            }
            throw new IllegalArgumentException("Unknown molecule property: " + propName);
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }

    private static JCartIndexDescriptor getIndexDescriptor(TableOpInfo tableOpInfo, ConnectionHandler ch)
            throws Exception {
        return JCartIndexDescriptor.get(new ClientSideSession(ch.getConnection()), tableOpInfo);
    }

    /**
     * Compares the data version of the index with this program's: negative
     * when older, positive when newer, 0 when equal. With withMdName the
     * version of the molecular descriptors counts too.
     */
    @Override
    public int idxCompatibility(TableOpInfo tableOpInfo, boolean withMdName) throws RemoteException {
        try {
            ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(tableOpInfo);
            try {
                JCartIndexDescriptor desc = getIndexDescriptor(tableOpInfo, ch);
                int c = desc.getIdxCompatibility();
                if (c == 0 && withMdName && desc.getAllMdMetaData().length > 0) {
                    String mdVersion = desc.getJChemProperty("mdVersion");
                    c = mdVersion == null ? -1
                            : Integer.compare(Integer.parseInt(mdVersion.trim()),
                                    beldetia.jchem.version.VersionInfo.JCHEM_TABLE_VERSION);
                }
                return c;
            } finally {
                ch.close();
            }
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return 0;
        }
    }

    /**
     * The molecular descriptors of the index; with withMdName also the tables holding them.
     */
    @Override
    public MdMetaData[] getMdMetaData(TableOpInfo tableOpInfo, boolean withMdName) throws RemoteException {
        try {
            ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(tableOpInfo);
            try {
                MdMetaData[] all = getIndexDescriptor(tableOpInfo, ch).getAllMdMetaData();
                MdMetaData[] result = new MdMetaData[all.length];
                for (int i = 0; i < all.length; i++) {
                    result[i] = new MdMetaData(all[i].name, all[i].type, all[i].settings,
                            withMdName ? all[i].tableName : null);
                }
                return result;
            } finally {
                ch.close();
            }
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }

    /**
     * Runs a program on the JChem Server's host: the first element of args is
     * the program, the others (null ones left out) its arguments. Returns its
     * output.
     *
     * @param options the options of the call (none are defined)
     * @throws RemoteException if the program ends with a nonzero exit code
     */
    @Override
    public String exec(String options, String[] args) throws RemoteException {
        try {
            List<String> cmd = new ArrayList<String>();
            for (String a : args) {
                if (a != null) {
                    cmd.add(a);
                }
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Executing " + cmd);
            }
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            p.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            byte[] buf = new byte[4096];
            for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            int exitCode = p.waitFor();
            if (exitCode != 0) {
                throw new RuntimeException(cmd.get(0) + " exited with " + exitCode + ": " + out.toString());
            }
            return out.toString();
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }
}
