/*
 * Holds the values computed for one inserted structure: structure text, SMILES or SMARTS, formula,
 * mass, hash, flags, fingerprint ints, extra column name/value pairs and Markush data. The
 * producer fills the public fields directly. reset() returns an instance to its defaults so it can
 * be reused, and setFpsEmpty() sizes a zeroed fingerprint array from the request's settings.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.tunnel.codec.ValueObject;
import beldetia.jchem.interop.InteropUtil;

/**
 * Data object to transport calculated insert data from JChemCartridge Impl to Cartridge
 */
public class InsertRespData implements ValueObject
{
    /**
     * The default is a fixed empty-structure text, and reset() assigns the identical literal, so
     * change both together.
     */
    public String structure = "\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END";
    public String smilesOrSmarts = " ";
    public String formula;
    public Double mass;
    public int hashCode;
    public String flags;

    public int[] fps;

    public String xColNamesAndValues[][];
    public String ctColNamesAndValues[][];

    public byte[] markushData;
    public byte[][] mdFps;

    public String genericTautomer;

    public void reset()
    {
        // Restores the same defaults as field initialization: primitives go to 0 and everything
        // else to null, except the two string defaults.
        structure = "\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END";
        smilesOrSmarts = " ";
        formula = null;
        mass = null;
        hashCode = 0;
        flags = null;

        fps = null;

        xColNamesAndValues = null;
        ctColNamesAndValues = null;
        markushData = null;
        mdFps = null;
        genericTautomer = null;
    }

    public void setFpsEmpty(InsertReqData insertReqData)
    {
        // Element 0 of fingerPrintProps is read as the bit count, so the request must carry at
        // least one entry.
        int numBits = insertReqData.fingerPrintProps[0];
        int intCount = JFunctions.translateBitCountToIntCount(numBits);
        // The length is the translated int count plus one slot per structural fingerprint column;
        // e.g. 16 ints and 3 columns give 19 zeros.
        fps = new int[intCount + insertReqData.structuralFpColCount];
        for (int ix=0; ix < fps.length; ix++)
        {
            fps[ix] = 0;
        }
    }

    public String toString()
    {
        StringBuffer b = new StringBuffer();
        b.append("structure=").append(structure);
        b.append(", smilesOrSmarts=").append(smilesOrSmarts);
        b.append(", formula=").append(formula);
        b.append(", mass=").append(mass);
        b.append(", hashCode=").append(hashCode);
        b.append(", flags=").append(flags);
        // Arrays append as their type and identity text, not their elements, while markushData
        // shows only its length.
        b.append(", fps=").append(fps);
        b.append(", xColNamesAndValues=").append(InteropUtil.flattenStringArrays(xColNamesAndValues));
        b.append(", ctColNamesAndValues=").append(InteropUtil.flattenStringArrays(ctColNamesAndValues));
        b.append(", markushData(.length)=").append(markushData == null ? "null" : String.valueOf(markushData.length));
        b.append(", mdFps=").append(mdFps);
        b.append(", genericTautomer=").append(genericTautomer);
        return b.toString();
    }
}
