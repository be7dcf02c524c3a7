/*
 * Holds a float dose that orders numerically through Float.compare, so doses sort by value.
 */
package org.tornenex.genee.cmap.rankedlist;

public class Dose implements Comparable<Dose> {
    private float dose;

    public Dose(String doseString) {
    }

    public Dose(float dose) {
        this.dose = dose;
    }

    @Override
    public int compareTo(Dose o) {
        return Float.compare(dose, o.dose);
    }

    public float getDose() {
        return dose;
    }
}
