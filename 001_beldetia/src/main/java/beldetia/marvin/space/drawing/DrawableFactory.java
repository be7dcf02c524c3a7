package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.marvin.space.drawing.iface.ITransform;
import beldetia.struc.MoleculeIterators;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Makes the drawables of one graphics system; the system's factory is set with Set before any
 * drawable is made. The settings provider gives sizes and colors; a default one is used until
 * another is set.
 */
public abstract class DrawableFactory {

    private static DrawableFactory factory = null;
    private static ISettingsProvider settings = new DefaultSettingsProvider();

    public static DrawableFactory Get() {
        return factory;
    }

    public static void Set(DrawableFactory f) {
        factory = f;
    }

    public static ISettingsProvider GetSettingsProvider() {
        return settings;
    }

    public static void SetSettingsProvider(ISettingsProvider sp) {
        settings = sp;
    }

    public abstract IDrawable CreateReferenceCylinderStick();

    public abstract IDrawable CreateReferenceCylinderBond();

    public abstract IDrawable CreateReferenceCylinderDoubleAndTripleBond();

    /**
     * A bond from startPos to endPos.
     */
    public abstract IDrawable CreateBond(int drawType, int bondType, float[] startPos, float[] endPos, byte[] color1,
            byte[] color2) throws DrawableException;

    /**
     * A bond shape of unit length along +z.
     */
    public abstract IDrawable CreateBond(int drawType, int bondType, byte[] color1, byte[] color2) throws DrawableException;

    public abstract IDrawable CreateReferenceBall();

    public abstract IDrawable GetReferenceBall();

    public abstract IDrawable CreateReferenceJoint();

    public abstract IDrawable GetReferenceJoint();

    public abstract IDrawable CreateAtom(int drawType);

    public abstract IDrawable CreateCircle(float r, int s);

    public abstract IDrawable CreateCircle(float r);

    public abstract IDrawable CreateLines(FloatBuffer vertices);

    public abstract IDrawable CreateLines(float[] vertices);

    public abstract IDrawable CreateTorus(float r1, float r2, int s1, int s2);

    public abstract IDrawable CreateTorus(float r2);

    public abstract ITransform CreateTransform();

    public abstract IDrawable CreateStaticDrawable(IDrawable drawable);

    public abstract IDrawable CreateColorBuffer(IDrawable drawable, ByteBuffer colorBuf);

    public abstract IDrawable CreateColorBuffer(IDrawable drawable, byte[] colorBuf);

    /**
     * Ball and stick sizes in Å, CPK-like element colors.
     */
    public static class DefaultSettingsProvider implements ISettingsProvider {

        private static byte[] rgb(int c) {
            return new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c};
        }

        private static byte[] elementColor(int atno) {
            switch (atno) {
                case 1:
                    return rgb(0xffffff);
                case 6:
                    return rgb(0x909090);
                case 7:
                    return rgb(0x3050f8);
                case 8:
                    return rgb(0xff0d0d);
                case 9:
                case 17:
                    return rgb(0x1ff01f);
                case 15:
                    return rgb(0xff8000);
                case 16:
                    return rgb(0xffff30);
                case 35:
                    return rgb(0xa62929);
                case 53:
                    return rgb(0x940094);
                default:
                    return rgb(0xff1493);
            }
        }

        public boolean GetDrawHydrogens() {
            return true;
        }

        public boolean GetDrawLonePairs() {
            return false;
        }

        public boolean GetScaledBalls() {
            return false;
        }

        public boolean SmoothStickColoring() {
            return false;
        }

        public boolean OrthogonalBonds() {
            return false;
        }

        public boolean drawBondOnePiece(MoleculeIterators.BondIteratorInterface bi) {
            return bi.getAtomType(1) == bi.getAtomType(2);
        }

        public byte[] getColor(MoleculeIterators.AtomIteratorInterface ai, MoleculeIterators.MoleculeInterface molecule) {
            return elementColor(ai.getAtomType());
        }

        public byte[] getColor(MoleculeIterators.MoleculeInterface molecule, MoleculeIterators.BondIteratorInterface bi,
                int end) {
            return elementColor(bi.getAtomType(end));
        }

        public byte[] getConstantColor() {
            return rgb(0x00c000);
        }

        public float GetBallRadius() {
            return 0.3f;
        }

        public int GetBallPrecision() {
            return 3;
        }

        public float GetJointRadius() {
            return 0.15f;
        }

        public int GetJointPrecision() {
            return 3;
        }

        public float GetStickRadius() {
            return 0.15f;
        }

        public int GetStickSlicePrecision() {
            return 12;
        }

        public float GetBondRadius() {
            return 0.1f;
        }

        public float GetDoubleBondRadius() {
            return 0.06f;
        }

        public int GetBondSlicePrecision() {
            return 10;
        }

        public float[] GetBondShifting(int i, int n, int drawType) {
            float step = 0.2f;
            return new float[] {(i - (n + 1) / 2f) * step, 0, 0};
        }

        public float GetARingR1() {
            return 0.05f;
        }

        public float GetARingInset() {
            return 0.1f;
        }

        public float GetLineWidth() {
            return 1f;
        }

        public float GetSelectedLineWidth() {
            return 3f;
        }
    }
}
