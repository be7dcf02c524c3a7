package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventCounterTest {

    @Test
    public void eventsBeyondTheLimitOfTheWindowAreRefusedUntilTheWindowMoves() throws Exception {
        EventCounter counter = new EventCounter(300);
        counter.setMaxEventCount(2);
        assertTrue(counter.addWithCheck());
        assertTrue(counter.addWithCheck());
        assertFalse(counter.addWithCheck());
        assertEquals(2, counter.getNumberOfSearchesForCurrentPeriod());
        Thread.sleep(400);
        assertEquals(0, counter.getNumberOfSearchesForCurrentPeriod());
        assertTrue(counter.addWithCheck());
    }
}
