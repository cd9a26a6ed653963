/*
 * Checks that ByteArrayWriter writes 16-bit words low byte first, keeps only the low bits of wide
 * values, and grows beyond its starting capacity. Here 2 + 2 + 1 + 3000 + 1 = 3006 bytes go into a
 * writer started at 16.
 */
package com.tallevia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ByteArrayWriterTest {

    @Test
    void writesLowByteFirstAndGrowsPastItsCapacity() {
        ByteArrayWriter w = new ByteArrayWriter(16);
        w.writeWordLE(0x1001);
        // Only the low 16 bits are kept, so 0x12345 is written as 45 23.
        w.writeWordLE(0x12345);
        // A byte write keeps the low 8 bits, giving 0xFF.
        w.writeByte(0x1FF);
        byte[] block = new byte[3000];
        for (int i = 0; i < block.length; i++) block[i] = (byte) i;
        w.writeBytes(block);
        w.writeByte(0x7F);

        byte[] out = w.toArray();
        assertEquals(3006, w.size());
        assertEquals(3006, out.length);
        assertArrayEquals(new byte[]{0x01, 0x10, 0x45, 0x23, (byte) 0xFF}, Arrays.copyOf(out, 5));
        assertArrayEquals(block, Arrays.copyOfRange(out, 5, 3005));
        assertEquals(0x7F, out[3005]);
    }
}
