/*
 * Opens VideoActivity from the main screen's video and sound-and-video switches and checks that
 * taps on the on/off image start and stop a frame producer thread, that frames blend the slot's
 * grey with noise, that a producer waiting on a full frame buffer still stops, the up button, and
 * sound at full volume alongside the frames. Native graphics mode gives bitmaps real pixels, so
 * colours can be read and compared. Frames and sound come from other threads, so the tests wait
 * with AppHost.waitFor.
 */
package ai.ors.whitenoise;

import static ai.ors.whitenoise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoActivityTest {

    /**
     * A new AppHost for each test empties MainActivity's static settings and service.
     */
    final AppHost host = new AppHost();

    static Bitmap shown(ImageView view) {
        // Anything other than a BitmapDrawable gives null, so tests can wait for the first frame
        // by polling for non-null.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    static boolean green(ImageView onOff) {
        // The icon counts as on when its centre pixel has more green than red.
        Bitmap b = shown(onOff);
        int centre = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.green(centre) > Color.red(centre);
    }

    /** The thread of a frame producer, while one runs. */
    static Thread producer() {
        // The producer is found by scanning every thread's stack for a frame of a class named with
        // the suffix $ImageProducer; null means none runs.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().endsWith("$ImageProducer")) return thread.getKey();
            }
        }
        return null;
    }

    /** Launches the main screen over a slot of constant bytes and opens the video with the switch. */
    ActivityController<VideoActivity> openVideo(int volume, int switchId) throws Exception {
        // Slot 0 is filled with the byte 0x80, the grey the frames are blended with, at the given
        // volume.
        MainActivityTest.save("slot0", 0x80, volume);
        MainActivity main = host.launchMain();
        // The switch does not stay checked: the click opens the video, which launchStarted checks
        // was the activity started.
        main.findViewById(switchId).performClick();
        assertFalse(((SwitchMaterial) main.findViewById(switchId)).isChecked());
        return host.launchStarted(VideoActivity.class);
    }

    @Test
    public void tapsStartAndStopNoiseFramesBlendedWithTheSlot() throws Exception {
        // The video-only switch opens the activity with playAudio false.
        VideoActivity a = openVideo(50, R.id.enable_video).get();
        assertFalse(a.playAudio);
        ImageView frame = a.findViewById(R.id.fullscreen_content);
        ImageView onOff = a.findViewById(R.id.on_off);
        assertFalse(green(onOff));

        onOff.performClick();
        assertTrue(green(onOff));
        // The first frame arrives from the producer; the next wait needs a different bitmap
        // object, showing frames keep coming.
        waitFor(() -> shown(frame) != null);
        Bitmap first = shown(frame);
        waitFor(() -> shown(frame) != first);
        Bitmap second = shown(frame);
        // The shorter side of each frame is 100 pixels.
        assertEquals(100, Math.min(first.getWidth(), first.getHeight()));
        assertFalse(first.sameAs(second));
        // Half the grey 0x80 over noise: every channel stays between 0x40 and 0xBF.
        for (int x = 0; x < second.getWidth(); x++) {
            for (int y = 0; y < second.getHeight(); y++) {
                int c = second.getPixel(x, y);
                for (int channel : new int[]{Color.red(c), Color.green(c), Color.blue(c)}) {
                    // The bounds 0x3F and 0xC0 sit one step wider than 0x40 and 0xBF, allowing for
                    // rounding in the blend.
                    assertTrue(channel >= 0x3F && channel <= 0xC0);
                }
            }
        }

        onOff.performClick();
        assertFalse(green(onOff));
        // A second tap turns the icon red and clears threadStarted.
        waitFor(() -> !a.threadStarted);

        // With the frame buffer full the producer waits for room, and a stop still ends it.
        for (int n = 0; n < 60; n++) a.videoBuffer.add(first);
        onOff.performClick();
        waitFor(() -> producer().getState() == Thread.State.WAITING);
        onOff.performClick();
        // Both the flag and the thread must be gone, so the stop wakes the waiting producer
        // instead of leaving it blocked.
        waitFor(() -> !a.threadStarted && producer() == null);

        // Home is handled, returns true and starts MainActivity.
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = host.application.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void soundPlaysAtFullVolumeWhileTheFramesRun() throws Exception {
        // The sound-and-video switch binds the service, with the slot at volume 100.
        ActivityController<VideoActivity> controller = openVideo(100, R.id.enable_audio_video);
        VideoActivity a = controller.get();
        WhiteNoiseAudioService service = host.service;
        ImageView frame = a.findViewById(R.id.fullscreen_content);
        ImageView onOff = a.findViewById(R.id.on_off);
        assertTrue(a.serviceBound);

        onOff.performClick();
        waitFor(() -> service.isPlaying() && shown(frame) != null);
        assertEquals(100, service.getVolume());
        // The slot at volume 100 covers the noise with its grey.
        assertEquals(0xFF808080, shown(frame).getPixel(50, 50));

        onOff.performClick();
        waitFor(() -> !service.isPlaying());

        onOff.performClick();
        waitFor(service::isPlaying);
        // Pausing and stopping the activity ends both the sound and the producer.
        controller.pause().stop();
        waitFor(() -> !service.isPlaying() && !a.threadStarted);
    }

    @Test
    public void soundVideoSwitchBeforeTheServiceConnectsOpensTheVideo() throws Exception {
        MainActivityTest.save("slot0", 0x80, 100);
        // The activity is only created, not shown, so the looper never runs and the service
        // connection is not yet delivered; the switch still opens the video with playAudio true.
        MainActivity main = host.create(MainActivity.class, null).get();
        main.findViewById(R.id.enable_audio_video).performClick();
        assertTrue(host.launchStarted(VideoActivity.class).get().playAudio);
    }
}
