/*
 * Turns each molecule into one line of text: a name from IUPACNamer, the stored molecule name, or
 * nothing, always followed by a newline. parseOption writes naming choices into the static fields
 * of Options, which every instance shares. It keeps timeout, ignoreErrors and source on the
 * instance. open resets the shared Options and ignoreErrors before the superclass open runs, so
 * flags from an earlier export are cleared first.
 */
package beldetia.marvin.io.formats.name;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.name.nameexport.IUPACNamer;
import beldetia.marvin.io.formats.name.nameexport.Options;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.util.List;

public class NameExport extends MolExportModule implements Licensable {
    public static final char nameSeparator = '\n';
    private String licenseEnvironment = "";
    /**
     * Passed unchanged to the name generator; stays -1 until a timeout= option sets it.
     */
    private int timeout = -1;
    private boolean ignoreErrors = false;
    /**
     * Set by the source option; convert then writes the molecule's stored name instead of
     * generating one.
     */
    private boolean source = false;

    @Override
    protected void getOptionDescriptors(String fmtname, String optnames, List l) {

    }


    public Object convert(Molecule mol) throws MolExportException {
        int ac = mol.getAtomCount();
        // An empty molecule still yields a separator, keeping one output line per molecule.
        if (ac == 0)
            return "" + nameSeparator;
        if (source) {
            return mol.getName() + nameSeparator;
        }
        String name = null;
        try {
            name = IUPACNamer.generateName(mol, timeout, true, licenseEnvironment);
        } catch (IUPACNamer.Error e) {
            // With ignoreErrors, a failed generation becomes an empty line instead of stopping the
            // export.
            if (!ignoreErrors) {
                throw e;
            }
            name = "";
        }
        return name + nameSeparator;
    }


    public Object open(String fmtopts, MPropertyContainer pc) throws MolExportException {
        Options.resetToDefault();
        ignoreErrors = false;
        return super.open(fmtopts, pc);
    }

    /**
     * Consumes one option starting at index i and returns the index after it, or i itself when
     * nothing matched. Word options are tested before the one-letter ones so their first letters
     * are not misread, e.g. "all" would otherwise hit the 'a' case and switch off unicode.
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        String oneOption = opts.substring(i);
        if (oneOption.startsWith("+dict")) {
            Options.traditionalFullNames = true;
            return i + "+dict".length();
        }
        if (oneOption.startsWith("-dict")) {
            Options.traditionalFullNames = false;
            Options.noDict = true;
            return i + "-dict".length();
        }
        if (oneOption.startsWith("common")) {
            Options.common = true;
            return i + "common".length();
        }

        if (oneOption.startsWith("all")) {
            Options.all = true;
            return i + "all".length();
        }
        if (oneOption.startsWith("ignoreErrors")) {
            ignoreErrors = true;
            return i + "ignoreErrors".length();
        }

        if (oneOption.startsWith("source")) {
            source = true;
            return i + "source".length();
        }

        // An index different from i means the superclass consumed an option of its own.
        int fileI = super.parseOption(opts, i);
        if (fileI != i)
            return fileI;

        char c = opts.charAt(i);
        switch (c) {
            case 'u':
                Options.unicode = true;
                i++;
                break;
            case 'a':
                Options.unicode = false;
                i++;
                break;
            case 'i':
                Options.IUPAC();
                i++;
                break;
            // A lone 't' selects traditional naming, while "timeout=" reads digits up to the next
            // comma or the end, e.g. "timeout=30,u" at i=0 sets timeout 30 and returns 10, leaving
            // ",u".
            case 't':
                if (!opts.substring(i).startsWith("timeout=")) {
                    Options.traditional();
                    i++;
                    break;
                }
                try {
                    int to = opts.indexOf(',', i);
                    if (to == -1)
                        to = opts.length();
                    timeout = Integer.parseInt(opts.substring(i + "timeout=".length(), to));
                    i = to;
                    break;
                } catch (Throwable x) {
                    return i;
                }
            default:
                return i;
        }
        return i;
    }


    public boolean isCleanable() {
        return false;
    }

    /**
     * Checks only the fixed license name; the license environment is used when names are
     * generated, not here.
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure to Name Plugin");
    }


    public void setLicenseEnvironment(String environment) {
        licenseEnvironment = environment;
    }
}
