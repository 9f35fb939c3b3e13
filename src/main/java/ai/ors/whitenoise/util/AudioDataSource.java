/*
 * Serves a WAV stream to the Android media player from memory: reads below byte 44 return the
 * header, and every position past it wraps back into the sample bytes, so playback never runs out
 * of data.
 */
package ai.ors.whitenoise.util;

import android.media.MediaDataSource;

public class AudioDataSource extends MediaDataSource {

    byte [] header;
    byte [] samples;
    byte [] orig;

    public AudioDataSource(byte [] header, byte [] samples) {
        this.header = header;
        this.samples = samples;
        orig = new byte[samples.length];
        System.arraycopy(samples, 0, orig, 0, samples.length);
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        int toCopy;
        // A read before byte 44 returns the header from position, and stops at its end; the
        // header is 44 bytes long.
        if( position < 44 ) {
            toCopy = (int)Math.min(size, header.length-position);
            System.arraycopy(header,(int)position,buffer,offset,toCopy);
            return toCopy;
        } else {
            // Sample positions wrap: with 1000 sample bytes, position 1054 gives index 10. toCopy
            // stops at the array's end, so a read never spans the wrap, and the next call starts
            // again at index 0.
            long index = (position-44) % samples.length;
            toCopy = (int)Math.min(size, samples.length-index);
            synchronized (samples) {
                System.arraycopy(samples, (int)index, buffer,offset,toCopy);
            }
            return toCopy;
        }
    }

    @Override
    public long getSize() { return -1; }

    @Override
    public void close() {

    }

}
