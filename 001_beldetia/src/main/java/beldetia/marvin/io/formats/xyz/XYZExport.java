package beldetia.marvin.io.formats.xyz;

import java.util.Locale;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Writes XYZ files: the atom count, the name and one line per atom (symbol, x, y, z).
 */
public class XYZExport extends MolExportModule {

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        StringBuffer sb = stringBuffer;
        sb.setLength(0);
        sb.append(m.getAtomCount()).append('\n');
        sb.append(m.getName() == null ? "" : m.getName().replace('\n', ' ')).append('\n');
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            sb.append(String.format(Locale.US, "%-3s %12.6f %12.6f %12.6f\n", a.getSymbol(), a.getX(), a.getY(), a.getZ()));
        }
        return sb.toString();
    }
}
