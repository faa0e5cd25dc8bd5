/*
 * Drives MainActivity's login, e-mail registration, licence and update screens under Robolectric
 * against the in-process test backend, checking both what the screens show and what the backend
 * stored. Before each test the backend is fetched and the app launched. The helpers find views in
 * that activity. After each click, click idles once so work the click queued runs before the next
 * assertion. Answers from the network are awaited with TestBackend.waitFor, and dialogMessage
 * reads the message of the newest dialog still showing.
 */
package taldato.dianbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import backend.Backend;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.taldato.LicenseAgreementFragment;
import taldato.dianbao.taldato.LoginAltFragment;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.taldato.MainFragment;
import taldato.dianbao.taldato.RegisterAltFragment;

/** Log in, register by e-mail, the licence and the version check. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {
    private Backend backend;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        backend = TestBackend.get();
        activity = TestBackend.startApp();
    }

    /**
     * The fragment in the main container tells which screen is up; tests compare its class.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idles for zero time after the click so work the click queued can run before the caller
        // checks the screen.
        TestBackend.idleFor(0);
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is no longer showing, so waitFor can
        // poll it for a dialog appearing; otherwise the text of the dialog's standard message
        // view.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void registerByEmail() throws Exception {
        // On the first screen this button opens the registration screen; on that screen a button
        // with the same id submits the form.
        click(R.id.registerButton);
        assertTrue(screen() instanceof RegisterAltFragment);
        type(R.id.nickNameEditText, "Lily");
        type(R.id.loginEditText, "lily@example.com");
        type(R.id.passwordEditText, "secret1");

        click(R.id.registerButton);
        // The terms box starts unchecked, so this submit is refused with a toast.
        assertEquals("请阅读并同意", ShadowToast.getTextOfLatestToast());

        ((CheckBox) activity.findViewById(R.id.termsCheckBox)).setChecked(true);
        // With the terms accepted, an address with nothing after the @ must be refused by the app
        // with a dialog.
        type(R.id.loginEditText, "lily@");
        click(R.id.registerButton);
        assertEquals(activity.getString(R.string.email_is_not_valid), dialogMessage());
        // Gives a request that should not have been sent time to reach the backend, so the check
        // below would catch it.
        Thread.sleep(300);
        assertFalse(backend.users.users.containsKey("lily@"));

        type(R.id.loginEditText, "lily@example.com");
        click(R.id.registerButton);
        TestBackend.waitFor(() -> screen() instanceof MainFragment);
        // The nickname typed on the form is stored with the account keyed by its e-mail address.
        assertEquals("Lily", backend.users.users.get("lily@example.com").get("nickName").getAsString());
        assertEquals("lily@example.com", DianbaoApplication.getCurrentLogin());
    }

    @Test
    public void logInAndAgainAtNextStart() throws Exception {
        // Registers the account straight at the backend, so this test covers only logging in.
        TestBackend.post("api2/user/", "{\"email\":\"tom@example.com\",\"nickName\":\"Tom\",\"password\":\"right\",\"inviteCode\":\"\"}");
        StringBuilder loginUrls = new StringBuilder();
        // Keeps the handler route returns for the check path; the wrapper records each request's
        // path and query and hands the request on, so logins still work as before.
        Backend.Route check = backend.route("api2/user/check", null);
        backend.route("api2/user/check", request -> {
            loginUrls.append(request.path).append('?').append(request.query).append('\n');
            return check.handle(request);
        });
        type(R.id.loginEditText, "tom@example.com");
        type(R.id.passwordEditText, "wrong");
        click(R.id.loginButton);
        TestBackend.waitFor(() -> dialogMessage() != null);
        // A wrong password brings up the failure dialog and leaves the login screen in place.
        assertEquals(activity.getString(R.string.login_failed), dialogMessage());
        assertTrue(screen() instanceof LoginAltFragment);

        ShadowDialog.getLatestDialog().dismiss();
        type(R.id.passwordEditText, "right");
        click(R.id.loginButton);
        TestBackend.waitFor(() -> screen() instanceof MainFragment);
        // Puts the original handler back before the restart, so later checks are not recorded.
        backend.route("api2/user/check", check);
        // the password goes in the request's body, in no URL
        assertFalse(loginUrls.toString(), loginUrls.toString().contains("right"));

        // the next start logs the saved account in again
        activity.finish();
        // A second activity on the same app data; idling 2000 ms carries it past the splash, and
        // it must reach the main screen with no login typed.
        MainActivity next = TestBackend.launch();
        TestBackend.idleFor(2000);
        TestBackend.waitFor(() -> next.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
    }

    @Test
    public void licenceFromLoginAndRegisterCopiedOnLongPress() throws Exception {
        // Opens the licence from the login screen; its text begins with the licence title.
        click(R.id.termsButton);
        assertTrue(screen() instanceof LicenseAgreementFragment);
        EditText licence = (EditText) activity.findViewById(R.id.licenseText);
        assertTrue(licence.getText().toString().startsWith("英语神灯用户协议"));
        // A long press copies the whole licence text as the clipboard's first item.
        licence.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(licence.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Back returns to the login screen; the licence must also open from the registration
        // screen.
        activity.onBackPressed();
        TestBackend.idleFor(0);
        click(R.id.registerButton);
        click(R.id.termsButton);
        assertTrue(screen() instanceof LicenseAgreementFragment);
    }

    @Test
    public void versionCheckOffersTheUpdateAndDownloadsIt() throws Exception {
        // Bytes the backend serves as the newest package; the download must write exactly these.
        backend.users.newestApk = "apk from the server".getBytes();
        // A fresh start runs the version check; its dialog has a later-update negative button, and
        // the positive one starts the download.
        TestBackend.launch();
        TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("下次更新", update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File apk = new File(activity.getFilesDir(), "temp.apk"); // the app's own, which other apps cannot change
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 reports the download; the wait ends when its text says the download
        // finished.
        TestBackend.waitFor(() -> {
            Notification n = shadowOf(nm).getNotification(1);
            return n != null && "程序下载完成,点击安装".equals(shadowOf(n).getContentText().toString());
        });
        assertEquals("apk from the server", new String(Files.readAllBytes(apk.toPath())));
        // Tapping the notification opens an intent whose data is the downloaded file's URI.
        assertEquals(Uri.fromFile(apk), shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getData());
        assertTrue(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_READ)); // for the installer
    }
}
