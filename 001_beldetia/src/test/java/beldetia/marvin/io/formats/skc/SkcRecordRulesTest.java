package beldetia.marvin.io.formats.skc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The record rules the skc reader rests on, on files made byte by byte: codes, lengths and
 * sections.
 */
public class SkcRecordRulesTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Writes a record with a one-byte code. */
    private SkcRecordRulesTest rec(int code, int... data) {
        out.write(code);
        return len(data);
    }

    /** Writes a record with a code from 256 on: escape byte, then the rest. */
    private SkcRecordRulesTest ext(int code, int... data) {
        out.write(0);
        out.write(code - 256);
        return len(data);
    }

    private SkcRecordRulesTest len(int... data) {
        out.write((data.length + 2) & 0xff);
        out.write((data.length + 2) >> 8);
        for (int b : data) {
            out.write(b);
        }
        return this;
    }

    /** An atom object with coordinates (x, 0) and an element symbol. */
    private SkcRecordRulesTest atom(float x, String symbol) {
        rec(3, 33);
        int bits = Float.floatToIntBits(32768 + x * 288);
        int y = Float.floatToIntBits(32768);
        rec(22, bits & 0xff, (bits >> 8) & 0xff, (bits >> 16) & 0xff, bits >>> 24,
                y & 0xff, (y >> 8) & 0xff, (y >> 16) & 0xff, y >>> 24);
        int[] s = new int[symbol.length() + 1];
        s[0] = symbol.length();
        for (int i = 0; i < symbol.length(); i++) {
            s[i + 1] = symbol.charAt(i);
        }
        return rec(232, s);
    }

    private Molecule read() throws Exception {
        return SkcRoundTripTest.read(out.toByteArray());
    }

    @Test
    public void longCodesFillersAndUnknownRecordsAreReadOver() throws Exception {
        rec(1, 3).rec(2, 2, 0);
        atom(0, "N");
        ext(257, 5);           // R-group under part: a byte
        ext(511);              // filler
        rec(4, 'x', 'y', 'z'); // no such record
        ext(300, 1, 2);        // no such record
        atom(1.5f, "O").rec(20);

        Molecule m = read();

        assertEquals(2, m.getAtomCount());
        assertEquals(7, m.getAtom(0).getAtno());
        assertEquals(8, m.getAtom(1).getAtno());
        assertEquals(1.5, m.getAtom(1).getX(), 1e-4);
    }

    @Test
    public void moreThanAHundredUnknownRecordsEndTheSection() throws Exception {
        for (int n = 101; n <= 102; n++) {
            out.reset();
            rec(1, 3).rec(2, 1, 0);
            for (int i = 0; i < n; i++) {
                rec(4, 0);
            }
            atom(0, "N").rec(20);

            assertEquals(n == 101 ? 1 : 0, read().getAtomCount());
        }
    }

    @Test
    public void aFileWithoutVersionFirstIsNotRead() throws Exception {
        rec(2, 1, 0);
        atom(0, "N").rec(20);

        assertEquals(0, read().getAtomCount());
    }

    @Test
    public void bondsReferToObjectPositionsInTheirSection() throws Exception {
        rec(1, 3).rec(2, 4, 0);
        atom(0, "C");
        rec(3, 9);             // a text object without text takes position 1
        atom(1, "N");
        rec(3, 32).rec(39, 0, 0, 2, 0).rec(40, 2);
        rec(3, 12).rec(19);    // a group: its section numbers from 0 again
        rec(2, 3, 0);
        atom(3, "O");
        atom(4, "S");
        rec(3, 32).rec(39, 1, 0, 0, 0).rec(40, 1);
        rec(20);
        rec(20);

        Molecule m = read();

        assertEquals(4, m.getAtomCount());
        assertEquals(2, m.getBondCount());
        MolBond b0 = m.getBond(0);
        assertEquals(MolBond.DOUBLE, b0.getType());
        assertEquals(6, b0.getAtom1().getAtno());
        assertEquals(7, b0.getAtom2().getAtno());
        MolBond b1 = m.getBond(1);
        MolAtom s = b1.getAtom1();
        assertEquals(16, s.getAtno());
        assertSame(m.getAtom(2), b1.getAtom2());
    }
}
