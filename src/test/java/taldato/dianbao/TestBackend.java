package taldato.dianbao;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;
import imserver.ImServer;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.taldato.MainActivity;

/** Starts the backend and IM server stand-ins once on free ports and points the app at them; runs the main looper while the app waits on it. */
public class TestBackend {
    private static Backend backend;
    private static ImServer im;

    public static synchronized Backend get() {
        if (backend == null) {
            try {
                backend = Backend.start(0);
                im = new ImServer(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("dianbao.server", backend.url);
            System.setProperty("dianbao.media", backend.url);
            System.setProperty("dianbao.media", backend.url);
            System.setProperty("dianbao.im", "127.0.0.1:" + im.getPort());
        }
        return backend;
    }

    /** The MainActivity started last; the app runs one at a time. */
    public static ActivityController<MainActivity> running;
    private static final java.util.List<ActivityController<MainActivity>> launched = new java.util.ArrayList<>();

    /** Starts MainActivity. */
    public static MainActivity launch() {
        running = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(running);
        return running.get();
    }

    /** Closes the activities a test started and logs out, so that nothing of one test reaches the next (see AppTest). */
    public static void close() {
        for (ActivityController<MainActivity> controller : launched)
            if (!controller.get().isDestroyed())
                controller.destroy();
        launched.clear();
        UserManager.getInstance().LogoutUser();
    }

    public static ImServer im() {
        get();
        return im;
    }

    /** Starts the app with nobody logged in, answers "later" to the update dialog and waits out the splash: the login screen shows. */
    public static MainActivity startApp() throws Exception {
        get();
        UserManager.getInstance().LogoutUser();
        MainActivity activity = launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(2000);
        return activity;
    }

    /** Posts JSON to the stand-in (e.g. to make an account the way the app registers one); returns the answer. */
    public static String post(String action, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(get().url + "/smtweb/" + action).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream os = c.getOutputStream();
        os.write(json.getBytes("UTF-8"));
        os.close();
        InputStream in = c.getInputStream();
        String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return answer;
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Lets the app's timers run for the given time. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
