/*
 * Plays looping white noise shaped by ten frequency-band weights, and keeps those weights and the
 * linear or logarithmic mode in the shared MainActivity.props, writing them to default.properties
 * after each slider or switch change. onCreate reads the band limit from the intent, restores the
 * sliders and switch from the properties, builds a mono 16-bit streaming AudioTrack at twice that
 * frequency and registers the callbacks that feed it. refreshEq regenerates a 100-chunk noise
 * array and passes it with the slider levels to Equalizer. onPlay runs refreshEq on a new thread,
 * queues the first chunk and starts playback. Position callbacks then write the following chunks
 * in a loop, locking the shared buffer so that refreshEq, which replaces the samples under the
 * same lock, never changes them mid-write.
 */
package ai.ors.whitenoise;

import ai.ors.whitenoise.util.CommonClass;
import ai.ors.whitenoise.util.Equalizer;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;

public class EqualizerActivity extends AppCompatActivity {

    /**
     * Created in onCreate, stopped in onStop and released in onDestroy. onPlay's worker thread
     * writes its first chunk, and the position callbacks write every chunk after that.
     */
    AudioTrack audioTrack;
    /**
     * Highest band frequency, read from the intent's "frequency" extra. The track samples at twice
     * this value, so 22050 gives 44100 Hz, and Equalizer.getBands labels the bands from it.
     */
    protected int freq = 0;
    /**
     * Chunk length in 16-bit samples for each write. The track's buffer holds two chunks, 8192
     * mono frames, so the chunk written before play fits, and so does each chunk that a callback
     * adds, as the callbacks keep the track at most two chunks ahead. In stream mode a write
     * waits until the data fits.
     */
    int bufferSize = 1024 * 4;
    /**
     * Holds 100 chunks, 409600 samples, of weighted noise that the callbacks play in a loop; at
     * 44100 Hz that is about 9.3 s before the sound repeats. The callbacks and refreshEq
     * synchronize on this array.
     */
    short[] buffer = new short[bufferSize * 100];
    /**
     * Sample offset of the chunk queued last. It is a multiple of bufferSize between 0 and 405504,
     * and it is reset to 0 when playback starts.
     */
    int lastStep = 0;

    /**
     * Reset all ten band weights of the equalizer to 100 and refresh the display results.
     *
     * @param view View that called this method
     */
    public void onReset(View view) {
        // Each bar's getProgress, not the literal 100, is stored, so a bar whose maximum is below
        // 100 records its clamped value. The properties change in memory only and reach
        // default.properties at the next saveProps call from a slider or the switch.
        SeekBar sb;
        sb = findViewById(R.id.bar0);
        sb.setProgress(100);
        MainActivity.props.setProperty("equalization.band0.weight", "" + sb.getProgress());

        sb = findViewById(R.id.bar1);
        sb.setProgress(100);
        MainActivity.props.setProperty("equalization.band1.weight", "" + sb.getProgress());

        sb = findViewById(R.id.bar2);
        sb.setProgress(100);
        MainActivity.props.setProperty("equalization.band2.weight", "" + sb.getProgress());

        sb = findViewById(R.id.bar3);
        sb.setProgress(100);
        MainActivity.props.setProperty("equalization.band3.weight", "" + sb.getProgress());

        sb = findViewById(R.id.bar4);
        sb.setProgress(100);
        MainActivity.props.setProperty("equalization.band4.weight", "" + sb.getProgress());

        sb = findViewById(R.id.bar5);
        sb.setProgress(100);
        MainActivity.props.setProperty("equalization.band5.weight", "" + sb.getProgress());

        sb = findViewById(R.id.bar6);
        sb.setProgress(100);
        MainActivity.props.setProperty("equalization.band6.weight", "" + sb.getProgress());

        sb = findViewById(R.id.bar7);
        sb.setProgress(100);
        MainActivity.props.setProperty("equalization.band7.weight", "" + sb.getProgress());

        sb = findViewById(R.id.bar8);
        sb.setProgress(100);
        MainActivity.props.setProperty("equalization.band8.weight", "" + sb.getProgress());

        sb = findViewById(R.id.bar9);
        sb.setProgress(100);
        MainActivity.props.setProperty("equalization.band9.weight", "" + sb.getProgress());

        // A playing track picks up the new weights from the next chunk a callback writes; chunks
        // already queued keep the old ones.
        refreshEq();
    }


    /**
     * Relabels the ten bands for the current frequency and mode. A missing
     * "equalization.logarithmic" property parses as false, which gives linear mode.
     */
    public void updateLabels() {
        int mode = Equalizer.EQUALIZE_LINEAR;
        if (Boolean.parseBoolean(MainActivity.props.getProperty("equalization.logarithmic"))) {
            mode = Equalizer.EQUALIZE_LOGARITHMIC;
        }

        // Indexes 0 to 9 are read, so the array must hold at least ten labels, which map in order
        // to the freq0 to freq9 views.
        String[] labels = Equalizer.getBands(freq, mode);

        TextView tw = findViewById(R.id.freq0);
        tw.setText(labels[0]);

        tw = findViewById(R.id.freq1);
        tw.setText(labels[1]);

        tw = findViewById(R.id.freq2);
        tw.setText(labels[2]);

        tw = findViewById(R.id.freq3);
        tw.setText(labels[3]);

        tw = findViewById(R.id.freq4);
        tw.setText(labels[4]);

        tw = findViewById(R.id.freq5);
        tw.setText(labels[5]);

        tw = findViewById(R.id.freq6);
        tw.setText(labels[6]);

        tw = findViewById(R.id.freq7);
        tw.setText(labels[7]);

        tw = findViewById(R.id.freq8);
        tw.setText(labels[8]);

        tw = findViewById(R.id.freq9);
        tw.setText(labels[9]);

    }


    /**
     * On activity's change, stop the equalized noise
     */
    @Override
    public void onStop() {
        super.onStop();
        Button b = findViewById(R.id.playEq);
        // Only a playing track is stopped, and the label goes back to play so the next tap
        // restarts playback. The track itself is kept for reuse until onDestroy.
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();
            b.setText(R.string.equalizer_play);
        }
    }


    /**
     * Leaving the screen for good releases the track.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        audioTrack.release();
    }


    /**
     * Toggles playback. The button label is switched at once on the UI thread, before any audio
     * work begins.
     */
    public void onPlay(View view) {
        Button b = findViewById(R.id.playEq);
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();
            b.setText(R.string.equalizer_play);
        } else {
            b.setText(R.string.equalizer_stop);
            // refreshEq rebuilds all 409600 samples and runs the equalizer, so this work runs off
            // the UI thread.
            Thread t = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            refreshEq();
                            // Queues chunk 0 before play so the track has data at once. The marker
                            // at 2048 frames then writes chunk 1, and each period writes the next
                            // one.
                            audioTrack.write(buffer, 0, bufferSize);
                            audioTrack.play();
                            // Restarts the chunk cycle, so the first callback, which adds
                            // bufferSize before writing, queues offset 4096 rather than continuing
                            // from where the previous session stopped.
                            lastStep = 0;
                        }
                    }
            );
            t.start();
        }
    }


    /**
     * Save the current properties in the defaults file
     */
    public void saveProps() {
        //save the current properties in the defaults file
        try {
            // Overwrites the file with every entry in MainActivity.props. The null comments
            // argument means only the timestamp line that Properties.store writes precedes the
            // entries. Any failure is printed and not passed on, so callers go on with the
            // in-memory values.
            File file = new File(this.getApplicationContext().getFilesDir(), "default.properties");
            FileOutputStream fos = new FileOutputStream(file);
            MainActivity.props.store(fos, null);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets up the screen from the stored properties and builds the track; playback does not start
     * until onPlay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonClass.customizeStatusBar(this, getWindow(), getSupportActionBar());

        setContentView(R.layout.activity_equalizer);

        // getInt returns 0 when the extra is absent, but getExtras must be non-null, so the
        // launching intent needs extras.
        freq = getIntent().getExtras().getInt("frequency");

        final Switch logMode = findViewById(R.id.logaritmic);

        //initialize the equalization mode switch
        logMode.setChecked(Boolean.parseBoolean(MainActivity.props.getProperty("equalization.logarithmic")));
        // The property is written first because updateLabels reads it, while refreshEq reads the
        // switch itself, so both see the new mode.
        logMode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.props.setProperty("equalization.logarithmic", "" + logMode.isChecked());
                        updateLabels();
                        saveProps();
                        refreshEq();
                    }
                }
        );

        final SeekBar band0 = findViewById(R.id.bar0);
        final SeekBar band1 = findViewById(R.id.bar1);
        final SeekBar band2 = findViewById(R.id.bar2);
        final SeekBar band3 = findViewById(R.id.bar3);
        final SeekBar band4 = findViewById(R.id.bar4);
        final SeekBar band5 = findViewById(R.id.bar5);
        final SeekBar band6 = findViewById(R.id.bar6);
        final SeekBar band7 = findViewById(R.id.bar7);
        final SeekBar band8 = findViewById(R.id.bar8);
        final SeekBar band9 = findViewById(R.id.bar9);

        //initialize the band filters
        band0.setProgress(Integer.parseInt(MainActivity.props.getProperty("equalization.band0.weight", "100")));
        // The stored weight read just above defaults to 100, and a value that is not an integer
        // makes Integer.parseInt throw. The listener ignores onProgressChanged, so only releasing
        // the thumb stores, saves and rebuilds the noise: one rebuild per drag instead of one per
        // step.
        band0.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The progress is stored as a decimal string, so 75 becomes "75", which
                        // parseInt reads back on the next launch.
                        MainActivity.props.setProperty("equalization.band0.weight", "" + band0.getProgress());
                        saveProps();
                        refreshEq();
                    }
                }
        );

        // Bands 1 to 9 repeat band0's pattern, each with its own property key and bar.
        band1.setProgress(Integer.parseInt(MainActivity.props.getProperty("equalization.band1.weight", "100")));
        band1.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        MainActivity.props.setProperty("equalization.band1.weight", "" + band1.getProgress());
                        saveProps();
                        refreshEq();
                    }
                }
        );

        band2.setProgress(Integer.parseInt(MainActivity.props.getProperty("equalization.band2.weight", "100")));
        band2.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        MainActivity.props.setProperty("equalization.band2.weight", "" + band2.getProgress());
                        saveProps();
                        refreshEq();
                    }
                }
        );

        band3.setProgress(Integer.parseInt(MainActivity.props.getProperty("equalization.band3.weight", "100")));
        band3.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        MainActivity.props.setProperty("equalization.band3.weight", "" + band3.getProgress());
                        saveProps();
                        refreshEq();
                    }
                }
        );

        band4.setProgress(Integer.parseInt(MainActivity.props.getProperty("equalization.band4.weight", "100")));
        band4.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        MainActivity.props.setProperty("equalization.band4.weight", "" + band4.getProgress());
                        saveProps();
                        refreshEq();
                    }
                }
        );

        band5.setProgress(Integer.parseInt(MainActivity.props.getProperty("equalization.band5.weight", "100")));
        band5.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        MainActivity.props.setProperty("equalization.band5.weight", "" + band5.getProgress());
                        saveProps();
                        refreshEq();
                    }
                }
        );

        band6.setProgress(Integer.parseInt(MainActivity.props.getProperty("equalization.band6.weight", "100")));
        band6.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        MainActivity.props.setProperty("equalization.band6.weight", "" + band6.getProgress());
                        saveProps();
                        refreshEq();
                    }
                }
        );

        band7.setProgress(Integer.parseInt(MainActivity.props.getProperty("equalization.band7.weight", "100")));
        band7.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        MainActivity.props.setProperty("equalization.band7.weight", "" + band7.getProgress());
                        saveProps();
                        refreshEq();
                    }
                }
        );

        band8.setProgress(Integer.parseInt(MainActivity.props.getProperty("equalization.band8.weight", "100")));
        band8.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        MainActivity.props.setProperty("equalization.band8.weight", "" + band8.getProgress());
                        saveProps();
                        refreshEq();
                    }
                }
        );

        band9.setProgress(Integer.parseInt(MainActivity.props.getProperty("equalization.band9.weight", "100")));
        band9.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        MainActivity.props.setProperty("equalization.band9.weight", "" + band9.getProgress());
                        saveProps();
                        refreshEq();
                    }
                }
        );

        // Runs after the switch is set, so the labels match the stored mode.
        updateLabels();

        // The sample rate is twice freq, so freq is the highest frequency the track can reproduce;
        // 8000 gives 16000 Hz.
        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build()
                )
                .setAudioFormat(
                        new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(freq * 2)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build()
                )
                .setBufferSizeInBytes(bufferSize * 4)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();

        // Math.random() * 65536 - 32768 spans [-32768, 32768), so 0.75 gives 16384 and the cast
        // keeps every value in short range. onPlay's refreshEq replaces these samples with
        // weighted ones before anything plays.
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (short) (Math.random() * Math.pow(2, 16) - Math.pow(2, 15));
        }
        // The one-shot marker at 2048 frames, half the first chunk, queues chunk 1 while chunk 0
        // plays. From then on each 4096-frame period queues one more chunk, writing at offsets
        // 8192, 12288 and so on.
        audioTrack.setNotificationMarkerPosition(bufferSize / 2);
        audioTrack.setPositionNotificationPeriod(bufferSize);
        audioTrack.setPlaybackPositionUpdateListener(
                new AudioTrack.OnPlaybackPositionUpdateListener() {
                    @Override
                    public void onMarkerReached(AudioTrack audioTrack) {
                        // Advances to the next chunk. After offset 405504 the sum reaches 409600,
                        // equal to buffer.length, so it wraps to chunk 0 and the noise loops every
                        // 100 chunks.
                        lastStep += bufferSize;
                        if (lastStep >= buffer.length) {
                            lastStep = 0;
                        }
                        // The lock is held across the write, so refreshEq cannot overwrite samples
                        // while they are being copied into the track.
                        synchronized (buffer) {
                            audioTrack.write(buffer, lastStep, bufferSize);
                        }
                    }

                    @Override
                    public void onPeriodicNotification(AudioTrack audioTrack) {
                        // Uses the same step and wrap as onMarkerReached. Both share lastStep, so
                        // the marker's write and the periodic writes form one sequence of chunks.
                        lastStep += bufferSize;
                        if (lastStep >= buffer.length) {
                            lastStep = 0;
                        }
                        synchronized (buffer) {
                            audioTrack.write(buffer, lastStep, bufferSize);
                        }
                    }
                }
        );

    }


    /**
     * Rebuilds the whole buffer from fresh random samples weighted by the current slider levels
     * and mode. It starts from new noise on every call, so weights never compound across calls.
     */
    public void refreshEq() {
        SeekBar s0 = findViewById(R.id.bar0);
        SeekBar s1 = findViewById(R.id.bar1);
        SeekBar s2 = findViewById(R.id.bar2);
        SeekBar s3 = findViewById(R.id.bar3);
        SeekBar s4 = findViewById(R.id.bar4);
        SeekBar s5 = findViewById(R.id.bar5);
        SeekBar s6 = findViewById(R.id.bar6);
        SeekBar s7 = findViewById(R.id.bar7);
        SeekBar s8 = findViewById(R.id.bar8);
        SeekBar s9 = findViewById(R.id.bar9);

        int mode;
        // Levels come straight from the bars in band order 0 to 9, for example 100 for an
        // untouched bar, and Equalizer receives them unscaled.
        int[] level = new int[]{
                s0.getProgress(),
                s1.getProgress(),
                s2.getProgress(),
                s3.getProgress(),
                s4.getProgress(),
                s5.getProgress(),
                s6.getProgress(),
                s7.getProgress(),
                s8.getProgress(),
                s9.getProgress()
        };

        Switch logMode = findViewById(R.id.logaritmic);
        if (logMode.isChecked()) {
            mode = Equalizer.EQUALIZE_LOGARITHMIC;
        } else {
            mode = Equalizer.EQUALIZE_LINEAR;
        }

        //regenerate the white noise and apply the band weights
        synchronized (buffer) {
            // The same noise formula as in onCreate, regenerated inside the lock so a callback
            // never sees a half-updated array.
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = (short) (Math.random() * Math.pow(2, 16) - Math.pow(2, 15));
            }
            // The result, of the same length, is copied back into the same array, so the callbacks
            // keep locking the one object.
            System.arraycopy(Equalizer.equalizeShortBuffer(mode, level, buffer), 0, buffer, 0, buffer.length);
        }
    }

}
