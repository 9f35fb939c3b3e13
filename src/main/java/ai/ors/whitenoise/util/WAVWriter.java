/*
 * Packs 16-bit mono samples into a little-endian PCM WAV header and a block of sample bytes, then
 * wraps both in an AudioDataSource. It returns null if writing fails.
 */
package ai.ors.whitenoise.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WAVWriter {

    public static AudioDataSource write(short [] s, int sampleRate) {
        try {
            /**
             * Header
             */
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The header declares this fixed data length whatever the sample count, and the
            // AudioDataSource repeats the samples instead of ending.
            int dataSize = 882000000;
            writeString(baos,"RIFF");
            writeNum(baos,dataSize+36,4);
            writeString(baos,"WAVE");
            writeString(baos,"fmt ");
            writeNum(baos,16,4);
            writeNum(baos,1,2);   // format integer PCM
            writeNum(baos,1,2);   // set Mono
            writeNum(baos,sampleRate,4);
            // The byte rate is the sample rate times 2 bytes per mono 16-bit sample, so 44100
            // gives 88200.
            writeNum(baos,sampleRate*2,4);

            writeNum(baos,2,2);   // block align = channels * bits/8
            writeNum(baos,16,2);  // bits size
            writeString(baos,"data");
            writeNum(baos,dataSize,4);
            baos.close();
            // The fields written add up to 44 bytes, which is the header length AudioDataSource
            // assumes.
            byte [] header = baos.toByteArray();

            /**
             * Samples
             */
            baos = new ByteArrayOutputStream();
            for( short b : s ) writeNum(baos,b,2);
            baos.close();
            return new AudioDataSource(header, baos.toByteArray());
        } catch( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Always writes four bytes, padding short strings with spaces and dropping any characters past
     * the fourth.
     */
    private static void writeString(OutputStream os, String s) throws IOException {
        for( int i=0; i<4; i++ ) {
            if( i < s.length() ) os.write(s.charAt(i));
            else os.write(' ');
        }
    }

    /**
     * Writes the lowest byte first, and the arithmetic shift keeps negative values right, so -2 in
     * two bytes becomes FE FF.
     */
    private static void writeNum(OutputStream os, int num, int bytes) throws IOException {
        for( int i=0; i<bytes; i++ ) {
            os.write(num & 0xFF);
            num >>= 8;
        }
    }

}
