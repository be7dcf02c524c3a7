package beldetia.util.concurrent.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;

import org.junit.Test;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.util.AbstractWorkUnit;
import beldetia.util.concurrent.util.ConcurrentIteratorAdapter;

public class ConcurrentProcessorsTest {

    /** Hands out 1..n like the importer's record source, ending with POISON. */
    private static class Numbers extends ConcurrentIteratorAdapter implements InputProducer {
        private final int n;
        private int next = 1;

        Numbers(int n) {
            this.n = n;
        }

        @Override
        protected Object removeNext() {
            return next > n ? POISON : Integer.valueOf(next++);
        }
    }

    private static final WorkUnitFactory SQUARES = new WorkUnitFactory() {
        public WorkUnit createWorkUnit() {
            return new AbstractWorkUnit() {
                @Override
                public Object process(Object input) throws Exception {
                    int i = (Integer) input;
                    if (i == 13) {
                        throw new IllegalArgumentException("record 13");
                    }
                    Thread.sleep(i % 3);
                    return i * i;
                }
            };
        }
    };

    @Test
    public void orderedResultsFollowTheInputAndAFailedInputFailsOnlyItsOwnResult() throws Exception {
        ConcurrentProcessor p = ConcurrentProcessors.create(1, new Numbers(40), SQUARES);
        p.start();
        int i = 0;
        while (p.hasNext()) {
            i++;
            try {
                assertEquals(i * i, p.getNext());
                assertTrue(i != 13);
            } catch (ExecutionException e) {
                assertEquals(13, i);
                assertEquals("record 13", e.getCause().getMessage());
            }
        }
        assertEquals(40, i);
        assertTrue(p.cleanup(10000));

        ConcurrentProcessor unordered = ConcurrentProcessors.create(0, new Numbers(40), SQUARES);
        unordered.start();
        long sum = 0;
        int failures = 0;
        while (unordered.hasNext()) {
            try {
                sum += (Integer) unordered.getNext();
            } catch (ExecutionException e) {
                failures++;
            }
        }
        assertEquals(1, failures);
        assertEquals(40 * 41 * 81 / 6 - 13 * 13, sum);

        // a reader that stops early does not wait for the rest of the input
        ConcurrentProcessor early = ConcurrentProcessors.create(1, new Numbers(100000), SQUARES);
        early.start();
        assertEquals(1, early.getNext());
        assertTrue(early.cleanup(10000));
        assertFalse(early.hasNext());
    }
}
