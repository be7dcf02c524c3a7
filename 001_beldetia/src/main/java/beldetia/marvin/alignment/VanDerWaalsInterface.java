package beldetia.marvin.alignment;

/**
 * Something with a van der Waals radius.
 */
interface VanDerWaalsInterface {

    double getVanDerWaalsRadius();

    void setVanDerWaalsRadius(double radius);
}
