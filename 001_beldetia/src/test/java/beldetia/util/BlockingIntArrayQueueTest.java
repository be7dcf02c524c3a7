package beldetia.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class BlockingIntArrayQueueTest {

    /** A run started after a cancelled one hands out its hits. */
    @Test
    public void aNewRunAfterACancelReturnsItsHits() throws Exception {
        BlockingIntArrayQueue q = new BlockingIntArrayQueue();
        q.start();
        q.cancel();
        q.start();
        q.add(7);
        q.stop();
        assertArrayEquals(new int[] {7}, q.getAvailableNewHits(1));
    }
}
