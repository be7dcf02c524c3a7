package beldetia.core.calculations;

/**
 * The valence state of an atom: its free valence electron count and its
 * number of delocalized electrons.
 */
public class Valence {

    private final int freeValenceElectronCount;
    private final int delocalizedElectronCount;

    public Valence(int freeValenceElectronCount, int delocalizedElectronCount) {
        this.freeValenceElectronCount = freeValenceElectronCount;
        this.delocalizedElectronCount = delocalizedElectronCount;
    }

    public int getFreeValenceElectronCount() {
        return freeValenceElectronCount;
    }

    public int getDelocalizedElectronCount() {
        return delocalizedElectronCount;
    }

    @Override
    public String toString() {
        return "Valence[free=" + freeValenceElectronCount + ", delocalized="
                + delocalizedElectronCount + "]";
    }
}
