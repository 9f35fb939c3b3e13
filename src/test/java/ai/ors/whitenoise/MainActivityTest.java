/*
 * Exercises MainActivity with WhiteNoiseAudioService bound through AppHost: default settings on
 * first start, saved settings filling the screen, downloads over a local HTTPS server, deleting
 * and moving slots, the mix level, the sampling rate, play and stop, and the equalizer switch.
 * save() writes default.properties before a launch so the activity starts from known settings, and
 * saved() reads the file back so assertions see what the app stored on disk rather than only
 * MainActivity.props. Work that runs on other threads is awaited with AppHost.waitFor, which also
 * runs the main looper.
 */
package ai.ors.whitenoise;

import static ai.ors.whitenoise.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new instance for each test, so every test starts from empty static settings
     * and no service.
     */
    final AppHost host = new AppHost();

    static File filesDir() {
        // default.properties, the slot files that save() writes, the downloads and the test
        // keystore all sit in this directory.
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    static Properties saved() throws IOException {
        // Each call reloads the file, so a missing default.properties throws and a value only set
        // in memory is not seen.
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(filesDir(), "default.properties"))) {
            p.load(in);
        }
        return p;
    }

    /**
     * Writes default.properties with the defaults, then the given key/value pairs over them;
     * "slotN" followed by a byte and a volume fills slot N with a file of 4096 such bytes.
     */
    static void save(Object... pairs) throws IOException {
        // The defaults match what firstStartWritesDefaultsAndBindsTheService expects: three empty
        // slots at volume 0, sampling 44100, equalization off and linear, every band at 100.
        Properties p = new Properties();
        for (int n = 0; n < 3; n++) {
            p.setProperty("file." + n + ".url", "");
            p.setProperty("file." + n + ".name", "");
            p.setProperty("file." + n + ".volume", "0");
        }
        p.setProperty("sampling", "44100");
        p.setProperty("equalization.enabled", "false");
        p.setProperty("equalization.logarithmic", "false");
        for (int b = 0; b < 10; b++) {
            p.setProperty("equalization.band" + b + ".weight", "100");
        }
        // Pairs are read two at a time, but a slot entry takes three values, so the extra i++
        // skips its volume; save("sampling", 9600, "slot1", 7, 40) sets sampling at i=0, fills
        // slot 1 at i=2, then i becomes 3 and the loop step reaches 5 and ends.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i].toString().startsWith("slot")) {
                // Everything after "slot" is the slot number, so "slot1" gives "1".
                String n = pairs[i].toString().substring(4);
                File f = new File(filesDir(), "slot" + n + ".dat");
                byte[] content = new byte[4096];
                // byteValue keeps the low 8 bits, so 0xFF fills the file with -1 and 0x80 with
                // -128.
                Arrays.fill(content, ((Number) pairs[i + 1]).byteValue());
                Files.write(f.toPath(), content);
                // The url is only stored and shown; no request is made for it, as the file it
                // names is already written.
                p.setProperty("file." + n + ".url", "https://localhost/sound" + n);
                p.setProperty("file." + n + ".name", f.getPath());
                p.setProperty("file." + n + ".volume", pairs[i + 2].toString());
                i++;
            } else {
                p.setProperty(pairs[i].toString(), pairs[i + 1].toString());
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(filesDir(), "default.properties"))) {
            p.store(out, null);
        }
    }

    static View view(Activity a, String name) {
        // Resolving the id from its name lets tests loop over numbered views such as
        // download_button_0 to download_button_2.
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    static short min(short[] samples) {
        // An empty array returns Short.MAX_VALUE here and Short.MIN_VALUE from max; the cast back
        // to short cannot change a value taken from two shorts.
        short m = Short.MAX_VALUE;
        for (short s : samples) m = (short) Math.min(m, s);
        return m;
    }

    static short max(short[] samples) {
        short m = Short.MIN_VALUE;
        for (short s : samples) m = (short) Math.max(m, s);
        return m;
    }

    @Test
    public void firstStartWritesDefaultsAndBindsTheService() throws IOException {
        MainActivity a = host.launchMain();

        Properties p = saved();
        for (int n = 0; n < 3; n++) {
            assertEquals("", p.getProperty("file." + n + ".url"));
            assertEquals("0", p.getProperty("file." + n + ".volume"));
            assertTrue(shown(view(a, "download_button_" + n)));
            assertFalse(shown(view(a, "fileLayout_" + n)));
        }
        assertEquals("44100", p.getProperty("sampling"));
        assertEquals("false", p.getProperty("equalization.enabled"));
        for (int b = 0; b < 10; b++) {
            assertEquals("100", p.getProperty("equalization.band" + b + ".weight"));
        }
        // With no slot filled, all three switches are disabled; savedSettingsFillTheScreen, with
        // slot 1 filled, finds them enabled.
        assertFalse(a.findViewById(R.id.enable_audio).isEnabled());
        assertFalse(a.findViewById(R.id.enable_video).isEnabled());
        assertFalse(a.findViewById(R.id.enable_audio_video).isEnabled());
        assertTrue(a.serviceBound);
    }

    @Test
    public void savedSettingsFillTheScreen() throws IOException {
        save("sampling", 9600, "slot1", 7, 40);
        ActivityController<MainActivity> c = host.create(MainActivity.class, null);
        // The volume is set on the service after the activity's create but before it is shown, so
        // a bar reading 35 means the screen takes the volume from the service during start, resume
        // or binding.
        host.service.setVolume(35);
        MainActivity a = AppHost.show(c);

        assertTrue(shown(a.findViewById(R.id.fileLayout_1)));
        assertFalse(shown(a.findViewById(R.id.download_button_1)));
        assertEquals("https://localhost/sound1", ((TextView) a.findViewById(R.id.file_name_1)).getText().toString());
        assertEquals(40, ((SeekBar) a.findViewById(R.id.transparency_1)).getProgress());
        assertEquals("9600", ((Spinner) a.findViewById(R.id.audio_sampling_rate)).getSelectedItem());
        assertTrue(a.findViewById(R.id.enable_audio).isEnabled());
        assertTrue(a.findViewById(R.id.enable_video).isEnabled());
        assertTrue(a.findViewById(R.id.enable_audio_video).isEnabled());
        assertEquals(35, ((SeekBar) a.findViewById(R.id.volume)).getProgress());
    }

    /**
     * An HTTPS server on localhost with a certificate made now, which the client trusts. It serves
     * body N at /soundN.raw, sending the second half of each only once all the given downloads
     * (each asks twice) have had their first half, so that they overlap.
     */
    static HttpsServer httpsServer(int downloads, byte[]... bodies) throws Exception {
        // keytool from the running JDK makes a new RSA key pair with a self-signed certificate for
        // localhost, in both CN and SAN, valid one day; a nonzero exit fails the test.
        File keys = new File(filesDir(), "test.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "localhost",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "1")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        // The same store serves as trust store, so the client accepts the self-signed certificate;
        // setting the default socket factory applies it to every later HttpsURLConnection in this
        // JVM.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        // Port 0 asks the system for a free port, which the tests read back from getAddress().
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // Each handler blocks on the latch, so requests need their own threads; a single thread
        // would hold the others until the wait timed out.
        server.setExecutor(Executors.newCachedThreadPool());
        // Each download makes two requests, so two downloads give a count of 4; a request that
        // waits 10 seconds without all halves sent carries on and sends the rest anyway.
        CountDownLatch halves = new CountDownLatch(2 * downloads);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The digit after "/sound" picks the body, as in /sound1.raw giving bodies[1]; any
            // other path gets 404 with a length of -1, meaning no body.
            byte[] body = path.matches("/sound\\d\\.raw") ? bodies[path.charAt(6) - '0'] : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    halves.countDown();
                    halves.await(10, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                }
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        return server;
    }

    static File[] downloads() {
        // Downloads are named digits, underscore, digit and .dat, which keeps out the slotN.dat
        // files that save() writes.
        return filesDir().listFiles((dir, name) -> name.matches("\\d+_\\d\\.dat"));
    }

    @Test
    public void downloadStoresTheFileInTheSlot() throws Exception {
        byte[] body = new byte[5000];
        // A fixed seed makes the body the same on every run.
        new Random(1).nextBytes(body);
        HttpsServer server = httpsServer(1, body);
        String base = "https://localhost:" + server.getAddress().getPort();
        try {
            MainActivity a = host.launchMain();
            TextView url = a.findViewById(R.id.file_name_1);
            View download = a.findViewById(R.id.download_button_1);
            String invalid = a.getString(R.string.invalid_url);
            // Both the empty string and a plain http URL are refused with the invalid_url toast;
            // resetting first makes the latest toast belong to this click.
            for (String refused : new String[]{"", "http://localhost/sound.raw"}) {
                ShadowToast.reset();
                url.setText(refused);
                download.performClick();
                AppHost.idle();
                assertEquals(invalid, ShadowToast.getTextOfLatestToast());
            }

            // The server answers 404 here, so the error toast appears, the slot stays empty and no
            // file is left behind.
            url.setText(base + "/missing.raw");
            download.performClick();
            waitFor(() -> a.getString(R.string.error_in_file_downloading).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("", saved().getProperty("file.1.url"));
            assertEquals(0, downloads().length);

            url.setText(base + "/sound0.raw");
            download.performClick();
            // MainActivity.props changes on the main thread, which waitFor's idle lets run; the
            // file is then checked, with a new download starting at volume 0.
            waitFor(() -> !MainActivity.props.getProperty("file.1.url").isEmpty());
            Properties p = saved();
            assertEquals(base + "/sound0.raw", p.getProperty("file.1.url"));
            assertEquals("0", p.getProperty("file.1.volume"));
            assertEquals(1, downloads().length);
            assertEquals(downloads()[0].getPath(), p.getProperty("file.1.name"));
            assertArrayEquals(body, Files.readAllBytes(downloads()[0].toPath()));
            assertTrue(shown(a.findViewById(R.id.fileLayout_1)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadsIntoTwoSlotsAtOnceKeepTheirOwnBytes() throws Exception {
        byte[][] bodies = {new byte[6000], new byte[7000]};
        new Random(2).nextBytes(bodies[0]);
        new Random(3).nextBytes(bodies[1]);
        HttpsServer server = httpsServer(2, bodies);
        try {
            MainActivity a = host.launchMain();
            // Slots 0 and 2 download at once; the server latch holds each second half until both
            // first halves are sent, so the downloads overlap and each file must still get its own
            // bytes.
            for (int n = 0; n < 2; n++) {
                ((TextView) view(a, "file_name_" + 2 * n)).setText("https://localhost:" + server.getAddress().getPort() + "/sound" + n + ".raw");
                view(a, "download_button_" + 2 * n).performClick();
            }
            waitFor(() -> !MainActivity.props.getProperty("file.0.url").isEmpty() && !MainActivity.props.getProperty("file.2.url").isEmpty());
            assertArrayEquals(bodies[0], Files.readAllBytes(new File(saved().getProperty("file.0.name")).toPath()));
            assertArrayEquals(bodies[1], Files.readAllBytes(new File(saved().getProperty("file.2.name")).toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deleteAsksThenClearsTheSlotAndItsFile() throws IOException {
        save("slot0", 9, 50);
        MainActivity a = host.launchMain();
        File file = new File(MainActivity.props.getProperty("file.0.name"));

        // Cancel comes first: the next pass's asserts, run before its click, show the file and
        // setting survived it; the positive button then deletes both.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertTrue(file.exists());
            assertEquals(file.getPath(), saved().getProperty("file.0.name"));
            a.findViewById(R.id.delete_file_0).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            AppHost.idle();
        }
        assertFalse(file.exists());
        Properties p = saved();
        assertEquals("", p.getProperty("file.0.url"));
        assertEquals("", p.getProperty("file.0.name"));
        assertFalse(shown(a.findViewById(R.id.fileLayout_0)));
    }

    @Test
    public void moveSwapsWholeSlots() throws IOException {
        save("slot0", 1, 10, "slot1", 2, 20);
        MainActivity a = host.launchMain();
        Properties before = saved();

        // Moving slot 0 down swaps every key of slots 0 and 1.
        a.findViewById(R.id.move_down_0).performClick();
        Properties p = saved();
        for (String key : new String[]{"url", "name", "volume"}) {
            assertEquals(before.getProperty("file.1." + key), p.getProperty("file.0." + key));
            assertEquals(before.getProperty("file.0." + key), p.getProperty("file.1." + key));
        }

        // Moving slot 2 up swaps slots 2 and 1, so slot 2 now holds the original slot 0 and slot 1
        // the original empty slot 2, which hides fileLayout_1.
        a.findViewById(R.id.move_up_2).performClick();
        p = saved();
        for (String key : new String[]{"url", "name", "volume"}) {
            assertEquals(before.getProperty("file.0." + key), p.getProperty("file.2." + key));
            assertEquals(before.getProperty("file.2." + key), p.getProperty("file.1." + key));
        }
        assertFalse(shown(a.findViewById(R.id.fileLayout_1)));
        assertTrue(shown(a.findViewById(R.id.fileLayout_2)));
    }

    @Test
    public void mixLevelIsSavedAndMixedIntoTheNoiseWithoutWrapping() throws IOException {
        save("slot0", 0xFF, 0);
        MainActivity a = host.launchMain();
        // At volume 0 the slot adds nothing: the noise reaches the bottom of the range.
        assertTrue(min(host.service.dataBuffer) < Short.MIN_VALUE + 127);

        ((SeekBar) a.findViewById(R.id.transparency_0)).setProgress(100);

        // The file is written as the bar moves, with no stop-tracking callback called here.
        assertEquals("100", saved().getProperty("file.0.volume"));
        // 0xFF keeps 127 in its low 7 bits, which volume 100 adds to every sample.
        assertTrue(min(host.service.dataBuffer) >= Short.MIN_VALUE + 127);
        // The top still equals Short.MAX_VALUE while the bottom rose, so sums past the top are
        // held there rather than wrapping to negative values.
        assertEquals(Short.MAX_VALUE, max(host.service.dataBuffer));
    }

    @Test
    public void samplingRateIsSavedAndHalvedForTheEqualizer() throws Exception {
        MainActivity a = host.launchMain();

        ((Spinner) a.findViewById(R.id.audio_sampling_rate)).setSelection(1);
        // Index 1 of the spinner is 9600, as the saved value shows; idle runs the selection
        // listener, which the spinner posts to the main looper.
        AppHost.idle();
        assertEquals("9600", saved().getProperty("sampling"));
        // The service takes the new rate for its next play.
        Field rate = WhiteNoiseAudioService.class.getDeclaredField("samplingRate");
        rate.setAccessible(true);
        assertEquals(9600, rate.getInt(host.service));

        ((ViewGroup) a.findViewById(R.id.eq_section)).getChildAt(1).performClick();
        // The equalizer receives half the sampling rate as its frequency extra: 9600 gives 4800.
        Intent started = host.application.getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(4800, started.getIntExtra("frequency", 0));
    }

    @Test
    public void playSetsVolumeAndStopsBySwitchOrBack() throws Exception {
        // Slot 2 is filled so the play switch is enabled.
        save("slot2", 3, 60);
        MainActivity a = host.launchMain();
        WhiteNoiseAudioService service = host.service;
        SeekBar volume = a.findViewById(R.id.volume);
        View enableAudio = a.findViewById(R.id.enable_audio);
        // The bar is set before play, and the service picks up 60 when it starts.
        volume.setProgress(60);

        enableAudio.performClick();
        waitFor(service::isPlaying);
        assertEquals(60, service.getVolume());
        assertFalse(shown(a.findViewById(R.id.config_section)));
        assertFalse(shown(a.findViewById(R.id.eq_section)));
        volume.setProgress(25);
        assertEquals(25, service.getVolume());

        enableAudio.performClick();
        waitFor(() -> !service.isPlaying());
        assertTrue(shown(a.findViewById(R.id.config_section)));

        enableAudio.performClick();
        waitFor(service::isPlaying);
        // Back while playing stops the sound and shows the config section again.
        a.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> !service.isPlaying());
        assertTrue(shown(a.findViewById(R.id.config_section)));

        // Stopping keeps the volume for the next play, and the service takes a stop at once after
        // play, before its thread has made the track.
        service.play();
        // The volume set through the bar survives the stop, and a stop right after play still ends
        // playback.
        assertEquals(25, service.getVolume());
        service.stop();
        waitFor(() -> !service.isPlaying());
    }

    @Test
    public void equalizerSwitchShapesTheServiceNoise() throws IOException {
        // Slot 0 at volume 100 with every band weight saved as 0.
        List<Object> pairs = new ArrayList<>(Arrays.asList("slot0", 5, 100));
        for (int b = 0; b < 10; b++) {
            pairs.addAll(Arrays.asList("equalization.band" + b + ".weight", 0));
        }
        save(pairs.toArray());
        MainActivity a = host.launchMain();
        // With the equalizer off the service's buffer holds positive samples.
        assertTrue(max(host.service.dataBuffer) > 0);

        a.findViewById(R.id.enable_eq).performClick();

        assertEquals("true", saved().getProperty("equalization.enabled"));
        // After the switch every sample of the service's buffer is 0, since all band weights are
        // 0.
        assertEquals(0, min(host.service.dataBuffer));
        assertEquals(0, max(host.service.dataBuffer));
    }
}
