package beldetia.marvin.io.formats.cdk;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

/**
 * Writes InChI through CDK's InChI library, for machines where the native library of the own
 * InChI module cannot be loaded. Options: "AuxNone" leaves out the AuxInfo line, "Woff" turns
 * warnings off, "key" adds the InChIKey line; other options go to the InChI library.
 */
public class CdkInchiExport extends MolExportModule {

    private boolean aux = true;
    private boolean warnings = true;
    /** Write the InChIKey line. */
    protected boolean key;
    /** Write only the InChIKey. */
    protected boolean keyOnly;
    private final List<String> libOptions = new ArrayList<String>();

    @Override
    protected int parseOption(String opts, int i) {
        int j = super.parseOption(opts, i);
        if (j != i) {
            return j;
        }
        int e = i;
        while (e < opts.length() && ",; \t".indexOf(opts.charAt(e)) < 0) {
            e++;
        }
        String o = opts.substring(i, e);
        if (o.equalsIgnoreCase("AuxNone")) {
            aux = false;
        } else if (o.equalsIgnoreCase("Woff")) {
            warnings = false;
        } else if (o.equalsIgnoreCase("key")) {
            key = true;
        } else if (o.length() > 0) {
            libOptions.add(o);
        }
        return e;
    }

    @Override
    public boolean isCleanable() {
        return false;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        m.dearomatize();
        InChIGenerator g;
        try {
            g = InChIGeneratorFactory.getInstance().getInChIGenerator(CDKConverter.toCDK(m), String.join(" ", libOptions));
        } catch (CDKException | RuntimeException | LinkageError e) {
            throw new MolExportException("InChI generation failed: " + e.getMessage(), e);
        }
        String status = String.valueOf(g.getStatus());
        if (status.equals("ERROR")) {
            throw new MolExportException(g.getMessage());
        }
        if (status.equals("WARNING") && warnings && g.getMessage() != null) {
            System.err.println(g.getMessage());
        }
        StringBuilder sb = new StringBuilder();
        try {
            if (keyOnly) {
                return "InChIKey=" + g.getInchiKey() + "\n";
            }
            sb.append(g.getInchi()).append('\n');
            if (aux && g.getAuxInfo() != null && g.getAuxInfo().length() > 0) {
                sb.append(g.getAuxInfo()).append('\n');
            }
            if (key) {
                sb.append("InChIKey=").append(g.getInchiKey()).append('\n');
            }
        } catch (CDKException e) {
            throw new MolExportException(e.getMessage(), e);
        }
        return sb.toString();
    }
}
