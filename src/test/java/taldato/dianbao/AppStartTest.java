/*
 * Starts MainActivity in Robolectric with nobody logged in and prints the visible text of each
 * screen and dialog to standard output. It also checks the path from splash to login and whether
 * the update dialog shows. The first test keeps the backend's default server version, which
 * differs from the app's 1.0 and brings up the update dialog. The second sets it equal to the
 * app's, watches standard output for the app's printed server answer, and restores 2.0 so later
 * tests see the dialog again.
 */
package taldato.dianbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import taldato.dianbao.state.UserManager;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.taldato.LoginAltFragment;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.taldato.SplashFragment;

/** The README's start command: starts the app in its host and prints what the screens show. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {
    /**
     * Collects a view tree's text depth first: a TextView gives its text followed by " | ", a
     * group gives its children's texts in order, any other view gives nothing; a layout holding
     * TextViews "A" and "B" gives "A | B | ".
     */
    static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + " | ";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void startShowsSplashThenLogin() throws Exception {
        // Gets the backend up before the app starts and calls it.
        TestBackend.get();
        UserManager.getInstance().LogoutUser(); // nobody logged in, as at a first start
        MainActivity activity = TestBackend.launch();
        View screen = activity.findViewById(R.id.fragment_container);
        System.out.println("first screen: " + texts(screen));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SplashFragment);
        assertEquals("版本号:1.0", ((TextView) activity.findViewById(R.id.tv_splash_version_code)).getText().toString());

        // the version check answers from the server: the update dialog
        TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + texts(update.getWindow().getDecorView()));

        // Two seconds of idling take the app from the splash screen to the login screen.
        TestBackend.idleFor(2000);
        System.out.println("then: " + texts(screen));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginAltFragment);

        // the bundled word database is in place
        assertEquals("apple", DianbaoApplication.wordLibraryDataSource.SearchWord("appl", -1).get(0).word);
    }

    @Test
    public void sameVersionOnTheServerStartsWithoutTheUpdateDialog() throws Exception {
        TestBackend.get().users.newestVersion = 1.0; // the app's own version
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        // Captures the app's output with a flush on each line, so the wait below can see the
        // printed reply of the version check.
        System.setOut(new java.io.PrintStream(printed, true));
        try {
            UserManager.getInstance().LogoutUser();
            MainActivity activity = TestBackend.launch();
            TestBackend.waitFor(() -> printed.toString().contains("服务器返回的数据")); // the version check was answered
            TestBackend.idleFor(2000);
            // No alert dialog was shown at all during this test.
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginAltFragment);
        } finally {
            System.setOut(out);
            TestBackend.get().users.newestVersion = 2.0;
        }
    }
}
