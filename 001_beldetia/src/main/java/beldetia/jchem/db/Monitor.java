/*
 * Adds up wall-clock milliseconds over start/stop pairs; stop turns timer from a start timestamp
 * into the last interval's length, so calls must alternate start, then stop.
 */
package beldetia.jchem.db;

class Monitor {
    long timer, total;

    void reset() {
        timer = total = 0L;
    }

    void start() {
        timer = System.currentTimeMillis();
    }

    void stop() {
        timer = System.currentTimeMillis() - timer;
        total += timer;
    }

    long getLastTime() {
        return timer;
    }

    long getTotalTime() {
        return total;
    }

    void setTotalTime(long t) {
        timer = total = t;
    }
}
