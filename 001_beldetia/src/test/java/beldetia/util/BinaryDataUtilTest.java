package beldetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BinaryDataUtilTest {

    @Test
    public void fingerprintIntsAndBytesConvertBothWaysMostSignificantFirst() {
        int[] fp = {0x01020304, 0xFFFFFF80};
        byte[] bytes = BinaryDataUtil.getFingerprintInBytes(fp);
        assertArrayEquals(new byte[] {1, 2, 3, 4, -1, -1, -1, -128}, bytes);
        assertArrayEquals(fp, BinaryDataUtil.getBytesInInts(bytes, 0, 2));
        // a partly used last int is padded with zeros
        assertArrayEquals(new int[] {0x01020304, 0xFF000000},
                BinaryDataUtil.getBytesInInts(new byte[] {1, 2, 3, 4, -1}, 0, 2));
        assertEquals(3, BinaryDataUtil.translateBitCountToIntCount(65));
        assertEquals(9, BinaryDataUtil.translateBitCountToByteCount(65));
    }
}
