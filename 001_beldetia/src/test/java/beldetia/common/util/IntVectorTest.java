package beldetia.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntVectorTest {

    @Test
    public void sortedVectorIsSearchedBinaryAndKeepsValuesAlongWhenSortedWithThem() {
        IntVector v = new IntVector(2);
        for (int id : new int[] {42, 7, 19, 3}) {
            v.addElement(id);
        }
        v.sort();
        assertArrayEquals(new int[] {3, 7, 19, 42}, v.toArray());
        assertEquals(2, v.indexOfWithBinarySearch(19));
        assertEquals(-1, v.indexOfWithBinarySearch(8));
        assertEquals(42, v.removeLast());
        assertEquals(3, v.remove(0));
        assertArrayEquals(new int[] {7, 19}, v.toArray());

        IntVector ids = new IntVector(new int[] {30, 10, 20});
        FloatVector dissim = new FloatVector();
        dissim.addElement(0.3f);
        dissim.addElement(0.1f);
        dissim.addElement(0.2f);
        ids.sortWithFloatVector(dissim);
        assertArrayEquals(new int[] {10, 20, 30}, ids.toArray());
        assertEquals(0.1f, dissim.elementAt(0), 0f);
        assertEquals(0.3f, dissim.elementAt(2), 0f);
    }
}
