package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.AtomTypeProperties;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraAngleHashMap;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraBondHashMap;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraTorsionHashMap;

/**
 * The MMFF94 parameter set, read once and shared.
 */
public class Parameters {

    private static Parameters instance = null;

    private final AtomTypeProperties atomTypeProp;
    private final FFAtomTypeArray atomTypeArray;
    private final BondHashMap bonds = new BondHashMap();
    private final AngleHashMap angles = new AngleHashMap();
    private final StretchBendHashMap stretchBends = new StretchBendHashMap();
    private final OutOfPlaneHashMap outOfPlanes = new OutOfPlaneHashMap();
    private final TorsionHashMap torsions = new TorsionHashMap();

    private Parameters() {
        XMLParser xml = new XMLParser();
        atomTypeProp = new AtomTypeProperties(xml);
        atomTypeArray = new FFAtomTypeArray(atomTypeProp);
        bonds.xmlImport(xml);
        bonds.setExtraComponentProviderHM(new ExtraBondHashMap());
        angles.xmlImport(xml);
        angles.setExtraComponentProviderHM(new ExtraAngleHashMap(atomTypeProp));
        stretchBends.xmlImport(xml);
        outOfPlanes.xmlImport(xml);
        torsions.xmlImport(xml);
        torsions.setExtraComponentProviderHM(new ExtraTorsionHashMap(atomTypeProp));
    }

    public static synchronized Parameters getMMFFParameters() {
        if (instance == null) {
            instance = new Parameters();
        }
        return instance;
    }

    public AtomTypeProperties getAtomTypeProp() {
        return atomTypeProp;
    }

    public FFAtomTypeArray getFFAtomTypeArray() {
        return atomTypeArray;
    }

    public BondHashMap getBondHashMap() {
        return bonds;
    }

    public AngleHashMap getAngleHashMap() {
        return angles;
    }

    public StretchBendHashMap getStretchBendHashMap() {
        return stretchBends;
    }

    public OutOfPlaneHashMap getOutOfPlanHashMap() {
        return outOfPlanes;
    }

    public TorsionHashMap getTorsionHashMap() {
        return torsions;
    }
}
