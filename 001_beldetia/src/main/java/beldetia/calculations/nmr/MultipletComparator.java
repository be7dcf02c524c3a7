package beldetia.calculations.nmr;

import java.util.Comparator;

/**
 * Orders multiplets by the start of their domain.
 */
public class MultipletComparator implements Comparator<Multiplet> {

    public int compare(Multiplet a, Multiplet b) {
        return Double.compare(a.getDomainMin(), b.getDomainMin());
    }
}
