package beldetia.util.hitfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import beldetia.jchem.db.DatabaseSearchException;

public class HitFinderControllerTest {

    /** Inputs 1..n, each its own id. */
    private static HitFinderInputProducer<Integer> numbers(final int n) {
        return new HitFinderInputProducer<Integer>() {
            private int next = 1;

            public HitFinderInput<Integer> getNextInput() {
                return next > n ? null : new HitFinderInput<Integer>(next, next++);
            }
        };
    }

    @Test
    public void workersReportEveryHitOnceAndAnErrorEndsTheSearch() throws Exception {
        HitFinderController<Integer> c = new HitFinderController<Integer>(3, numbers(200),
                new HitFinderFactory<Integer>() {
                    public HitFinder<Integer> createHitFinder() {
                        return new HitFinder<Integer>() {
                            public boolean isHit(Integer input) {
                                return input % 7 == 0;
                            }
                        };
                    }
                });
        c.start();
        Set<Integer> hits = new TreeSet<Integer>();
        int[] chunk;
        do {
            chunk = c.getAvailableNewHits(5);
            for (int id : chunk) {
                assertTrue(hits.add(id));
            }
        } while (chunk.length > 0);
        c.stop();
        assertEquals(28, hits.size());
        assertTrue(hits.contains(196));

        HitFinderController<Integer> failing = new HitFinderController<Integer>(2, numbers(50),
                new HitFinderFactory<Integer>() {
                    public HitFinder<Integer> createHitFinder() {
                        return new HitFinder<Integer>() {
                            public boolean isHit(Integer input) {
                                if (input == 20) {
                                    throw new IllegalStateException("bad record");
                                }
                                return false;
                            }
                        };
                    }
                });
        failing.start();
        try {
            while (failing.getAvailableNewHits(1000).length > 0) {
                // drain
            }
            fail("the error reaches the reader");
        } catch (DatabaseSearchException e) {
            assertEquals("bad record", e.getCause().getMessage());
        }
    }
}
