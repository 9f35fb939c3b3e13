/*
 * Keeps three sound slots, a sampling rate and equalizer flags in one Properties store saved as
 * default.properties in the app's files directory, and builds the main screen from it. onCreate
 * loads the store or writes defaults, starts and binds WhiteNoiseAudioService, and wires sliders
 * and the spinner so each change edits props and calls saveProps. saveProps writes the file,
 * redraws every view from props through updateGUIFromProperties and, once bound, calls the
 * service's setup. Downloads run on a FileRetriever thread that touches views only through posted
 * runnables and records the slot in props on the UI thread after the body is fully read.
 */
package ai.ors.whitenoise;

import ai.ors.whitenoise.util.CommonClass;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Properties;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so every instance of the activity shares one store; keys are file.N.url, file.N.name
     * and file.N.volume for N from 0 to 2, plus sampling and the equalization entries; onCreate
     * replaces the instance when loading fails.
     */
    public static Properties props = new Properties();
    /**
     * Set in onServiceConnected and kept after disconnect, so every call site checks serviceBound
     * before using it.
     */
    private static WhiteNoiseAudioService service;
    /**
     * Last value of the master volume slider; it is not stored in props and reaches the service
     * when the slider moves or playback starts.
     */
    private int volume = 0;
    /**
     * True only between onServiceConnected and a disconnect, dead binding or null binding; guards
     * every call on service.
     */
    boolean serviceBound = false;
    /**
     * Slot chosen by onDeleteFileClicked and read later by dialogClickListener; -1 means no slot
     * yet, and a confirmed dialog then changes no keys but still saves.
     */
    private int deleteFileIndex = -1;
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onBindingDied(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onNullBinding(ComponentName name) {

            serviceBound = false;

        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The cast holds only while the service hands back its LocalBinder from the same
            // process.
            WhiteNoiseAudioService.LocalBinder binder = (WhiteNoiseAudioService.LocalBinder) iBinder;

            service = binder.getService();
            serviceBound = true;
            ((SeekBar) findViewById(R.id.volume)).setProgress(service.getVolume());
            findViewById(R.id.volume).setEnabled(service.isPlaying());
            ((SwitchMaterial) findViewById(R.id.enable_audio)).setChecked(service.isPlaying());

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            serviceBound = false;

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        CommonClass.customizeStatusBar(this, getWindow(), getSupportActionBar());

        // Any failure, including the missing file on first launch, falls through to the defaults
        // below.
        try {
            File file = new File(getApplicationContext().getFilesDir(), "default.properties");
            FileInputStream fis = new FileInputStream(file);
            props.load(fis);
            fis.close();
        } catch (Exception e1) {
            // A fresh instance drops anything a partial load put in the old one, then fills three
            // empty slots at volume 0, 44100 sampling and ten equalizer bands at weight 100.
            props = new Properties();
            props.setProperty("file.0.url", "");
            props.setProperty("file.0.name", "");
            props.setProperty("file.0.volume", "0");

            props.setProperty("file.1.url", "");
            props.setProperty("file.1.name", "");
            props.setProperty("file.1.volume", "0");

            props.setProperty("file.2.url", "");
            props.setProperty("file.2.name", "");
            props.setProperty("file.2.volume", "0");


            props.setProperty("sampling", "44100");

            props.setProperty("equalization.enabled", "false");
            props.setProperty("equalization.logarithmic", "false");

            props.setProperty("equalization.band0.weight", "100");
            props.setProperty("equalization.band1.weight", "100");
            props.setProperty("equalization.band2.weight", "100");
            props.setProperty("equalization.band3.weight", "100");
            props.setProperty("equalization.band4.weight", "100");
            props.setProperty("equalization.band5.weight", "100");
            props.setProperty("equalization.band6.weight", "100");
            props.setProperty("equalization.band7.weight", "100");
            props.setProperty("equalization.band8.weight", "100");
            props.setProperty("equalization.band9.weight", "100");

            // Writing the defaults at once means the next launch loads them instead of rebuilding
            // them; the service is not bound yet, so only the file and the views change.
            saveProps();
        }

        // Because this callback stays enabled, back presses never reach the default handling that
        // would finish the activity; they stop playback and bring back the configuration and
        // equalizer sections instead.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                if (serviceBound) {
                    service.stop();
                }
                ((SwitchMaterial) findViewById(R.id.enable_audio)).setChecked(false);
                findViewById(R.id.volume).setEnabled(false);
                findViewById(R.id.volume_label).setEnabled(false);
                findViewById(R.id.config_section).setVisibility(View.VISIBLE);
                findViewById(R.id.eq_section).setVisibility(View.VISIBLE);

            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // startService before bindService keeps the service running after onDestroy unbinds, until
        // it is stopped.
        Intent intent = new Intent(this, WhiteNoiseAudioService.class);
        intent.putExtra("configFile", "default.properties");
        // The stored sampling value must be an integer string, or parseInt throws here in
        // onCreate.
        intent.putExtra("samplingRate", Integer.parseInt(props.getProperty("sampling")));
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);

        SeekBar sb = findViewById(R.id.volume);
        // The master slider only updates the volume field and forwards it to a bound service;
        // nothing is saved.
        sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                volume = i;
                if (serviceBound) {
                    service.setVolume(volume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sb = findViewById(R.id.transparency_0);
        // Each progress step of a slot slider writes the whole file and calls setup on a bound
        // service; saveProps then sets the slider to the value just stored.
        sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                props.setProperty("file.0.volume", "" + i);
                saveProps();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sb = findViewById(R.id.transparency_1);
        sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                props.setProperty("file.1.volume", "" + i);
                saveProps();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sb = findViewById(R.id.transparency_2);
        sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                props.setProperty("file.2.volume", "" + i);
                saveProps();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        Spinner s = findViewById(R.id.audio_sampling_rate);
        // Stores the selected item's text as the sampling value, so the spinner's entries must
        // parse as integers for onCreate and onTestEqualizerClicked.
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                props.setProperty("sampling", s.getSelectedItem().toString());
                saveProps();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The volume controls stay off until onServiceConnected reports playback or the audio
        // switch turns them on.
        findViewById(R.id.volume_label).setEnabled(false);
        findViewById(R.id.volume).setEnabled(false);
        updateGUIFromProperties();

    }

    /**
     * The binding made in onCreate ends with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in onCreate; the started service itself keeps running.
        unbindService(connection);
    }

    /**
     * A slot counts as loaded when its url key is non-empty: it then hides its download button,
     * shows its file controls and locks its URL field. The three playback switches are enabled if
     * at least one slot is loaded, e.g. only file.1.url set shows slot 1's controls, download
     * buttons for slots 0 and 2, and enables the switches.
     */
    private void updateGUIFromProperties() {
        ((ProgressBar) findViewById(R.id.transparency_0)).setProgress(Integer.parseInt(props.getProperty("file.0.volume")));
        ((ProgressBar) findViewById(R.id.transparency_1)).setProgress(Integer.parseInt(props.getProperty("file.1.volume")));
        ((ProgressBar) findViewById(R.id.transparency_2)).setProgress(Integer.parseInt(props.getProperty("file.2.volume")));

        ((TextInputEditText) findViewById(R.id.file_name_0)).setText(props.getProperty("file.0.url"));
        ((TextInputEditText) findViewById(R.id.file_name_1)).setText(props.getProperty("file.1.url"));
        ((TextInputEditText) findViewById(R.id.file_name_2)).setText(props.getProperty("file.2.url"));

        boolean file0Loaded = false, file1Loaded = false, file2Loaded = false;
        if (props.getProperty("file.0.url").length() > 0) {
            file0Loaded = true;
        }
        findViewById(R.id.download_button_0).setVisibility(file0Loaded ? View.GONE : View.VISIBLE);
        findViewById(R.id.fileLayout_0).setVisibility(file0Loaded ? View.VISIBLE : View.GONE);
        findViewById(R.id.file_name_0).setEnabled(!file0Loaded);

        if (props.getProperty("file.1.url").length() > 0) {
            file1Loaded = true;
        }
        findViewById(R.id.download_button_1).setVisibility(file1Loaded ? View.GONE : View.VISIBLE);
        findViewById(R.id.fileLayout_1).setVisibility(file1Loaded ? View.VISIBLE : View.GONE);
        findViewById(R.id.file_name_1).setEnabled(!file1Loaded);

        if (props.getProperty("file.2.url").length() > 0) {
            file2Loaded = true;
        }
        findViewById(R.id.download_button_2).setVisibility(file2Loaded ? View.GONE : View.VISIBLE);
        findViewById(R.id.fileLayout_2).setVisibility(file2Loaded ? View.VISIBLE : View.GONE);
        findViewById(R.id.file_name_2).setEnabled(!file2Loaded);

        findViewById(R.id.enable_audio).setEnabled(file0Loaded || file1Loaded || file2Loaded);
        findViewById(R.id.enable_audio_video).setEnabled(file0Loaded || file1Loaded || file2Loaded);
        findViewById(R.id.enable_video).setEnabled(file0Loaded || file1Loaded || file2Loaded);

        // Only 44100 and 9600 map to spinner positions 0 and 1; any other stored value leaves the
        // spinner where it is.
        if (props.getProperty("sampling").equals("44100")) {
            ((Spinner) findViewById(R.id.audio_sampling_rate)).setSelection(0);
        } else if (props.getProperty("sampling").equals("9600")) {
            ((Spinner) findViewById(R.id.audio_sampling_rate)).setSelection(1);
        }
        SwitchMaterial sw = findViewById(R.id.enable_eq);
        // A missing key reads as false, leaving the switch off.
        sw.setChecked(Boolean.parseBoolean(props.getProperty("equalization.enabled", "false")));

    }

    /**
     * Swaps url, volume and name of the pressed row with the row above: move_up_2 exchanges slots
     * 1 and 2, move_up_1 slots 0 and 1. Temporaries hold the upper slot because setProperty
     * overwrites it. For example slot 1 = A and slot 2 = B become slot 1 = B and slot 2 = A. Any
     * other id leaves props unchanged but still saves.
     */
    public void onMoveUp(View view) {
        if (view.getId() == R.id.move_up_2) {
            String tmpUrl = props.getProperty("file.1.url");
            String tmpVolume = props.getProperty("file.1.volume");
            String tmpName = props.getProperty("file.1.name");

            props.setProperty("file.1.url", props.getProperty("file.2.url"));
            props.setProperty("file.1.volume", props.getProperty("file.2.volume"));
            props.setProperty("file.1.name", props.getProperty("file.2.name"));

            props.setProperty("file.2.url", tmpUrl);
            props.setProperty("file.2.volume", tmpVolume);
            props.setProperty("file.2.name", tmpName);
        } else if (view.getId() == R.id.move_up_1) {
            String tmpUrl = props.getProperty("file.0.url");
            String tmpVolume = props.getProperty("file.0.volume");
            String tmpName = props.getProperty("file.0.name");

            props.setProperty("file.0.url", props.getProperty("file.1.url"));
            props.setProperty("file.0.volume", props.getProperty("file.1.volume"));
            props.setProperty("file.0.name", props.getProperty("file.1.name"));

            props.setProperty("file.1.url", tmpUrl);
            props.setProperty("file.1.volume", tmpVolume);
            props.setProperty("file.1.name", tmpName);
        }
        saveProps();
    }

    /**
     * Mirror of onMoveUp: move_down_0 exchanges slots 0 and 1, which is the same swap as
     * move_up_1, and move_down_1 exchanges slots 1 and 2.
     */
    public void onMoveDown(View view) {
        if (view.getId() == R.id.move_down_0) {
            String tmpUrl = props.getProperty("file.0.url");
            String tmpVolume = props.getProperty("file.0.volume");
            String tmpName = props.getProperty("file.0.name");

            props.setProperty("file.0.url", props.getProperty("file.1.url"));
            props.setProperty("file.0.volume", props.getProperty("file.1.volume"));
            props.setProperty("file.0.name", props.getProperty("file.1.name"));

            props.setProperty("file.1.url", tmpUrl);
            props.setProperty("file.1.volume", tmpVolume);
            props.setProperty("file.1.name", tmpName);

        } else if (view.getId() == R.id.move_down_1) {
            String tmpUrl = props.getProperty("file.1.url");
            String tmpVolume = props.getProperty("file.1.volume");
            String tmpName = props.getProperty("file.1.name");

            props.setProperty("file.1.url", props.getProperty("file.2.url"));
            props.setProperty("file.1.volume", props.getProperty("file.2.volume"));
            props.setProperty("file.1.name", props.getProperty("file.2.name"));

            props.setProperty("file.2.url", tmpUrl);
            props.setProperty("file.2.volume", tmpVolume);
            props.setProperty("file.2.name", tmpName);
        }
        saveProps();
    }

    /**
     * The order is file first, then views, then service setup; if writing throws, the exception is
     * only printed and neither the views nor the service are updated.
     */
    public void saveProps() {
        try {
            File file = new File(getApplicationContext().getFilesDir(), "default.properties");
            FileOutputStream fos = new FileOutputStream(file);
            props.store(fos, null);
            fos.close();
            updateGUIFromProperties();
            if (serviceBound) {
                service.setup();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Only records the slot here; the change happens in dialogClickListener once the user
     * confirms.
     */
    public void onDeleteFileClicked(View v) {

        if (v.getId() == R.id.delete_file_0) {
            deleteFileIndex = 0;
        } else if (v.getId() == R.id.delete_file_1) {
            deleteFileIndex = 1;
        } else if (v.getId() == R.id.delete_file_2) {
            deleteFileIndex = 2;
        }
        new AlertDialog.Builder(this, R.style.AlertDialog).setMessage(R.string.are_you_sure).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();

    }

    /**
     * Acts only on the positive button. The stored name is read to delete the downloaded file
     * before that key is cleared; clearing url makes updateGUIFromProperties show the slot's
     * download button again.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (deleteFileIndex == 0) {
                    props.setProperty("file.0.url", "");
                    props.setProperty("file.0.volume", "0");
                    new File(props.getProperty("file.0.name")).delete();
                    props.setProperty("file.0.name", "");
                } else if (deleteFileIndex == 1) {
                    props.setProperty("file.1.url", "");
                    props.setProperty("file.1.volume", "0");
                    new File(props.getProperty("file.1.name")).delete();
                    props.setProperty("file.1.name", "");
                } else if (deleteFileIndex == 2) {
                    props.setProperty("file.2.url", "");
                    props.setProperty("file.2.volume", "0");
                    new File(props.getProperty("file.2.name")).delete();
                    props.setProperty("file.2.name", "");
                }
                saveProps();
            }
        }
    };

    /**
     * Runs on its own thread started by onDownload. Views are changed only through the post
     * helpers or runOnUiThread, since they belong to the UI thread, and on success props is
     * changed only inside the runnable posted at the end.
     */
    class FileRetriever implements Runnable {
        Activity activity;
        ProgressBar pb;
        View downloadButton, enableAudio, enableVideo, enableAudioVideo;
        int fileNum;
        String urlText;
        View ui;

        public FileRetriever(Activity activity, View ui, int fileNum, String urlText, ProgressBar pb, View downloadButton) {

            this.ui = ui;
            this.activity = activity;
            this.fileNum = fileNum;
            this.pb = pb;
            this.urlText = urlText;
            this.downloadButton = downloadButton;

            // Looked up in the constructor, which onDownload calls on the UI thread, so the thread
            // never searches the view tree.
            this.enableAudio = activity.findViewById(R.id.enable_audio);
            this.enableVideo = activity.findViewById(R.id.enable_video);
            this.enableAudioVideo = activity.findViewById(R.id.enable_audio_video);
        }

        public void run() {

            // Declared here so that a failed download closes them too.
            OutputStream output = null;
            InputStream input = null;
            try {

                URL url = new URL(urlText);

                // This first connection only supplies the content length; the body is read from a
                // separate stream opened by openStream below.
                URLConnection connection = url.openConnection();

                connection.connect();

                // getContentLength gives -1 when the server sends no length; the double keeps the
                // percentage division below from truncating.
                double len = connection.getContentLength();

                double total = 0;


                // Every download first streams into its slot's own temporary file and is renamed
                // only after the whole body has been read, so a failed download leaves no entry in
                // the properties.
                File tempFile = new File(getApplicationContext().getFilesDir(), "out" + fileNum + ".dat");
                output = new FileOutputStream(tempFile);

                input = url.openStream();

                byte[] buffer = new byte[1024 * 8];

                int count;

                setToast(ui, activity, getString(R.string.download_in_progress));
                // Starts at 2, above the 1 set by onDownload, and the Math.max below keeps it
                // there until real progress passes it.
                setProgressValue(pb, 2);

                // With a known length the bar shows the percentage read, e.g. 10,000 of 50,000
                // bytes gives 10000 × 100 / 50000 = 20; with no length, 250 bytes read gives 250 %
                // 100 = 50.
                while ((count = input.read(buffer)) != -1) {
                    total += count;

                    if (count > 0) {
                        output.write(buffer, 0, count);
                    }
                    // without a known length the bar just cycles through 0..99
                    setProgressValue(pb, (int) Math.max(2, len > 0 ? (total * 100.0f) / len : total % 100));
                }

                // Both streams are closed before the rename so every written byte is in the temp
                // file when it gets its final name.
                input.close();
                output.close();

                // The final name is the current time in milliseconds and the slot, so two slots'
                // downloads finishing in the same millisecond keep their own files.
                String fileName = getApplicationContext().getFilesDir() + File.separator + System.currentTimeMillis() + "_" + fileNum + ".dat";
                tempFile.renameTo(new File(fileName));

                // total changes in the loop, so it cannot be captured by the runnable below; this
                // copy never changes.
                double totalBytes = total;

                // saveProps redraws views, so the props update and save run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The pattern groups thousands in the default locale, e.g. 1234567 bytes
                        // prints as 1,234,567 in US English.
                        DecimalFormat df = new DecimalFormat("###,###");

                        setProgressValue(pb, 100);
                        setToast(ui, activity, getString(R.string.download_complete) + ": " + df.format(totalBytes) + " bytes downloaded");

                        props.setProperty("file." + fileNum + ".url", urlText);
                        // The stored name is the full path just renamed to, which
                        // dialogClickListener later deletes.
                        props.setProperty("file." + fileNum + ".name", fileName);
                        // A fresh download starts silent; the slot's slider then reads 0.
                        props.setProperty("file." + fileNum + ".volume", "0");

                        saveProps();


                    }
                });

            } catch (Exception e) {
                // Still on the background thread, so the toast and progress reset go through post.
                setToast(ui, activity, getString(R.string.error_in_file_downloading));
                setProgressValue(pb, 0);
                // The switches stay on while another slot holds a sound.
                boolean loaded = props.getProperty("file.0.url").length() > 0
                        || props.getProperty("file.1.url").length() > 0
                        || props.getProperty("file.2.url").length() > 0;
                setEnabled(enableAudio, loaded);
                setEnabled(enableVideo, loaded);
                setEnabled(enableAudioVideo, loaded);
                e.printStackTrace();
                // Closes whichever stream was opened before the failure.
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } finally {
                // Runs on both paths: the slot's download button comes back and the bar is hidden.
                setEnabled(downloadButton, true);
                setVisible(pb, false);
            }
        }
    }

    /**
     * Posting to the view's queue lets any thread call this; the change happens later on the UI
     * thread.
     */
    public void setProgressValue(final ProgressBar pb, final int progress) {

        pb.post(new Runnable() {

            public void run() {

                pb.setProgress(progress);

            }

        });

    }

    /**
     * The view is used only for its message queue; the toast itself is shown against the activity.
     */
    public void setToast(View w, final Activity activity, final String text) {
        w.post(new Runnable() {
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posted like setProgressValue, so FileRetriever can call it from its thread.
     */
    public void setEnabled(final View w, final boolean enabled) {
        w.post(new Runnable() {
            public void run() {
                w.setEnabled(enabled);
            }
        });
    }

    /**
     * Hidden views use GONE, so they take no layout space.
     */
    public void setVisible(final View w, final boolean visible) {
        w.post(new Runnable() {
            public void run() {
                w.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The slot comes from the pressed button's id; any id other than download_button_1 or
     * download_button_2 uses slot 0's bar, button and URL field.
     */
    public void onDownload(View view) {

        int fileNum = 0;

        ProgressBar pb = findViewById(R.id.download_in_progress_0);
        ImageButton b = findViewById(R.id.download_button_0);
        String urlText = ((TextView) findViewById(R.id.file_name_0)).getText().toString();
        if (view.getId() == R.id.download_button_1) {
            fileNum = 1;
            pb = findViewById(R.id.download_in_progress_1);
            b = findViewById(R.id.download_button_1);
            urlText = ((TextView) findViewById(R.id.file_name_1)).getText().toString();
        } else if (view.getId() == R.id.download_button_2) {
            fileNum = 2;
            pb = findViewById(R.id.download_in_progress_2);
            b = findViewById(R.id.download_button_2);
            urlText = ((TextView) findViewById(R.id.file_name_2)).getText().toString();
        }

        if (urlText.trim().length() == 0 || !urlText.trim().toLowerCase().startsWith("https://")) {
            setToast(view, this, getString(R.string.invalid_url));
            return;
        }

        try {
            new URL(urlText);
        } catch (Exception e) {
            setToast(view, this, getString(R.string.invalid_url));
            return;
        }

        setToast(view, this, getString(R.string.download_starting));
        // The button is disabled before the thread starts, so the slot cannot start a second
        // download until FileRetriever's finally enables it again.
        b.setEnabled(false);
        pb.setProgress(1);
        pb.setVisibility(View.VISIBLE);
        new Thread(new FileRetriever(this, view, fileNum, urlText, pb, b)).start();

    }

    /**
     * Opens VideoActivity without audio and clears the switch straight away, so it acts as a
     * one-shot button.
     */
    public void onEnableVideoClicked(View view) {

        Intent videoIntent = new Intent(this, VideoActivity.class);
        videoIntent.putExtra("playAudio", false);
        startActivity(videoIntent);
        ((SwitchMaterial) findViewById(R.id.enable_video)).setChecked(false);

    }

    /**
     * Resets the audio switch and restores the configuration sections in the views only;
     * setChecked does not run onEnableAudioClicked, so the service is not stopped here.
     */
    public void onEnableAudioVideoClicked(View view) {

        ((SwitchMaterial) findViewById(R.id.enable_audio)).setChecked(false);
        findViewById(R.id.volume).setEnabled(false);
        findViewById(R.id.volume_label).setEnabled(false);
        findViewById(R.id.config_section).setVisibility(View.VISIBLE);
        findViewById(R.id.eq_section).setVisibility(View.VISIBLE);

        // Like onEnableAudioClicked, this calls the service only once it is bound, and it fixes
        // the volume at 100 rather than using the slider value.
        if (serviceBound) {
            service.setup();
            service.setVolume(100);
        }
        Intent videoIntent = new Intent(this, VideoActivity.class);
        videoIntent.putExtra("playAudio", true);
        startActivity(videoIntent);
        ((SwitchMaterial) findViewById(R.id.enable_audio_video)).setChecked(false);

    }

    /**
     * Called after the click has toggled the switch, so isChecked is already the new state.
     */
    public void onEnableAudioClicked(View view) {

        boolean audioEnabled = ((SwitchMaterial) findViewById(R.id.enable_audio)).isChecked();

        findViewById(R.id.volume).setEnabled(audioEnabled);
        findViewById(R.id.volume_label).setEnabled(audioEnabled);

        if (serviceBound) {
            // On start, setup runs before the volume is applied and play begins; without a bound
            // service only the views change.
            if (audioEnabled) {
                service.setup();
                service.setVolume(volume);
                service.play();

            } else {
                service.stop();
            }
        }

        // The configuration and equalizer sections are hidden while audio plays; turning the
        // switch off or pressing back shows them again.
        View w = findViewById(R.id.config_section);
        if (audioEnabled) {
            w.setVisibility(View.GONE);
        } else {
            w.setVisibility(View.VISIBLE);
        }
        w = findViewById(R.id.eq_section);
        if (audioEnabled) {
            w.setVisibility(View.GONE);
        } else {
            w.setVisibility(View.VISIBLE);
        }
    }

    public void onUseEqualizerClicked(View view) {
        SwitchMaterial sw = findViewById(R.id.enable_eq);
        // Stores the switch state as "true" or "false", the same strings updateGUIFromProperties
        // parses.
        props.setProperty("equalization.enabled", "" + sw.isChecked());
        saveProps();

    }

    public void onTestEqualizerClicked(View view) {
        Intent testIntent = new Intent(this, EqualizerActivity.class);
        // Passes half the stored sampling rate using integer division, e.g. 44100 gives 22050 and
        // 9600 gives 4800.
        testIntent.putExtra("frequency", Integer.parseInt(props.getProperty("sampling"))/2);
        startActivity(testIntent);

    }


}
