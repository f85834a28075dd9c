/*
 * Checks that LittleEndianInputStream assembles each width least significant byte first, with
 * signed and unsigned results where the expected values show them.
 */
package at.g4g.shakeit.core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class LittleEndianInputStreamTest {

    /**
     * The int varargs are cast to byte so values such as 0xFF can be written without casts at each
     * call.
     */
    private static LittleEndianInputStream in(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return new LittleEndianInputStream(new ByteArrayInputStream(b));
    }

    @Test
    public void readsEachWidthLeastSignificantByteFirst() throws IOException {
        assertEquals(0x1234, in(0x34, 0x12).readShort());
        // Two 0xFF bytes read as a signed short give -1.
        assertEquals(-1, in(0xFF, 0xFF).readShort());
        // readInt24 does not sign-extend, so three 0xFF bytes give 0xFFFFFF rather than -1.
        assertEquals(0xFFFFFF, in(0xFF, 0xFF, 0xFF).readInt24());
        assertEquals(-2, in(0xFE, 0xFF, 0xFF, 0xFF).readInt());
        assertEquals(0x0102030405L, in(5, 4, 3, 2, 1).readInt40());
        assertEquals(300L, in(0x2C, 0x01, 0, 0, 0, 0, 0, 0).readLong());
        // The doubles are compared by bit pattern, so the assertion is exact rather than within a
        // tolerance.
        assertEquals(Double.doubleToLongBits(1.5),
                Double.doubleToLongBits(in(0, 0, 0, 0, 0, 0, 0xF8, 0x3F).readDouble()));
    }
}
