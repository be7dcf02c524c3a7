package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a reaction: each heavy product atom gets the map number of a reactant atom of the same
 * element, preferring reactant atoms whose neighbours have the same elements, in atom order.
 * Reactant atoms left without partner keep no map number.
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
        List<MolAtom> reactantAtoms = heavyAtoms(reaction, true);
        List<MolAtom> productAtoms = heavyAtoms(reaction, false);
        for (MolAtom atom : reactantAtoms) {
            atom.setAtomMap(0);
        }
        for (MolAtom atom : productAtoms) {
            atom.setAtomMap(0);
        }
        int map = 0;
        for (MolAtom product : productAtoms) {
            MolAtom best = null;
            int bestScore = -1;
            for (MolAtom reactant : reactantAtoms) {
                if (reactant.getAtomMap() == 0 && reactant.getAtno() == product.getAtno()) {
                    int score = commonNeighbours(reactant, product);
                    if (score > bestScore) {
                        best = reactant;
                        bestScore = score;
                    }
                }
            }
            if (best != null) {
                map++;
                best.setAtomMap(map);
                product.setAtomMap(map);
            }
        }
        return map > 0;
    }

    private static List<MolAtom> heavyAtoms(RxnMolecule reaction, boolean reactants) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        int type = reactants ? RxnMolecule.REACTANTS : RxnMolecule.PRODUCTS;
        for (int c = 0; c < reaction.getComponentCount(type); c++) {
            for (MolAtom atom : reaction.getComponent(type, c).getAtomArray()) {
                if (atom.getAtno() != 1) {
                    atoms.add(atom);
                }
            }
        }
        return atoms;
    }

    private static int commonNeighbours(MolAtom a, MolAtom b) {
        List<Integer> elements = new ArrayList<Integer>();
        for (int i = 0; i < a.getLigandCount(); i++) {
            elements.add(a.getLigand(i).getAtno());
        }
        int common = 0;
        for (int i = 0; i < b.getLigandCount(); i++) {
            if (elements.remove(Integer.valueOf(b.getLigand(i).getAtno()))) {
                common++;
            }
        }
        return common;
    }
}
