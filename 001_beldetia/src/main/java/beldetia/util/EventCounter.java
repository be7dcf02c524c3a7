package beldetia.util;

import java.util.ArrayDeque;

/**
 * Counts events in a sliding time window and refuses an event that would exceed the allowed
 * number of events in the window.
 */
public class EventCounter {

    private final long period;
    private int maxEventCount = Integer.MAX_VALUE;
    private final ArrayDeque<Long> times = new ArrayDeque<Long>();

    /**
     * @param period length of the window in milliseconds
     */
    public EventCounter(long period) {
        this.period = period;
    }

    /**
     * @param maxEventCount events allowed per window; {@code Integer.MAX_VALUE} means no limit
     */
    public synchronized void setMaxEventCount(int maxEventCount) {
        this.maxEventCount = maxEventCount;
    }

    public synchronized int getMaxEventCount() {
        return maxEventCount;
    }

    private void dropOld(long now) {
        while (!times.isEmpty() && times.peekFirst() <= now - period) {
            times.removeFirst();
        }
    }

    /**
     * Records a new event unless the window already holds the allowed number of events.
     *
     * @return true if the event was recorded, false if it exceeds the limit
     */
    public synchronized boolean addWithCheck() {
        long now = System.currentTimeMillis();
        dropOld(now);
        if (times.size() >= maxEventCount) {
            return false;
        }
        times.addLast(now);
        return true;
    }

    /**
     * The number of events recorded in the current window.
     */
    public synchronized int getNumberOfSearchesForCurrentPeriod() {
        dropOld(System.currentTimeMillis());
        return times.size();
    }
}
