package beldetia.markush;

import beldetia.struc.MoleculeGraph;

/**
 * Hands a fixed part of the Markush structure to a property calculator. Attachment atoms of the
 * part carry the Markush feature they stand for and whether they stand for hydrogen (see
 * MarkushDataProvider).
 */
public class CalculatorDataProvider {

    private MoleculeGraph fixedPart = null;

    public CalculatorDataProvider(MoleculeGraph fixedPart) {
        this.fixedPart = fixedPart;
    }

    /**
     * The fixed part: atoms of the original structures, referred to and not copied, and
     * attachment atoms.
     */
    public MoleculeGraph getFixedPart() {
        return fixedPart;
    }
}
