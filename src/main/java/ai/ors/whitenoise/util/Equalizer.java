/*
 * Applies a ten-band gain to 16-bit samples. It passes 1024-sample chunks to FFT.transform, scales
 * each bin by its band's gain, then transforms back. It also builds band labels for display. The
 * static block turns the band widths into per-bin band indexes, which equalizeShortBuffer uses.
 */
package ai.ors.whitenoise.util;

public class Equalizer {
    public static final int EQ_BINS = 1024;

    public static final int EQUALIZE_LINEAR = 0;
    public static final int EQUALIZE_LOGARITHMIC = 1;

    /**
     * The widths in each map add up to EQ_BINS: 1+2+...+256+513 = 1024 and 6*102+4*103 = 1024, so
     * the static block fills every bin exactly.
     */
    public static int [] FILTER_MAP_LOG = {1,2,4,8,16,32,64,128,256,513};
    public static int [] FILTER_MAP_LINEAR = {102,102,102,102,102,102,103,103,103,103};

    static int [] binMapLog;
    static int [] binMapLin;

    /**
     * The bin width is rate/1024, and each label is the midpoint of its band, in whole kHz above
     * 1000 and in tens otherwise. For rate 44100 with the log map, the bin is 43 and band 0 spans
     * 0 to 43 with midpoint 21, giving "20". The last band runs from 43*511 = 21973 to the rate,
     * with midpoint 33036, giving "33k". Any other type leaves every label null.
     */
    public static String [] getBands(long rate, int type) {
        long bin = rate / EQ_BINS;
        String [] ret = new String[FILTER_MAP_LOG.length];
        long m;
        long sum = 0L;
        long h;
        if( type==EQUALIZE_LINEAR ) {
            for( int i=0; i<FILTER_MAP_LINEAR.length-1; i++ ) {
                m = sum + (bin * FILTER_MAP_LINEAR[i]);
                h = (sum + m)/2;
                if( h > 1000 )
                    ret[i] = (h/1000) + "k";
                else
                    ret[i] = (h/10) + "0";
                sum = m;
            }
            h = (sum + rate)/2;
            if( h > 1000 )
                ret[FILTER_MAP_LINEAR.length-1] = (h/1000) + "k";
            else
                ret[FILTER_MAP_LINEAR.length-1] = (h/10) + "0";
        } else if ( type==EQUALIZE_LOGARITHMIC)   {
            for( int i=0; i<FILTER_MAP_LOG.length-1; i++ ) {
                m = sum + (bin * FILTER_MAP_LOG[i]);
                h = (sum + m) / 2;
                if (h > 1000)
                    ret[i] = (h / 1000) + "k";
                else
                    ret[i] = (h / 10) + "0";
                sum = m;
            }
            h = (sum + rate)/2;
            if( h > 1000 )
                ret[FILTER_MAP_LOG.length-1] = (h/1000) + "k";
            else
                ret[FILTER_MAP_LOG.length-1] = (h/10) + "0";
        }
        return ret;
    }

    static {
        binMapLog = new int[EQ_BINS];
        binMapLin = new int[EQ_BINS];

        int pos=0;
        for( int i=0; i<FILTER_MAP_LOG.length; i++ ) {
            for( int j=0; j<FILTER_MAP_LOG[i]; j++ ) {
                binMapLog[pos++] = i;
            }
        }
        pos=0;
        for( int i=0; i<FILTER_MAP_LINEAR.length; i++ ) {
            for( int j=0; j<FILTER_MAP_LINEAR[i]; j++ ) {
                binMapLin[pos++] = i;
            }
        }
    }

    public static short[] equalizeShortBuffer(int type, int[] equalizationParams, short[] buffer) {
        for( int i=0; i<equalizationParams.length; i++)
            System.out.print( equalizationParams[i] + " ");
        System.out.println();

        double [] left = new double[EQ_BINS];
        double [] right = new double[EQ_BINS];
        int max = 0, min = 0;

        // Samples after the last whole chunk are dropped: 2500 samples give 2 chunks and a
        // 2048-sample result.
        int chunks = buffer.length / EQ_BINS;
        short ret[] = new short[chunks * EQ_BINS];
        for (int chunk=0; chunk<chunks; chunk++) {
            for (int i=0; i<left.length; i++) {
                left[i] = buffer[(chunk*EQ_BINS)+i];
                right[i] = 0;
            }
            FFT.transform(left, right, false);

            for (int i=0; i<left.length; i++) {
                if ( type==EQUALIZE_LINEAR )   {
                    // Gains are percentages taken from equalizationParams by band index, so 100
                    // leaves a bin unchanged and 50 halves it. The array needs at least ten
                    // entries, and any other type applies no gain.
                    left[i] = left[i] * (equalizationParams[binMapLin[i]]/100.0);
                    right[i] = right[i] * (equalizationParams[binMapLin[i]]/100.0);
                } else if ( type==EQUALIZE_LOGARITHMIC )   {
                    left[i] = left[i] * (equalizationParams[binMapLog[i]]/100.0);
                    right[i] = right[i] * (equalizationParams[binMapLog[i]]/100.0);
                }
            }

            FFT.transform(left, right, true);

            short newValue;
            for (int i=0; i<left.length; i++) {
                // Each output sample is the magnitude of the complex value, given the sign of its
                // real part. Because max and min start at 0, the range always includes zero.
                newValue = (short)(Math.sqrt( (left[i]*left[i]) + (right[i]*right[i])));
                if ( left[i]<0 ) newValue*=-1;
                if ( newValue>max )   max=newValue;
                if ( newValue<min )   min=newValue;
                ret[(chunk*EQ_BINS) + i] = newValue;
            }
        }
        // Normalize result: max=65536; a lopsided range overshoots one end, which is clamped
        double normalize = 65536.0/(max-min);
        for (int i=0; i<ret.length; i++) {
            ret[i] = (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, ret[i] * normalize));
        }
        return ret;
    }
}
