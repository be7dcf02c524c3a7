package beldetia.util.concurrent.util;

/**
 * A time limit in milliseconds.
 */
public class Timeout {

    private final long millis;

    public Timeout(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }
}
