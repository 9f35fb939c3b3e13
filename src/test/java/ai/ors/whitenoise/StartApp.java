package ai.ors.whitenoise;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app (the README's start command): MainActivity launched in Robolectric, the host
 * standing in for a device, with WhiteNoiseAudioService created, started and bound. The screen is
 * drawn to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // A new host clears MainActivity's static settings and service first.
        MainActivity a = new AppHost().launchMain();
        View screen = a.getWindow().getDecorView();
        // The decor view has a size once show has made it visible, and the native graphics mode
        // draws real pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target directory must exist or
        // this throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity started, service bound: " + a.serviceBound + ", settings: " + MainActivity.props);
    }
}
