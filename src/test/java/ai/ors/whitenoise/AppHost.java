package ai.ors.whitenoise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Robolectric as the host, standing in for a device: launches activities and does Android's part
 * for WhiteNoiseAudioService, which one instance of the app shares between its screens.
 */
class AppHost {

    /**
     * This shadow records the services and activities that were started, so the host can deliver
     * them.
     */
    final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    WhiteNoiseAudioService service;

    AppHost() {
        // A new process: the settings and the service that MainActivity keeps in static fields
        // start empty.
        MainActivity.props = new Properties();
        try {
            // The field is read by reflection because the test cannot reach it directly.
            Field service = MainActivity.class.getDeclaredField("service");
            service.setAccessible(true);
            service.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates the activity, then delivers the start of the service that it started. The service
     * is created and its binder registered before the first activity binds, as the binding is
     * looked up when bindService is called and delivered when the main looper runs.
     */
    <T extends Activity> ActivityController<T> create(Class<T> type, Intent intent) {
        // One service instance per host, so every activity launched through it binds to the same
        // one.
        if (service == null) {
            Intent bind = new Intent(RuntimeEnvironment.getApplication(), WhiteNoiseAudioService.class);
            service = Robolectric.buildService(WhiteNoiseAudioService.class, bind).create().get();
            application.setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // Taking the next started service removes it from the queue. It is null when the activity
        // started none.
        Intent started = application.getNextStartedService();
        if (started != null) {
            // Flags 0 and start id 1, as for a first start.
            service.onStartCommand(started, 0, 1);
        }
        return controller;
    }

    static <T extends Activity> T show(ActivityController<T> controller) {
        controller.start().resume().visible();
        idle();
        return controller.get();
    }

    MainActivity launchMain() {
        return show(create(MainActivity.class, null));
    }

    /** Launches the activity that the last one started, with its intent. */
    <T extends Activity> ActivityController<T> launchStarted(Class<T> type) {
        Intent intent = application.getNextStartedActivity();
        // The started activity is checked against the expected class before it is launched.
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        ActivityController<T> controller = create(type, intent);
        show(controller);
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 tries at 25 ms each is about 10 s before timing out.
        for (int i = 0; i < 400; i++) {
            // Idling first delivers anything other threads have posted since the last try.
            idle();
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException notYet) {
                // the state it reads is still being made on another thread
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}
