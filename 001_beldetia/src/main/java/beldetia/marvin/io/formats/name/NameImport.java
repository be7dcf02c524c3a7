/*
 * Reads one chemical name per line, converts it to a structure through N2S and merges the result
 * into the caller's molecule. A line may carry extra tab-separated columns, which are stored as
 * properties named by the f options or as field_1, field_2 and so on. setOptions rebuilds the N2S
 * Options and the field names from a comma-separated string. The dictionary path it records only
 * reaches N2S inside initMolImport, so options must be set before initMolImport. When a conversion
 * fails and errors are tolerated, a placeholder molecule keeps the name and the exception text.
 */
package beldetia.marvin.io.formats.name;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolImportModule;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Options;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

public class NameImport extends MolImportModule
        implements Licensable {

    private MolInputStream istream;
    private String licenseEnvironment = "";
    private ArrayList<String> fieldNames = null;
    private String userDictPath = null;

    /**
     * Null until setOptions or the first importName creates it.
     */
    private Options options;

    /**
     * Replaces the whole object, so any option applied before is lost.
     */
    private void setDefaultOptions() {
        options = new Options(
                null,
                false,
                true,
                false,
                false,
                5,
                true,
                true
        );
    }

    /**
     * Once true it stays true: setOptions never clears it and readMol can also switch it on.
     */
    private boolean ignoreErrors = false;

    public static final String CORRECTED_NAME = "CorrectedName";
    public static final String APPROXIMATE = "Approximate";
    public static final String AMBIGUOUS = "Ambiguous";
    public static final String TYPE = "type";
    public static final String GENERIC = "generic";
    public static final String SYSTEMATIC = "systematic";
    public static final String COMMON = "common";
    public static final String EXCEPTION = "Exception";


    public void initMolImport(MolInputStream is) throws IOException {
        istream = is;
        if (userDictPath != null) {
            N2S.setUserDefineDictionary(userDictPath);
        }
    }

    /**
     * @return false if there are no more molecules (EOF),
     * true if there is a molecule in m.
     */
    public boolean readMol(Molecule m) throws IOException {
        m.clearForImport("name");

        String line = istream.readLine();
        if (line == null) {
            return false;
        }

        // Tab-separated columns become properties on m; only the first column is kept as the name.
        String name = readData(line, m);

        Molecule mol;
        try {
            mol = importName(name);
        } catch (MolFormatException e) {
            // Errors are also tolerated whenever the system property beldetia.marvin.View.running
            // is "true", and the |= keeps that for all later records.
            ignoreErrors |= "true".equals(System.getProperty("beldetia.marvin.View.running"));

            if (!ignoreErrors) {
                throw e;
            } else {
                mol = new Molecule();
                mol.setName(name);
                mol.setProperty(EXCEPTION, e.toString());
            }
        }

        m.setDim(mol.getDim());
        m.setName(name);

        // A name on the result that differs from the input text is kept as CorrectedName, while m
        // keeps the input text as its name.
        if (!name.equals(mol.getName())) {
            m.setProperty(CORRECTED_NAME, mol.getName());
        }

        // Copied on every call; after a tolerated failure, EXCEPTION carries the error text from
        // the placeholder.
        m.setProperty(APPROXIMATE, mol.getProperty(APPROXIMATE));
        m.setProperty(AMBIGUOUS, mol.getProperty(AMBIGUOUS));
        m.setProperty(TYPE, mol.getProperty(TYPE));
        m.setProperty(EXCEPTION, mol.getProperty(EXCEPTION));

        m.fuse(mol);

        return true;
    }

    /**
     * Creates default options on first use, so direct callers need not call setOptions.
     * MolFormatException and LicenseException pass through unchanged. Any other exception becomes
     * a MolFormatException prefixed with the name.
     */
    public Molecule importName(String name) throws MolFormatException {
        try {
            if (options == null) {
                setDefaultOptions();
            }
            return N2S.importName(name, options, licenseEnvironment);
        } catch (MolFormatException e) {
            throw e;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw new MolFormatException(name + " : error in molecule file: " + e);
        }
    }


    /**
     * Example: "aspirin\t12\tx" with one f option naming id stores id=12 and field_2=x and returns
     * "aspirin". A line with no tab is returned whole.
     */
    private String readData(String line, Molecule m) {
        if (line.indexOf('\t') == -1)
            return line;

        String[] data = line.split("\t");
        for (int i = 1; i < data.length; i++) {
            String fieldName;
            if (fieldNames == null || fieldNames.size() < i)
                fieldName = "field_" + i;
            else
                fieldName = fieldNames.get(i - 1);

            m.setProperty(fieldName, data[i]);
        }
        return data[0];
    }


    public Molecule createMol() {
        return new Molecule();
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Name to Structure", licenseEnvironment);
    }


    public void setLicenseEnvironment(String environment) {
        this.licenseEnvironment = environment;
    }

    /**
     * Each call starts again from default options and no field names. It then consumes the string
     * one option at a time. Every branch cuts opts at the next comma and leaves that comma for the
     * ',' case below to skip.
     */
    public void setOptions(String opts) {
        setDefaultOptions();
        fieldNames = null;

        if (opts == null) {
            return;
        }

        while (opts.length() > 0) {
            // Values run to the next comma, e.g. "dict=names.txt,ions" stores names.txt and leaves
            // ",ions".
            if (opts.startsWith("licenseEnvironment=")) {
                int comma = opts.indexOf(',');
                if (comma == -1) {
                    comma = opts.length();
                }
                licenseEnvironment = opts.substring(opts.indexOf('=') + 1, comma);
                opts = opts.substring(comma);
                continue;
            }

            if (opts.startsWith("dict=")) {
                int comma = opts.indexOf(',');
                if (comma == -1) {
                    comma = opts.length();
                }
                userDictPath = opts.substring(opts.indexOf('=') + 1, comma);
                opts = opts.substring(comma);
                continue;
            }

            int comma = opts.indexOf(',');
            if (comma == -1)
                comma = opts.length();

            String thisOpt = opts.substring(0, comma);
            // Toggle options (systematic, elements, ions, ocr, with an optional + or - prefix) are
            // tried first.
            if (applyOption(thisOpt, options)) {
                opts = opts.substring(comma);
                continue;
            }
            if (thisOpt.equalsIgnoreCase("dataMining")) {
                opts = opts.substring(comma);
                options.dataMining = true;
                continue;
            }
            if (thisOpt.equalsIgnoreCase("ignoreErrors")) {
                opts = opts.substring(comma);
                ignoreErrors = true;
                continue;
            }
            // "ambiguous" alone sets 10 and "ambiguous=0" sets 0; any other suffix throws.
            if (opts.startsWith("ambiguous")) {
                String opt = opts.substring("ambiguous".length(), comma);
                opts = opts.substring(comma);
                if (opt.equals("")) {
                    options.setAmbiguous(10);
                    continue;
                }
                if (opt.equals("=0")) {
                    options.setAmbiguous(0);
                    continue;
                }
                throw new RuntimeException("Unsupported option: " + opt);
            }
            // nextgen, oldgen and fusion set only nextGen, only vieuxCon, or both.
            if (opts.startsWith("nextgen")) {
                opts = opts.substring(comma);
                options.nextGen = true;
                options.vieuxCon = false;
                continue;
            }
            if (opts.startsWith("oldgen")) {
                opts = opts.substring(comma);
                options.nextGen = false;
                options.vieuxCon = true;
                continue;
            }
            if (opts.startsWith("fusion")) {
                opts = opts.substring(comma);
                options.nextGen = true;
                options.vieuxCon = true;
                continue;
            }

            char c = opts.charAt(0);
            if (c == ',') {
                opts = opts.substring(1);
                continue;
            }

            // Each f option names the next extra column, e.g. "fid,fmass" maps column 1 to id and
            // column 2 to mass. Because fusion is tested first, it is never taken for a field
            // name.
            if (c == 'f') {
                String fieldName = opts.substring(1, comma);
                if (fieldNames == null) {
                    fieldNames = new ArrayList();
                }
                fieldNames.add(fieldName);
                opts = opts.substring(comma);
                continue;
            }

            if (opts.indexOf("license") != -1) {
                opts = "";
            }

            throw new IllegalArgumentException("Unknow name import option: " + opts);
        }
    }

    /**
     * Returns false and leaves options untouched when the name is unknown. A leading - sets the
     * flag false; + or no prefix sets it true, e.g. "-ions" clears convertIons.
     */
    public static boolean applyOption(String option, Options options) {
        boolean value = true;
        if (option.startsWith("-")) {
            value = false;
            option = option.substring(1);
        } else if (option.startsWith("+")) {
            option = option.substring(1);
        }

        if (option.equals(SYSTEMATIC)) {
            options.systematic = value;
        } else if (option.equals("elements")) {
            options.convertElements = value;
        } else if (option.equals("ions")) {
            options.convertIons = value;
        } else if (option.equals("ocr")) {
            options.ocrCorrection = value;
        } else {
            return false;
        }

        return true;
    }

}
