/*
 * Checks that WAVWriter.write wraps 16-bit mono samples in an AudioDataSource whose readAt serves
 * a 44-byte RIFF/WAVE header followed by the little-endian sample bytes, which repeat past their
 * end. Reads are tested inside the header, up to its end, in the samples, and past their end.
 */
package ai.ors.whitenoise.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WAVWriterTest {

    static String text(byte[] b, int at) {
        return new String(b, at, 4, StandardCharsets.US_ASCII);
    }

    @Test
    public void writesAHeaderThenTheSamplesLoopingWithoutEnd() {
        AudioDataSource source = WAVWriter.write(new short[]{1, -1, -1000, 32767}, 9600);

        byte[] header = new byte[44];
        assertEquals(44, source.readAt(0, header, 0, 44));
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", text(header, 0));
        assertEquals("WAVE", text(header, 8));
        assertEquals("fmt ", text(header, 12));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));      // PCM
        assertEquals(1, h.getShort(22));      // mono
        assertEquals(9600, h.getInt(24));
        // 9600 samples per second times 2 bytes per mono 16-bit sample gives 19200.
        assertEquals(19200, h.getInt(28));    // byte rate
        assertEquals(2, h.getShort(32));      // block align
        assertEquals(16, h.getShort(34));     // bits
        assertEquals("data", text(header, 36));
        // The RIFF size counts the 36 header bytes after its own field plus the data size.
        assertEquals(h.getInt(40) + 36, h.getInt(4));
        // A read inside the header starts at its position and stops at its end or at the size.
        byte[] part = new byte[8];
        assertEquals(4, source.readAt(8, part, 2, 4));
        assertEquals("WAVE", text(part, 2));
        // Of the 8 bytes asked for at 40, only the 4 before the header ends at 44 come back.
        assertEquals(4, source.readAt(40, part, 0, 8));
        assertArrayEquals(Arrays.copyOfRange(header, 40, 44), Arrays.copyOf(part, 4));

        byte[] samples = new byte[8];
        assertEquals(8, source.readAt(44, samples, 0, 8));
        // Each short is two bytes, low byte first: -1000 is 0xFC18, giving 0x18 then 0xFC.
        assertArrayEquals(new byte[]{1, 0, (byte) 0xFF, (byte) 0xFF, 0x18, (byte) 0xFC, (byte) 0xFF, 0x7F}, samples);

        // Past the end the samples start again; a read stops at the end of the samples.
        byte[] wrapped = new byte[4];
        // Position 54 is 10 bytes into the 8 sample bytes, so the read resumes at 10 mod 8 = 2.
        assertEquals(4, source.readAt(44 + 8 + 2, wrapped, 0, 4));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x18, (byte) 0xFC}, wrapped);
        // Position 50 is sample byte 6, which leaves 2 bytes before the end, so only 2 of the 4
        // asked for are returned.
        assertEquals(2, source.readAt(44 + 6, wrapped, 0, 4));
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x7F}, new byte[]{wrapped[0], wrapped[1]});
    }
}
