package ai.ors.whitenoise;

import ai.ors.whitenoise.util.BuffersBundle;
import ai.ors.whitenoise.util.Equalizer;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

/**
 * Plays a looping mono 16-bit noise buffer built in advance, mixed with up to three file layers
 * and optionally equalized.
 */
public class WhiteNoiseAudioService extends Service {

    public final static int BUFFER_LENGTH = 4096;
    /**
     * The loop is 50 chunks of 4096 samples, 204800 samples in all.
     */
    public final static int DATA_LENGTH = BUFFER_LENGTH * 50;

    short[] dataBuffer = new short[DATA_LENGTH];

    private String configurationFileName;

    private int samplingRate;
    int lastStep = 0;
    private float gain = 0.0f;
    private final IBinder binder = new LocalBinder();
    private boolean equalize = false;
    private int equalizationType = -1;
    private int[] equalizationBands = {};

    /**
     * Binder handed to activities that bind the service
     */
    public class LocalBinder extends Binder {
        public WhiteNoiseAudioService getService() {
            return WhiteNoiseAudioService.this;
        }
    }

    private AudioThread runningThread = null;

    /**
     * v is a percentage: 100 gives full volume and 0 gives silence.
     */
    public void setVolume(int v) {
        gain = (float) (v / 100.0);
        // A thread that has not made its track yet applies the gain once it has.
        if (runningThread != null && runningThread.audioTrack != null) {
            runningThread.audioTrack.setVolume(gain * AudioTrack.getMaxVolume());
        }
    }

    public int getVolume() {
        return (int) (gain * 100);
    }

    public boolean isPlaying() {
        if (runningThread != null && runningThread.audioTrack != null) {
            return runningThread.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        } else {
            return false;
        }
    }

    class AudioThread extends Thread {

        volatile AudioTrack audioTrack;
        volatile boolean stop = false;

        private AudioTrack createTrack() {
            AudioTrack at = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(samplingRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(BUFFER_LENGTH * 4)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();

            // The first write queues one chunk. The marker at half a chunk and then a notification
            // every chunk each add the next chunk, so the stream is fed in step with playback and
            // stays at most two chunks ahead, which the track's buffer holds. A stopped thread's
            // track adds nothing, so it does not move lastStep under its replacement.
            at.setNotificationMarkerPosition(BUFFER_LENGTH / 2);
            at.setPositionNotificationPeriod(BUFFER_LENGTH);
            at.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack audioTrack) {
                    if (stop) return;
                    lastStep += BUFFER_LENGTH;
                    // Wraps to the start so the buffer plays as a loop. DATA_LENGTH is a whole
                    // number of chunks, so a write never runs past the end.
                    if (lastStep >= DATA_LENGTH) {
                        lastStep = 0;
                    }
                    // Locks the array while reading from it. setup may replace dataBuffer with a
                    // new array, and the lock is taken on whichever array the field holds at that
                    // moment.
                    synchronized (dataBuffer) {
                        audioTrack.write(dataBuffer, lastStep, BUFFER_LENGTH);
                    }
                }

                @Override
                public void onPeriodicNotification(AudioTrack audioTrack) {
                    if (stop) return;
                    lastStep += BUFFER_LENGTH;
                    if (lastStep >= DATA_LENGTH) {
                        lastStep = 0;
                    }
                    synchronized (dataBuffer) {
                        try {
                            audioTrack.write(dataBuffer, lastStep, BUFFER_LENGTH);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            return at;
        }

        @Override
        public void run() {
            audioTrack = createTrack();
            // Applies the current gain to the newly created track.
            setVolume((int) (gain * 100));
            audioTrack.write(dataBuffer, 0, BUFFER_LENGTH);
            audioTrack.play();
            audioTrack.pause();
            audioTrack.play();
            // Makes sure the first listener callback writes the second chunk.
            lastStep = 0;
            // The thread only keeps the track alive; the callbacks do the feeding. Setting stop
            // releases the track within about 100 ms.
            while (!stop) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            audioTrack.stop();
            audioTrack.release();
        }
    }

    /**
     * Any running thread is told to stop before its replacement starts, so at most one keeps
     * playing.
     */
    public void play() {
        if (runningThread != null) {
            runningThread.stop = true;
        }
        runningThread = new AudioThread();
        runningThread.start();
    }

    public void stop() {
        // Silences the track at once rather than waiting for the thread to notice stop. The gain
        // is kept, so the next play starts at the same volume.
        if (runningThread != null) {
            if (runningThread.audioTrack != null) {
                runningThread.audioTrack.setVolume(0);
            }
            runningThread.stop = true;
        }
    }

    @Override
    public void onCreate() {
    }

    /**
     * Service initialization. Reads the configuration file name and the sampling
     * rate from the intent and, when a file name is given, loads from the
     * configuration file the sampling rate, the weights for the WAV files and the
     * equalization configuration and pre-computes the noise buffer.
     *
     * @param intent  the intent
     * @param flags   a flag
     * @param startId a start id
     * @return the constant {@code START_REDELIVER_INTENT}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Throws if the intent has no extras; the sample rate defaults to 44100 Hz until setup
        // reads the saved one.
        configurationFileName = Objects.requireNonNull(intent.getExtras()).getString("configFile");
        samplingRate = intent.getIntExtra("samplingRate", 44100);
        System.out.println("configurationFileName: " + configurationFileName);
        // An empty file name skips setup, and the buffer stays silent (all zeros).
        if (configurationFileName.length() > 0) setup();

        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setup() {
        try {
            File configurationFile = new File(getApplicationContext().getFilesDir(), configurationFileName);
            if (configurationFile.exists()) {
                InputStream is = new FileInputStream(configurationFile);
                Properties props = new Properties();
                props.load(is);
                is.close();
                // Every band weight must be present and numeric, or parseInt throws, the exception
                // is caught below and the buffer is left unfilled.
                if (!props.isEmpty()) {
                    // The rate chosen on the main screen, which the next play uses.
                    samplingRate = Integer.parseInt(props.getProperty("sampling"));
                    equalize = Boolean.parseBoolean(props.getProperty("equalization.enabled"));
                    equalizationType = Boolean.parseBoolean(props.getProperty("equalization.logarithmic")) ? Equalizer.EQUALIZE_LOGARITHMIC : Equalizer.EQUALIZE_LINEAR;
                    equalizationBands = new int[]{
                            Integer.parseInt(props.getProperty("equalization.band0.weight")),
                            Integer.parseInt(props.getProperty("equalization.band1.weight")),
                            Integer.parseInt(props.getProperty("equalization.band2.weight")),
                            Integer.parseInt(props.getProperty("equalization.band3.weight")),
                            Integer.parseInt(props.getProperty("equalization.band4.weight")),
                            Integer.parseInt(props.getProperty("equalization.band5.weight")),
                            Integer.parseInt(props.getProperty("equalization.band6.weight")),
                            Integer.parseInt(props.getProperty("equalization.band7.weight")),
                            Integer.parseInt(props.getProperty("equalization.band8.weight")),
                            Integer.parseInt(props.getProperty("equalization.band9.weight")),
                    };
                    BuffersBundle bb = BuffersBundle.build(props);
                    for (int a = 0; a < DATA_LENGTH; a++) {
                        // Uniform noise across the full 16-bit range, from -32768 to 32767.
                        // Summed in an int, so the layers added below cannot wrap round.
                        int o = (short) (Math.random() * Math.pow(2, 16) - Math.pow(2, 15));
                        if (bb.weight0 > 0) {
                            // Masking with 0x7F keeps each layer sample between 0 and 127.
                            // Example: weight 255 with x 100 adds 100 to the sample.
                            int x = bb.fileBuffer0[a % bb.fileBuffer0.length] & 0x7F;
                            o += (short) (bb.weight0 * x / 255);
                        }
                        if (bb.weight1 > 0) {
                            int x = bb.fileBuffer1[a % bb.fileBuffer1.length] & 0x7F;
                            o += (short) (bb.weight1 * x / 255);
                        }
                        if (bb.weight2 > 0) {
                            int x = bb.fileBuffer2[a % bb.fileBuffer2.length] & 0x7F;
                            o += (short) (bb.weight2 * x / 255);
                        }
                        // A sum past the short range is clamped to its limits.
                        if (o > Short.MAX_VALUE) {
                            o = Short.MAX_VALUE;
                        } else if (o < Short.MIN_VALUE) {
                            o = Short.MIN_VALUE;
                        }
                        dataBuffer[a] = (short) o;
                    }
                    if (equalize) {
                        dataBuffer = Equalizer.equalizeShortBuffer(equalizationType, equalizationBands, dataBuffer);
                    }

                    System.out.println("service ready");
                }
            }
        } catch (Exception e) {
            System.err.println("139 Error: " + e);
            e.printStackTrace();
        }
    }

}
