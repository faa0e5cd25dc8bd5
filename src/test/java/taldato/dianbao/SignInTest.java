/*
 * Drives the app from its login screen against the shared test backend. It covers phone
 * registration with an SMS code, an avatar picked from the gallery and its upload, password reset
 * by mail and by SMS, the SMS resend countdown across a stop, and QQ and WeChat sign-in. The
 * @Before method starts a fresh app on the login screen for each test, but the backend and its
 * accounts live on across tests. Accounts therefore use distinct logins, and any test that swaps a
 * backend route puts the old handler back. The helpers set text straight into fields and, after
 * each tap, run the main looper's due tasks so the app's reaction is visible at once.
 */
package taldato.dianbao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import backend.Backend;
import taldato.dianbao.taldato.LoginAltFragment;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.taldato.MainFragment;
import taldato.dianbao.wxapi.WXEntryActivity;

/** Phone registration, the avatar, password reset, QQ and WeChat sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {
    /**
     * Shared by every test in the run: TestBackend.get starts it once, so users and routes changed
     * here are still there for later tests.
     */
    private Backend backend;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        backend = TestBackend.get();
        // startApp logs out, launches MainActivity, dismisses the update dialog and waits out the
        // splash, so each test begins on the login screen.
        activity = TestBackend.startApp();
    }

    /**
     * The fragment now in the main container; tests tell the screens apart by its class, such as
     * MainFragment after a sign-in or LoginAltFragment on the login screen.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idleFor(0) runs the tasks already due on the main looper without moving the clock, so
        // handlers posted by the click have run on return but timers have not.
        TestBackend.idleFor(0);
    }

    private void openRegisterForm(String nickName, String login, String password) {
        // On the login screen this button opens the registration form; the same id then submits
        // it, so the caller's next click on it sends the form, which is only filled here with the
        // terms box ticked.
        click(R.id.registerButton);
        type(R.id.nickNameEditText, nickName);
        type(R.id.loginEditText, login);
        type(R.id.passwordEditText, password);
        ((CheckBox) activity.findViewById(R.id.termsCheckBox)).setChecked(true);
    }

    @Test
    public void registerByPhoneWithTheSmsCode() throws Exception {
        openRegisterForm("Ann", "13800000001", "pw1");
        // Half a second of looper time lets the form react to the phone-number login, after which
        // the SMS code row is expected to show.
        TestBackend.idleFor(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enterCodeLayout).getVisibility());

        click(R.id.sendCodeButton);
        // The button text turning to 60 marks the start of the countdown, shown once the code
        // request was sent; only then does the backend hold the SMS read next.
        TestBackend.waitFor(() -> "60".equals(((Button) activity.findViewById(R.id.sendCodeButton)).getText().toString()));
        String code = backend.lastMessageTo("13800000001");

        // Types a code sure to differ from the real one: 000000 unless the real code is 000000, in
        // which case 111111, so the wrong-code dialog must appear.
        type(R.id.validationCodeEditText, code.equals("000000") ? "111111" : "000000");
        click(R.id.registerButton);
        TestBackend.waitFor(() -> "验证码错误".equals(AccountTest.dialogMessage()));

        type(R.id.validationCodeEditText, code);
        click(R.id.registerButton);
        TestBackend.waitFor(() -> screen() instanceof MainFragment);
        // The account is stored under the phone number, with the number also in its phone field.
        assertEquals("13800000001", backend.users.users.get("13800000001").get("phone").getAsString());
    }

    /** Picks a 4x4 picture from the gallery as the avatar on the register form; answers its bytes. */
    private byte[] pickAvatar() throws Exception {
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so these bytes are exactly the ones the gallery file holds, and the
        // upload test compares the server's copy against them.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(activity.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(png.toByteArray());
        out.close();

        // Tapping the photo opens a chooser dialog; its negative button leads to the gallery,
        // which the code checks by the started intent's action being ACTION_GET_CONTENT.
        click(R.id.photo_imageView);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestBackend.idleFor(0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands the pick request a result pointing at the cached file, as the gallery would; the
        // form must then show it as a bitmap.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(((ImageView) activity.findViewById(R.id.photo_imageView)).getDrawable() instanceof BitmapDrawable);
        return png.toByteArray();
    }

    @Test
    public void avatarFromTheGalleryIsShownAndUploadedWithTheRegistration() throws Exception {
        openRegisterForm("Pia", "pia@example.com", "pw2");
        byte[] png = pickAvatar();
        // A one-element array lets the lambda below record the upload URL, since a local variable
        // a lambda captures must be effectively final.
        String[] uploadUrl = new String[1];
        // Setting the route to null answers the handler in place before, kept here so the wrapper
        // can delegate to it and so it can be restored afterwards.
        Backend.Route upload = backend.route("api2/user/uploadPhoto", null);
        backend.route("api2/user/uploadPhoto", request -> {
            uploadUrl[0] = request.path + "?" + request.query;
            // Delegates to the saved handler, so the upload is stored as usual and the photo field
            // appears on the account.
            return upload.handle(request);
        });

        click(R.id.registerButton);
        TestBackend.waitFor(() -> screen() instanceof MainFragment);
        // The upload goes after the main screen shows, so the test waits for the account's photo
        // field rather than for the screen.
        TestBackend.waitFor(() -> backend.users.users.get("pia@example.com").has("photo"));
        // Puts the unwrapped handler back, since the backend and its routes outlive this test.
        backend.route("api2/user/uploadPhoto", upload);
        // the password goes in the upload's body, in no URL
        assertFalse(uploadUrl[0], uploadUrl[0].contains("pw2"));
        JsonObject user = backend.users.users.get("pia@example.com");
        // Downloads the stored photo by the file name the server saved; the bytes must equal the
        // PNG written to the gallery file, so the app sent the file unchanged.
        InputStream in = new URL(backend.url + "/smtweb/api2/user/downloadPhoto?fileName=" + user.get("photo").getAsString()).openStream();
        ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; )
            uploaded.write(b);
        assertArrayEquals(png, uploaded.toByteArray());
    }

    @Test
    public void refusedAvatarUploadIsReportedOnTheProfile() throws Exception {
        // Holds the upload handler back until the profile tab is open, so the refusal reaches the
        // app while the profile screen shows.
        java.util.concurrent.CountDownLatch profileOpen = new java.util.concurrent.CountDownLatch(1);
        // The handler runs on a server thread and blocks in await, then answers a result of false,
        // which the app must report in a dialog on the profile.
        Backend.Route upload = backend.route("api2/user/uploadPhoto", request -> {
            profileOpen.await();
            return "{\"result\":false}";
        });
        try {
            openRegisterForm("Pat", "pat@example.com", "pw3");
            pickAvatar();
            click(R.id.registerButton);
            TestBackend.waitFor(() -> screen() instanceof MainFragment);
            click(R.id.rb_profileTabView);
            TestBackend.waitFor(() -> activity.profileMainAltFragment != null);
            // profileMainAltFragment is set once the profile tab's fragment exists; only then is
            // the waiting upload let go.
            profileOpen.countDown();
            TestBackend.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                    && "头像上传失败".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        } finally {
            // Releases a handler still waiting if the test failed early; counting down a latch
            // already at zero does nothing, so this second call is harmless before the earlier
            // handler is restored.
            profileOpen.countDown();
            backend.route("api2/user/uploadPhoto", upload);
        }
    }

    @Test
    public void resetForgottenPasswordByEmail() throws Exception {
        // Makes the account directly on the backend, the way the app registers one, so the test
        // starts from the login screen with a known password.
        TestBackend.post("api2/user/", "{\"email\":\"eve@example.com\",\"nickName\":\"Eve\",\"password\":\"lost\",\"inviteCode\":\"\"}");
        click(R.id.tv_forget);
        click(R.id.bt_emil);
        type(R.id.et_emil, "eve@example.com");
        click(R.id.tv_send);
        TestBackend.waitFor(() -> "邮件已发送成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The mail to the address carries the account's existing password, so reset by mail gives
        // back the old password rather than setting a new one.
        assertTrue(backend.lastMessageTo("eve@example.com").contains("lost"));
        TestBackend.idleFor(0);
        assertTrue(screen() instanceof LoginAltFragment);
    }

    @Test
    public void resetForgottenPasswordBySms() throws Exception {
        // The phone number goes in the email field, and the backend keys the account by it, as the
        // later lookup by number shows.
        TestBackend.post("api2/user/", "{\"email\":\"13900000002\",\"nickName\":\"Max\",\"password\":\"old\",\"inviteCode\":\"\"}");
        click(R.id.tv_forget);
        click(R.id.bt_phone);
        type(R.id.et_phone, "13900000002");
        click(R.id.tv_sendCode);
        // The next button gets its click listener only once the code was sent, so this marks that
        // the SMS read next exists.
        TestBackend.waitFor(() -> shadowOf(activity.findViewById(R.id.tv_next)).getOnClickListener() != null);
        type(R.id.et_phoneCode, backend.lastMessageTo("13900000002"));
        type(R.id.et_newpwd, "new");
        click(R.id.tv_next);
        TestBackend.waitFor(() -> screen() instanceof LoginAltFragment);
        assertEquals("new", backend.users.users.get("13900000002").get("password").getAsString());

        // Signing in with the new password is the last proof that the backend now holds it.
        type(R.id.loginEditText, "13900000002");
        type(R.id.passwordEditText, "new");
        click(R.id.loginButton);
        TestBackend.waitFor(() -> screen() instanceof MainFragment);
    }

    @Test
    public void smsCodeCanBeAskedAgainAfterTheAppWasAway() throws Exception {
        TestBackend.post("api2/user/", "{\"email\":\"13900000003\",\"nickName\":\"Lou\",\"password\":\"old\",\"inviteCode\":\"\"}");
        click(R.id.tv_forget);
        click(R.id.bt_phone);
        type(R.id.et_phone, "13900000003");
        click(R.id.tv_sendCode);
        TestBackend.waitFor(() -> shadowOf(activity.findViewById(R.id.tv_next)).getOnClickListener() != null);
        // Pauses and stops the activity, lets 5 s of looper time pass while it is away, then
        // restarts and resumes it.
        TestBackend.running.pause().stop();
        TestBackend.idleFor(5000);
        TestBackend.running.restart().resume();
        // Another 60 s brings the total to 65 s, past the 60 s countdown seen at registration; the
        // send view must read the resend text and take taps again even though the count ran across
        // a stop.
        TestBackend.idleFor(60000);
        TextView sendCode = (TextView) activity.findViewById(R.id.tv_sendCode);
        assertEquals("重新发送", sendCode.getText().toString());
        assertTrue(sendCode.isClickable());
    }

    @Test
    public void logInWithQqAndWithWeChat() throws Exception {
        // The QQ button signs in with no form; the new account is found by the login the app saved
        // under key login in the dianbao preferences, and must be registered as type qq.
        click(R.id.loginQqImageButton);
        TestBackend.waitFor(() -> screen() instanceof MainFragment);
        assertEquals("qq", backend.users.users.get(activity.getSharedPreferences("dianbao", 0).getString("login", "")).get("registType").getAsString());

        // A second app start logs out again, so the WeChat path also begins from the login screen.
        MainActivity next = TestBackend.startApp();
        next.findViewById(R.id.loginWXImageButton).performClick();
        // The WeChat button leaves an intent as the next started activity; building
        // WXEntryActivity with it plays the reply WeChat would send back into the app.
        Intent fromWeChat = shadowOf(next.getApplication()).getNextStartedActivity();
        assertNotNull(fromWeChat);
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup();
        TestBackend.waitFor(() -> next.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
        String login = next.getSharedPreferences("dianbao", 0).getString("login", "");
        // A WeChat account gets a login beginning with wx_ and the default WeChat-user nickname.
        assertTrue(login.startsWith("wx_"));
        assertEquals("微信用户", backend.users.users.get(login).get("nickName").getAsString());
    }
}
