/*
 * Shows an animated noise picture and, when asked, plays sound through the bound audio service. A
 * tap on the play control starts or stops a display thread, which in turn starts a producer
 * thread. The producer draws frames of random colour pixels overlaid with up to three translucent
 * grey layers read from loaded byte buffers, and queues them in videoBuffer. The display thread
 * takes about one frame every 50 ms and posts it to the view. Both threads use videoBuffer as
 * their lock and end through stopThread; onCreate must run first, because it loads the buffers and
 * weights the producer reads.
 */
package ai.ors.whitenoise;

import ai.ors.whitenoise.util.BuffersBundle;
import ai.ors.whitenoise.util.CommonClass;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class VideoActivity extends AppCompatActivity {

    /**
     * Frame size in pixels, recomputed on each tap so that the shorter side equals widthForVideo
     * or heightForVideo.
     */
    int width=100;
    int height=100;
    int widthForVideo =100;
    int heightForVideo =100;

    /**
     * One buffer, weight and read position per grey layer: bytes are grey values, the weight
     * becomes the layer's alpha and zero switches the layer off, and the position wraps so the
     * buffer loops.
     */
    private byte[] fileBuffer0=null;
    private byte[] fileBuffer1=null;
    private byte[] fileBuffer2=null;
    private int weight0=0;
    private int weight1=0;
    private int weight2=0;
    private int filePos0=0;
    private int filePos1=0;
    private int filePos2=0;
    boolean playing=false;
    /**
     * Volatile because the UI thread writes these flags while the display and producer threads
     * read them.
     */
    volatile boolean threadStarted=false;
    volatile boolean stopThread=false;
    boolean playAudio;
    boolean serviceBound=false;
    private WhiteNoiseAudioService service;
    private Context context;
    Bitmap lastBitmap;

    public void onPlay(View v) {

        final ImageView content=findViewById(R.id.fullscreen_content);
        // Keeps the view's aspect ratio with the short side at 100: a 1080x1920 view takes the
        // first branch, giving height (100*1920)/1080 = 177 and width 100.
        width=content.getWidth();
        height=content.getHeight();
        if (width<height) {
            height=(heightForVideo*height)/width;
            width=widthForVideo;
        } else {
            width=(widthForVideo*width)/height;
            height=heightForVideo;
        }

        // Each tap toggles playing; a new display thread starts only if none is running, and a
        // stop only sets stopThread and lets the thread finish. Both flags are set here, before
        // the thread starts, so a stop that comes before it runs is not lost.
        playing=!playing;
        ImageView onOff=findViewById(R.id.on_off);
        if (playing&&!threadStarted) {
            threadStarted=true;
            stopThread=false;

            Runnable imageChanger=new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sound starts only if the service connection has already arrived when
                        // this thread runs.
                        if (playAudio&&serviceBound) {
                            service.setVolume(100);
                            service.play();
                        }
                        Thread producer=new Thread(new ImageProducer());
                        producer.start();
                        while (!stopThread) {
                            final Bitmap bitmap;
                            // Takes the oldest queued frame, or repeats the last one produced when
                            // the queue is empty; notifyAll lets a producer waiting for room go
                            // on.
                            synchronized (videoBuffer) {
                                if (videoBuffer.size()>0) {
                                    bitmap=videoBuffer.remove(0);
                                    videoBuffer.notifyAll();
                                } else {
                                    bitmap=lastBitmap;
                                }
                            }
                            // setImageBitmap has to run on the UI thread, so the frame is posted
                            // to the view.
                            content.post(new Runnable() {
                                @Override
                                public void run() {
                                    content.setImageBitmap(bitmap);
                                }
                            });
                            // Sleeping 50 ms between frames gives roughly twenty frames a second.
                            Thread.sleep(50);
                        }
                        // Wakes the producer if it waits for room, so that it sees stopThread and
                        // ends.
                        synchronized (videoBuffer) {
                            videoBuffer.notifyAll();
                        }
                        producer.join();
                        // threadStarted is cleared only when both loops have ended, so a tap
                        // during shutdown starts neither a second display thread nor a second
                        // producer.
                        threadStarted=false;
                        if (playAudio&&serviceBound) {
                            service.stop();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            Thread t=new Thread(imageChanger);
            t.start();
            onOff.setImageResource(R.drawable.onoff_green);
        } else {
            if (!playing&&threadStarted) {
                onOff.setImageResource(R.drawable.onoff_red);
                stopThread=true;
            }
        }

    }

    /**
     * Stores the service handle and sets serviceBound; onPlay and onStop touch the service only
     * when both are set.
     */
    private ServiceConnection connection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder iBinder ) {
                    WhiteNoiseAudioService.LocalBinder binder =
                            (WhiteNoiseAudioService.LocalBinder) iBinder;
                    service = binder.getService();
                    serviceBound=true;
                }

                @Override
                public void onBindingDied(ComponentName name) {
                    serviceBound=false;
                }

                @Override
                public void onNullBinding(ComponentName name) {
                    serviceBound=false;
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0 ) {
                    serviceBound=false;
                }
            };

    /**
     * Queue of finished frames, oldest first, shared by both threads; it also serves as the lock
     * that guards lastBitmap.
     */
    List<Bitmap> videoBuffer=new ArrayList<Bitmap>();

    class ImageProducer implements Runnable {

        @Override
        public void run() {
            // The three overlay bitmaps are made once per producer run and redrawn for every
            // frame; each is written only when its weight is above zero.
            Bitmap bm0 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bm0.setHasAlpha(true);
            Bitmap bm1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bm1.setHasAlpha(true);
            Bitmap bm2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bm1.setHasAlpha(true);
            // Each run starts every layer from the beginning of its buffer.
            filePos0=0;
            filePos1=0;
            filePos2=0;
            Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
            while (!stopThread) {
                synchronized (videoBuffer) {
                    // Wait for the consumer to take frames, or to stop; the wait is released by its
                    // notifyAll.
                    while (videoBuffer.size()>50&&!stopThread) {
                        try {
                            videoBuffer.wait();
                        } catch (Exception e) {

                        }
                    }
                }
                Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bm.setHasAlpha(false);
                for (int a = 0; a < width; a++) {
                    for (int b = 0; b < height; b++) {
                        // Each channel is the low eight bits of a random value from 0 to 999.
                        int r = (int) (Math.random()*1000.0d);
                        int g = (int) (Math.random()*1000.0d);
                        int blue = (int) (Math.random()*1000.0d);
                        int color = ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (blue & 0xFF);
                        bm.setPixel(a, b, color);
                        if (weight0>0) {
                            // Masking with 0xFF turns the signed byte into a 0 to 255 grey; for
                            // example, weight0 = 128 and byte -1 give 0x80FFFFFF, half-transparent
                            // white.
                            int grey = fileBuffer0[filePos0++];
                            if (filePos0 == fileBuffer0.length) {
                                filePos0 = 0;
                            }
                            color = ((weight0 & 0xFF) << 24) | ((grey & 0xFF) << 16) | ((grey & 0xFF) << 8) | grey & 0xFF;
                            bm0.setPixel(a, b, color);
                        }
                        if (weight1>0) {
                            int grey = fileBuffer1[filePos1++];
                            if (filePos1 == fileBuffer1.length) {
                                filePos1 = 0;
                            }
                            color = ((weight1 & 0xFF) << 24) | ((grey & 0xFF) << 16) | ((grey & 0xFF) << 8) | grey & 0xFF;
                            bm1.setPixel(a, b, color);
                        }
                        if (weight2>0) {
                            int grey = fileBuffer2[filePos2++];
                            if (filePos2 == fileBuffer2.length) {
                                filePos2 = 0;
                            }
                            color = ((weight2 & 0xFF) << 24) | ((grey & 0xFF) << 16) | ((grey & 0xFF) << 8) | grey & 0xFF;
                            bm2.setPixel(a, b, color);
                        }
                    }
                }
                // Layers are drawn from 2 down to 0 over the noise frame, so layer 0 ends up on
                // top.
                Canvas result=new Canvas(bm);
                if (weight2>0) {
                    result.drawBitmap(bm2, 0, 0, paint);
                }
                if (weight1>0) {
                    result.drawBitmap(bm1, 0, 0, paint);
                }
                if (weight0>0) {
                    result.drawBitmap(bm0, 0, 0, paint);
                }
                // The producer waits only while the queue holds more than 50 frames, so the queue
                // can reach 51.
                synchronized (videoBuffer) {
                    lastBitmap=bm;
                    videoBuffer.add(bm);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends both the display loop and the producer loop, and shows the
        // video as stopped, so the next tap starts it again.
        stopThread=true;
        playing=false;
        ((ImageView)findViewById(R.id.on_off)).setImageResource(R.drawable.onoff_red);
        if (playAudio&&serviceBound) {
            service.stop();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonClass.customizeStatusBar(this, getWindow(), getSupportActionBar());
        context=this;
        // Until the first tap measures the view, the frame size is the fixed 100x100.
        width=widthForVideo;
        height=heightForVideo;

        setContentView(R.layout.activity_video);
        Bundle extras=getIntent().getExtras();
        // getExtras must return extras here; playAudio decides whether the service is used at all.
        playAudio=extras.getBoolean("playAudio");
        if (playAudio) {
            Intent intent = new Intent(this, WhiteNoiseAudioService.class);
            intent.putExtra("volume", 100);
            intent.putExtra("configFile", "default.properties");
            intent.putExtra("isSimplifiedMode", false);
            // Starting the service makes it read default.properties through onStartCommand, and
            // binding it gives this screen the handle to control it; serviceBound becomes true
            // only later, in the connection callback.
            startService(intent);
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }

        // Builds the layer buffers from the settings MainActivity holds.
        BuffersBundle bb=BuffersBundle.build(MainActivity.props);

        fileBuffer0=bb.fileBuffer0;
        weight0=bb.weight0;
        fileBuffer1=bb.fileBuffer1;
        weight1=bb.weight1;
        fileBuffer2=bb.fileBuffer2;
        weight2=bb.weight2;
        ImageView iv =findViewById(R.id.on_off);
        iv.setImageResource(R.drawable.onoff_red);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playAudio) {
            // Unbinds only when onCreate has bound, which happens only when playAudio is true.
            unbindService(connection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // CLEAR_TOP returns to an existing MainActivity instead of stacking a new one on top
            // of this screen.
            final Intent intent = new Intent(VideoActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
