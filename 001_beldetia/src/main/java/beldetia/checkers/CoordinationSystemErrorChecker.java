package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Detects various coordination system drawing problems:<br>
 *        <ul>
 *            <li> drawing error: complexabon coordination system legs directed to wrong atom
 *            <li> missing violet dashes or coordination wiggle in drawing
 *            <li> invalid bond count in  coordination systems: if coordination system drown without coordibate atom
 *            <li> lone atom in coordination system: bond is missing or draw wrong way
 *        </ul>
 */
@CheckerInfo(name = "Coordination System Error Checker",
		localMenuName = "Coordination System Error",
		description = "Detects various coordination system drawing problems",
		noErrorMessage = "No invalid coordination system found",
		oneErrorMessage = "invalid coordination system found",
		moreErrorMessage = "invalid coordination systems found",
        severity = CheckerSeverity.ERROR,
		actionStringToken = "coordsystem")
public class CoordinationSystemErrorChecker extends AbstractStructureChecker {

    /**
     * Creates a new CoordinationSystemErrorChecker
     */
    public CoordinationSystemErrorChecker() {
        super(StructureCheckerErrorType.INVALID_COORD_SYSTEM);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
       
        // Each Sgroup starts with an empty bond list. The method returns at the first multicenter
        // group with flagged bonds, so at most one group is reported per call.
        for(int i=0; i<molecule.getSgroupCount(); i++){
            List<MolBond> bonds = new ArrayList<MolBond>();

            if(molecule.getSgroup(i) instanceof MulticenterSgroup){
                MulticenterSgroup group = (MulticenterSgroup) molecule.getSgroup(i);
                MolAtom multicenter = group.getCentralAtom();
                List<MolAtom> groupAtoms = Arrays.asList(group.getAtomArray());

                // problems with wrong bonds in group:
                for(int j = 0; j<group.getAtomCount(); j++){
                    // Any direct bond between the central atom and a group member is flagged.
                    MolBond bond = multicenter.getBondTo(group.getAtom(j));

                    if(bond != null){
                        bonds.add(bond);
                    }
                }

                // problems with violet bonds:
                // checks:
                //        1. if there is violet bond between geometric center and coardinate atom
                //        2. if there is violet bond between coardinate atoms to geometric center
                for(int j = 0; j < multicenter.getBondCount(); j++){
                    MolBond bond = multicenter.getBond(j);

                    // Only coordinate bonds on the central atom are inspected further.
                    if(bond.getType() != MolBond.COORDINATE){
                        continue;
                    } else {
                        MolAtom atom = bond.getOtherAtom(multicenter);
                       // If the far end is a multicenter atom, the bond itself is flagged.
                       if(atom.getAtno() == MolAtom.MULTICENTER){
                           bonds.add(bond);
                       } else if(!groupAtoms.contains(atom)){
                            for(MolAtom molAtom : groupAtoms){
                                MolBond bondToGroop = atom.getBondTo(molAtom);
                                if(bondToGroop != null && bondToGroop.getType()!= MolBond.COORDINATE) {
                                    bonds.add(bondToGroop);
                                }
                            }
                        }
                    }
                }
            }

            if(!bonds.isEmpty()) {
                return new DefaultStructureCheckerResult(
                                this,
                                new ArrayList<MolAtom>(),
                                bonds,
                                errorType,
                                molecule,
                                getErrorDescription(bonds.size()),
                                getName(),
                                getLocalMenuName(),
                                getHelpText(),
                                getIcon());
            }
        }
    return null;
    }
}
