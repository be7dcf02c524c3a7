package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.RxnMolecule;

/**
 * Maps a reaction with the standardizer's MapReaction action: each heavy product atom gets the
 * map number of a reactant atom of the same element, preferring reactant atoms whose neighbours
 * have the same elements, in atom order. Reactant atoms left without partner keep no map number.
 */
@FixerInfo(name = "Map Reaction Fixer",
        description = "Adds atom maps to the reaction",
        actionStringToken = "mapreaction",
        errorTypes = {StructureCheckerErrorType.INVALID_REACTION_MAP,
                StructureCheckerErrorType.MISSING_ATOM_MAP})
public class MapReactionFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        RxnMolecule reaction = RxnMolecule.getReaction(result.getMolecule());
        if (reaction == null) {
            return false;
        }
        try {
            new Standardizer("mapreaction").standardize(result.getMolecule());
        } catch (SearchException e) {
            return false;
        }
        for (int c = 0; c < reaction.getComponentCount(RxnMolecule.PRODUCTS); c++) {
            for (MolAtom atom : reaction.getComponent(RxnMolecule.PRODUCTS, c).getAtomArray()) {
                if (atom.getAtomMap() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
