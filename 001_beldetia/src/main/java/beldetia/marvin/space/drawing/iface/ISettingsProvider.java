package beldetia.marvin.space.drawing.iface;

import beldetia.struc.MoleculeIterators;

/**
 * Display settings of the 3D drawing: sizes, precisions and colors of the atoms, bonds and
 * aromatic rings.
 */
public interface ISettingsProvider {

    boolean GetDrawHydrogens();

    boolean GetDrawLonePairs();

    /**
     * Whether balls are scaled by the atomic radius.
     */
    boolean GetScaledBalls();

    boolean SmoothStickColoring();

    /**
     * Whether double and triple bonds are drawn as separate sticks beside each other.
     */
    boolean OrthogonalBonds();

    /**
     * Whether the bond is drawn as one piece instead of two halves in the colors of its atoms.
     */
    boolean drawBondOnePiece(MoleculeIterators.BondIteratorInterface bi);

    byte[] getColor(MoleculeIterators.AtomIteratorInterface ai, MoleculeIterators.MoleculeInterface molecule);

    /**
     * Color of the end (1 or 2) of the current bond.
     */
    byte[] getColor(MoleculeIterators.MoleculeInterface molecule, MoleculeIterators.BondIteratorInterface bi, int end);

    byte[] getConstantColor();

    float GetBallRadius();

    int GetBallPrecision();

    float GetJointRadius();

    int GetJointPrecision();

    float GetStickRadius();

    int GetStickSlicePrecision();

    float GetBondRadius();

    float GetDoubleBondRadius();

    int GetBondSlicePrecision();

    /**
     * Offset of the i-th (1-based) of n parallel sticks of a multiple bond.
     */
    float[] GetBondShifting(int i, int n, int drawType);

    float GetARingR1();

    float GetARingInset();

    float GetLineWidth();

    float GetSelectedLineWidth();
}
