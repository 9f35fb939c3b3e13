/*
 * Drives EqualizerActivity the way a user reaches it, through the main screen's equalizer section,
 * then checks the band labels in linear and logarithmic mode, that mode and band weights reach
 * default.properties, that the reset puts weights back to 100, and the AudioTrack's play, stop and
 * release. The AppHost must exist before anything launches, because its constructor empties
 * MainActivity's static settings and service.
 */
package ai.ors.whitenoise;

import static ai.ors.whitenoise.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.ors.whitenoise.util.Equalizer;

import android.media.AudioTrack;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh AppHost and with
     * it empty static settings.
     */
    final AppHost host = new AppHost();

    static String[] labels(EqualizerActivity a) {
        // The ten labels are looked up by resource name, freq0 to freq9, in band order, so the
        // array lines up index by index with what Equalizer.getBands returns.
        String[] shown = new String[10];
        for (int b = 0; b < 10; b++) {
            shown[b] = ((TextView) MainActivityTest.view(a, "freq" + b)).getText().toString();
        }
        return shown;
    }

    @Test
    public void bandsAreLabelledSavedResetAndPlayed() throws Exception {
        MainActivity main = host.launchMain();
        ((ViewGroup) main.findViewById(R.id.eq_section)).getChildAt(1).performClick();
        // The click above opens the equalizer, and launchStarted fails unless EqualizerActivity
        // was the activity started; it is then created with the intent MainActivity sent.
        ActivityController<EqualizerActivity> controller = host.launchStarted(EqualizerActivity.class);
        EqualizerActivity a = controller.get();

        // 22050 is half the default sampling of 44100, the frequency MainActivity hands the
        // equalizer (samplingRateIsSavedAndHalvedForTheEqualizer sees 9600 passed on as 4800).
        assertArrayEquals(Equalizer.getBands(22050, Equalizer.EQUALIZE_LINEAR), labels(a));
        a.findViewById(R.id.logaritmic).performClick();
        assertArrayEquals(Equalizer.getBands(22050, Equalizer.EQUALIZE_LOGARITHMIC), labels(a));
        assertEquals("true", MainActivityTest.saved().getProperty("equalization.logarithmic"));

        SeekBar bar3 = a.findViewById(R.id.bar3);
        bar3.setProgress(40);
        // setProgress does not end a drag, so the test calls the listener's stop-tracking callback
        // itself before reading the weight back from the file.
        shadowOf(bar3).getOnSeekBarChangeListener().onStopTrackingTouch(bar3);
        assertEquals("40", MainActivityTest.saved().getProperty("equalization.band3.weight"));
        ((ViewGroup) a.findViewById(R.id.playEq).getParent()).getChildAt(1).performClick();
        // The button beside playEq resets every band, so band 3 returns from 40 to 100 on the bar
        // and in MainActivity.props.
        assertEquals(100, bar3.getProgress());
        assertEquals("100", MainActivity.props.getProperty("equalization.band3.weight"));

        Button play = a.findViewById(R.id.playEq);
        // The track holds the chunk written before play and the one the first callback adds.
        assertTrue(a.audioTrack.getBufferSizeInFrames() >= 2 * a.bufferSize);
        // The button text changes at once, but the track reaches PLAYSTATE_PLAYING from another
        // thread, so waitFor polls for it.
        play.performClick();
        assertEquals(a.getString(R.string.equalizer_stop), play.getText().toString());
        waitFor(() -> a.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        play.performClick();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, a.audioTrack.getPlayState());
        assertEquals(a.getString(R.string.equalizer_play), play.getText().toString());

        play.performClick();
        waitFor(() -> a.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        // Pausing and stopping the activity stops the track; destroying it releases the track,
        // which leaves it STATE_UNINITIALIZED.
        controller.pause().stop();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, a.audioTrack.getPlayState());
        controller.destroy();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, a.audioTrack.getState());
    }
}
