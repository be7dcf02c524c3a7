package beldetia.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class IntRangeTest {

    private static List<Integer> values(IntRange r) {
        List<Integer> l = new ArrayList<Integer>();
        while (r.hasNext()) {
            l.add(r.next());
        }
        return l;
    }

    @Test
    public void subscriptsGiveAscendingCountsAndOpenOnesStopAtTheCap() {
        assertEquals(List.of(1, 2, 3, 5), values(new IntRange("1-2,5,2-3")));
        IntRange open = new IntRange("n");
        open.setMaxCount(4);
        assertEquals(List.of(1, 2, 3, 4), values(open));
        IntRange from = new IntRange("0,3-n");
        from.setMaxCount(5);
        assertEquals(List.of(0, 3, 4, 5), values(from));
        assertEquals(List.of(0, 1, 2), values(new IntRange(0, 2)));
    }
}
