package beldetia.naming.n2s;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.NameConverters;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Class providing static methods to convert chemical names to structures.
 *
 * This is the front-end of the Name to Structure feature.
 */
public class N2S {

    public static final boolean fixSpelling = true;

    /**
     * One State per thread, so conversions running on different threads keep separate options and
     * result flags.
     */
    private static final ThreadLocal<State> state = new ThreadLocal<State>();

    public static class State {

        public boolean rel = false;
        public boolean structureMatches;
        public final Options options;

        public State(Options options) {
            this.options = options;
        }

        /**
         * Messages accumulate, joined by "; ": "a" then "b" gives "a; b". The text ends up as the
         * Approximate property of the result.
         */
        public void warnApproximation(String message) {
            if (approximation == null) {
                approximation = message;
            } else {
                approximation += "; " + message;
            }
        }
        String approximation = null;

        public boolean optimizingPrefixes;

        public boolean ambiguous;

        public boolean generic, systematic, common;
    }

    /**
     * A thread that never ran importName gets a State with default Options on first use, so this
     * never returns null.
     */
    public static final State getState() {
        State res = state.get();
        if (res != null) {
            return res;
        }
        res = new State(new Options());
        state.set(res);
        return res;
    }

    /**
     * This function returns the current options.
     */
    public static final Options getOptions() {
        return getState().options;
    }

    /**
     * Returns the molecule representation of the chemical name given with the parameter name.
     * Several names separated by semicolons are fused into one molecule.
     * If the name contains a chemical name pattern not recognized by the software
     * a NameFormatException is thrown.
     * @param name the chemical name in string representation
     * @param options the options for conversion
     * @param licenseEnvironment the license environment to check
     * @return the molecule
     * @throws NameFormatException if the name could not be converted
     * @throws LicenseException if the license check fails
     */
    public static synchronized Molecule importName(String name, Options options, String licenseEnvironment) throws NameFormatException, LicenseException {
        checkLicense(licenseEnvironment);
        
        // A fresh State per call, so flags such as ambiguous or generic set for an earlier name on
        // this thread do not leak into this result.
        state.set(new State(options));
        // True only when every registered converter accepted the prefix mode. The converters and
        // their prefix mode are shared by all threads, so conversions run one at a time.
        getState().optimizingPrefixes = setDataMiningMode(options.dataMining);
        name = Standardize.decodeHTML(name);
        
        if (!getOptions().ocrCorrection){
            return importName(name);
        } else {
            Molecule res = importWithOcrCorrection(name);
            return res;
            
        }
    }

    /**
     * Stage 1 always runs before the first attempt. Stage 2 is retried only if it changed the
     * name. Stage 3 builds on the latest name; if it changes nothing, the most recent failure is
     * rethrown. A failure of the stage-3 retry propagates as is.
     */
    private static Molecule importWithOcrCorrection(String name) throws NameFormatException {
        name = OcrCorrector.correctOCRerrors(name);
        try {
            return importName(name);
        } catch (NameFormatException e) {
            NameFormatException error = e;
            String corrected;
            corrected = OcrCorrector.correctOCRerrorsStage2(name);
            if (corrected.equals(name)) {
                // continue below
            } else {
                // retry
                name = corrected;
                try {
                    return importName(name);
                } catch (NameFormatException e2) {
                    error = e2;
                    // continue below
                }
            }
            corrected = OcrCorrector.correctOCRerrorsStage3(name);
            if (corrected.equals(name)) {
                // give up
                throw error;
            } else {
                // retry
                return importName(corrected);
            }
        }
    }

    /**
     * Parts separated by ';' are converted one by one and fused into one molecule. Blank parts are
     * skipped, so an all-blank input yields a molecule with no atoms. Any RuntimeException from a
     * part becomes a NameFormatException.
     */
    private static Molecule importName(String name) throws NameFormatException {
        
        String[] names = TextUtils.split(name, ';');

        Molecule mol = Util.newMolecule();
        mol.setName(name);

        for (int i = 0; i < names.length; i++) {
            try {
                String singleName = names[i].trim();
                if (!singleName.equals("")) {
                    mol.fuse(importSingleName(singleName));
                }
            } catch (RuntimeException e) {
                throw new NameFormatException(e);
            }
        }

        // These flags were set on this thread's State by the converters during the loop above.
        String approx = state.get().approximation;
        if (approx != null) {
            mol.setProperty("Approximate", approx);
        }        
        
        if (state.get().ambiguous) {
            mol.setProperty("Ambiguous", "ambiguous");
        }
        
        // Only one type is stored: generic outranks systematic, which outranks common.
        if (state.get().generic) {
            mol.setProperty("type", "generic");
        } else if (state.get().systematic) {
            mol.setProperty("type", "systematic");
        } else if (state.get().common) {
            mol.setProperty("type", "common");
        }
        
        mol.setProperty("ValenceCheck", null);
        return mol;
    }

    private static SystematicNameConverter systematicNameConverter = new SystematicNameConverter();
    private static beldetia.marvin.io.formats.name.nameimport.SystematicNameConverter vieuxCon = IUPACNameReader.systematicNameConverter;
    private static IonConverter ionConverter = new IonConverter();
    private static ElementConverter elementConverter = new ElementConverter();
    
    static {
        // Runs once when the class loads. The converter instances are shared by all threads; only
        // State is per thread.
        NameConverters.add(Dictionary.getUserDict(), -100, true);
        NameConverters.add(new CASNumberConverter(), -150, true);
        NameConverters.add(elementConverter, -160, true);
        NameConverters.add(Dictionary.getTraditionalDict(), -200, true);
        NameConverters.add(systematicNameConverter, -300, true);
        NameConverters.add(vieuxCon, -301, true);
        NameConverters.add(ionConverter, -400, true);
    }

    static Molecule importSingleName(String name) throws NameFormatException {
        Options options = getOptions();
        name = Standardize.get(name, false);

        NameFormatException mostInformativeFailure = null;
        
        ArrayList<NameConverter> converters;
        // TRUE limits the search to the systematic converters enabled by nextGen and vieuxCon. If
        // both are off the list is empty and the generic failure below is thrown.
        if (options.systematic == Boolean.TRUE) {
            converters = new ArrayList<NameConverter>();
            if (options.nextGen) {
                converters.add(systematicNameConverter);
            }
            if (options.vieuxCon) {
                converters.add(vieuxCon);
            }
        } else {
            converters = Bridge.getNameConverters(true);
        }
        
        for (NameConverter converter : converters) {
            // Systematic converters are skipped when systematic is FALSE, and each one is skipped
            // when its own flag is off.
            if (
                options.systematic == Boolean.FALSE && 
                (converter == systematicNameConverter
                    || converter == vieuxCon)
                 || !options.nextGen && converter == systematicNameConverter
                 || !options.vieuxCon && converter == vieuxCon
            ){
                continue;
            }
            try {
                Molecule res = converter.convert(name);
                // Null means this converter does not handle the name, so the next one is tried.
                if (res == null) {
                    continue;
                }
                return res;
            } catch (NameFormatException e) {
                // A filtered case ends the search at once; later converters are not tried.
                if (e instanceof NameFormatException.FilteredCase) {
                    throw e;
                }
                mostInformativeFailure = mostInformativeFailure(mostInformativeFailure, e);
            }
        }
        if (mostInformativeFailure != null) {
            throw mostInformativeFailure;
        }
        // Reached when no converter ran or all of them returned null.
        throw new NameFormatException("Name could not be converted to structure: " + name);
    }
    
    /**
     * Chooses the more informative of two failures. A prefix exception is preferred
     * over other exceptions, and of two prefix exceptions the one with the longer
     * parsed part wins.
     * 
     * @param current is the current "best" exception. May be null.
     * @param challenger challenges if it is better.
     * @return the better exception, either current or challenger.
     */
    private static NameFormatException mostInformativeFailure(NameFormatException current, NameFormatException challenger) {
        
        if (current == null) {
            return challenger;
        }
        // A non-prefix challenger never replaces current. On equal parsed length current is kept,
        // i.e. the failure from the earlier converter.
        if (challenger instanceof NamePrefixException) {
            if (!(current instanceof NamePrefixException)) {
                return challenger;
            } else {
                NamePrefixException p1 = (NamePrefixException) current;
                NamePrefixException p2 = (NamePrefixException) challenger;
                if (p2.getParsed().length() > p1.getParsed().length()) {
                    return p2;
                }
                return p1;
            }
        }
        return current;
    }

    public static void setUserDefineDictionary(String path) {
        Dictionary.getUserDict(path);
    }

    public static void resetUserDefineDictionaryPath() {
        Dictionary.getUserDict(Dictionary.USER_PATH);
    }
    
    public static void reloadUserDefineDictionary() {
        Dictionary.getUserDict().reloadDict();
    }
    
    static void checkLicense(String licenseEnvironment) throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Name to Structure", licenseEnvironment);
    }
    
    private static boolean setDataMiningMode (boolean dataMining) {
    	boolean allOK = true;
    	for (NameConverter conv: Bridge.getNameConverters(true)) {
    		// &= does not short-circuit, so every converter receives the mode even after one has
    		// refused it.
    		allOK &= conv.setPrefixMode(dataMining);
    	}
    	return allOK;
    }

    public static void main(String[] args) throws NameFormatException, LicenseException {
        // Uses default Options and an empty license environment.
        String name = args.length > 0 ? args[0] : "DNS";
        System.out.println(importName(name, new Options(), ""));
    }
}
