/*
 * Writes a molecule with its volumetric grid as Gaussian cube text, scaling Angstrom lengths to
 * Bohr. The grid description comes from the molecule's VDATA_PROPKEY property, or from a default
 * VolumetricData when that is absent. The output follows this order: two comment lines, the atom
 * count with the origin, three axis lines, one line per atom, then the grid text. All output goes
 * into the inherited stringBuffer, which appendRight also writes to.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.formats.xyz.XYZExport;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class CubeExport extends XYZExport {
    public static final String VDATA_PROPKEY = "VOLUMETRIC_DATA";
    private static final double ANGSTROMS_TO_BOHR_FACTOR = 1.889726;

    private static double convertBeforeExport(double value) {
        return value * ANGSTROMS_TO_BOHR_FACTOR;
    }

    public Object convert(Molecule mol) {
        StringBuffer out = stringBuffer;
        out.setLength(0);
        mol = preconvert(mol);
        VolumetricData vdata = (VolumetricData)mol.properties().get(VDATA_PROPKEY);
        if(null == vdata) {
            vdata = new VolumetricData();
        }

        //comments
        out.append(vdata.comment1);
        out.append("\n");
        out.append(vdata.comment2);
        out.append("\n");

        //atom number
        int na = mol.getAtomCount();
        // Pads the count to five characters below 100: 7 becomes four spaces and 7, and 12 becomes
        // three spaces and 12.
        if(na < 10){
            out.append(" ");
        }
        out.append("   ");
        out.append(String.valueOf(na));



        for (int i=0; i<3; i++) {
            appendRight(convertBeforeExport(vdata.origo[i]));
        }
        out.append("\n");

        for (int i=0; i<3; i++) {
            out.append("   ");
            // Point counts are written in reverse: axis line i takes size[2-i] but axes[i].
            out.append(" "+vdata.size[2-i]);
            for (int j=0; j<3; j++) {
                appendRight(convertBeforeExport(vdata.axes[i][j]));
            }
            out.append("\n");
        }

        //now coordinates
        for (int i=0; i<na; i++) {
            MolAtom atom = mol.getAtom(i);
            int atno = atom.getAtno();
            if(atno < 100){
                out.append(" ");
            }
            if(atno < 10){
                out.append(" ");
            }
            out.append("  ");
            out.append(atno);
            // The second column repeats the atomic number as a value, e.g. 6.000000 for carbon.
            appendRight((double)atno);

            double x = atom.getX();
            double y = atom.getY();
            double z = atom.getZ();
            appendRight(convertBeforeExport(x));
            appendRight(convertBeforeExport(y));
            appendRight(convertBeforeExport(z));

            out.append("\n");
        }

        //the grid-data
        out.append(vdata.convertGridToString());

        return out.toString();

    }



    // appends the value right-aligned in a 12 character field with 6 decimals
    private void appendRight(double value){
        double abs = Math.abs(value);
        int intPart = (int)abs;
        // Tracing -1.2345678: intPart is 1 and frac 234568, giving "1.234568", which is prefixed
        // by five spaces and '-' and then cut to its last 12 characters. When rounding gives
        // 1000000, as for 0.9999999, intPart carries to 1 and the last six digits read 000000.
        int frac = (int)(1000000*(abs - intPart) + 0.5);

        if(frac == 1000000){
            ++intPart;
        }
        String padded = "000000".concat(String.valueOf(frac));

        int len = padded.length();
        String res = String.valueOf(intPart).concat(".");
        res = res.concat(padded.substring(len - 6, len));
        res = (value < 0 ? "     -" : "      ").concat(res);
        len = res.length();
        res = res.substring(len - 12, len);
        stringBuffer.append(res);
    }



}
