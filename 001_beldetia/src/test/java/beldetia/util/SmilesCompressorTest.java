package beldetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SmilesCompressorTest {

    @Test
    public void compressedSmilesIsShorterAndComesBackUnchanged() {
        SmilesCompressor c = new SmilesCompressor();
        byte[] smiles = "CC(=O)Oc1ccccc1C(=O)O".getBytes(StandardCharsets.US_ASCII);
        byte[] packed = c.compress(smiles);
        assertTrue(packed.length < smiles.length);
        assertArrayEquals(smiles, c.decompress(packed));
        // bytes that SMILES never holds survive as well
        byte[] odd = {(byte) 0x80, 'C', (byte) 0xFF};
        assertArrayEquals(odd, c.decompress(c.compress(odd)));
    }
}
