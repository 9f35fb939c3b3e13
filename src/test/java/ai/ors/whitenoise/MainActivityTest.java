package ai.ors.whitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final AppHost host = new AppHost();

    static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    static Properties saved() throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(filesDir(), "default.properties"))) {
            p.load(in);
        }
        return p;
    }

    /** Writes default.properties with the defaults, then the given key/value pairs over them. */
    static void save(String... pairs) throws IOException {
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
        for (int i = 0; i < pairs.length; i += 2) {
            p.setProperty(pairs[i], pairs[i + 1]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(filesDir(), "default.properties"))) {
            p.store(out, null);
        }
    }

    /** Fills slot n with a file of the given bytes, as a finished download leaves it. */
    static void saveSlot(java.util.List<String> pairs, int n, byte[] content, int volume) throws IOException {
        File f = new File(filesDir(), "slot" + n + ".dat");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        pairs.addAll(java.util.Arrays.asList("file." + n + ".url", "https://localhost/sound" + n,
                "file." + n + ".name", f.getPath(), "file." + n + ".volume", "" + volume));
    }

    static boolean shown(MainActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void firstStartWritesDefaultsAndBindsTheService() throws IOException {
        MainActivity a = host.launchMain();

        Properties p = saved();
        for (int n = 0; n < 3; n++) {
            assertEquals("", p.getProperty("file." + n + ".url"));
            assertEquals("0", p.getProperty("file." + n + ".volume"));
            assertTrue(shown(a, a.getResources().getIdentifier("download_button_" + n, "id", a.getPackageName())));
            assertFalse(shown(a, a.getResources().getIdentifier("fileLayout_" + n, "id", a.getPackageName())));
        }
        assertEquals("44100", p.getProperty("sampling"));
        assertEquals("false", p.getProperty("equalization.enabled"));
        for (int b = 0; b < 10; b++) {
            assertEquals("100", p.getProperty("equalization.band" + b + ".weight"));
        }
        assertFalse(a.findViewById(R.id.enable_audio).isEnabled());
        assertFalse(a.findViewById(R.id.enable_video).isEnabled());
        assertFalse(a.findViewById(R.id.enable_audio_video).isEnabled());
        assertTrue(a.serviceBound);
    }

    @Test
    public void savedSettingsFillTheScreen() throws IOException {
        java.util.List<String> pairs = new java.util.ArrayList<>(java.util.Arrays.asList("sampling", "9600"));
        saveSlot(pairs, 1, new byte[]{1, 2, 3}, 40);
        save(pairs.toArray(new String[0]));
        org.robolectric.android.controller.ActivityController<MainActivity> c = host.create(MainActivity.class, null);
        host.service.setVolume(35);
        MainActivity a = AppHost.show(c);

        assertTrue(shown(a, R.id.fileLayout_1));
        assertFalse(shown(a, R.id.download_button_1));
        assertEquals("https://localhost/sound1", ((TextView) a.findViewById(R.id.file_name_1)).getText().toString());
        assertEquals(40, ((SeekBar) a.findViewById(R.id.transparency_1)).getProgress());
        assertEquals("9600", ((Spinner) a.findViewById(R.id.audio_sampling_rate)).getSelectedItem());
        assertTrue(a.findViewById(R.id.enable_audio).isEnabled());
        assertTrue(a.findViewById(R.id.enable_video).isEnabled());
        assertTrue(a.findViewById(R.id.enable_audio_video).isEnabled());
        assertEquals(35, ((SeekBar) a.findViewById(R.id.volume)).getProgress());
    }
}
