/*
 * Robolectric tests that drive the app's live-class screens against a backend object whose rooms
 * each test seeds directly through backend.live. Before each test a fresh account is registered
 * through QQWXWBlogin and its id kept in me, so every room built by room() belongs to the
 * logged-in teacher; startApp then launches the activity again on that saved login. Helpers find a
 * list row by its subject text across the visible ListViews and tag it with its index and owning
 * list so tap can click it. handedOver checks that the next started activity is ChatRoomActivity.
 * Assertions read screen text, drawables, intents and the backend room's bookings, present and
 * status fields.
 */
package taldato.dianbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taldato.dianbao.TestBackend.idleFor;
import static taldato.dianbao.TestBackend.waitFor;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.nimlib.biz.RequestSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.Backend;
import backend.LiveApi;
import imserver.ImServer;
import taldato.dianbao.netease.DemoCache;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.taldato.MainFragment;
import taldato.dianbao.taldato.chatroom.meeting.activity.ChatRoomActivity;

/** Live classes: lists, details, booking, my schedule, entering a room; against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveClassTest extends AppTest {
    private Backend backend;
    private MainActivity activity;
    /**
     * Id of the account registered in logIn; rooms made by room() are owned by it, and sendCode
     * builds the SMS phone number from it.
     */
    private int me;

    // Registers and logs in through the app; each test then starts it again on the saved login
    @Before
    public void logIn() throws Exception {
        backend = TestBackend.get();
        MainActivity first = TestBackend.launch();
        Bundle user = new Bundle();
        // nanoTime makes the login name differ on every run, so each test registers a new account
        // rather than reusing one.
        user.putString("name", "teacher" + System.nanoTime() + "@example.com");
        user.putString("nickName", "王老师");
        user.putString("password", "secret");
        user.putString("inviteCode", "");
        first.QQWXWBlogin(user);
        // The main fragment in the container means the login has finished, so the user id read
        // next belongs to this account.
        waitFor(() -> first.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
        me = UserManager.getInstance().getUser().userId;
    }

    @After
    public void logOut() {
        UserManager.getInstance().LogoutUser();
    }

    // The splash's version check answers before the main tabs come up
    private void startApp() throws Exception {
        activity = TestBackend.launch();
        waitFor(() -> activity.checkVersion);
        // Idles a further 2000 ms after the flag so that timed work posted after the check runs
        // before the test looks at the tabs.
        idleFor(2000);
    }

    private void openDetails(String name) throws Exception {
        tap(name);
        // The book button appearing is taken as the sign that the details screen is shown.
        waitFor(() -> activity.findViewById(R.id.bt_go) != null);
    }

    private String sendCode() throws Exception {
        // "139" plus me zero-padded to eight digits, e.g. me = 42 gives 13900000042, so the
        // backend's message log holds a number only this test's user sends to.
        String phone = String.format("139%08d", me);
        click(R.id.bt_go);
        ((EditText) activity.findViewById(R.id.et_popu_phone)).setText(phone);
        click(R.id.tv_popu_send);
        // The text the backend records for that number is returned as the SMS code;
        // bookASeatWithAnSmsCode types it back in.
        waitFor(() -> backend.lastMessageTo(phone) != null);
        return backend.lastMessageTo(phone);
    }

    // Lets an answer that changes nothing on screen arrive
    private static void settle() throws Exception {
        // Polls through waitFor until half a second of wall-clock time has passed, keeping the app
        // working while it waits.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private LiveApi.Room room(String name, int status, Number price) {
        // 20 is the seat count: the details screen shows "/20", and a room with one booking shows
        // 19 places left.
        LiveApi.Room room = backend.live.addRoom(me, name, 20, price);
        room.status = status;
        // The day is status + 1, so status 0 (booking) gives 2030-01-01, 1 (live) 2030-01-02 and 2
        // (ended) 2030-01-03.
        room.preStartTime = "2030-01-0" + (status + 1) + " 19:00";
        return room;
    }

    // The row of the shown list whose subject is name, once the list has it
    private View row(String name) throws Exception {
        // One-element array so the lambda passed to waitFor can hand back the row it finds.
        View[] found = new View[1];
        waitFor(() -> {
            for (View list : visible(activity.getWindow().getDecorView(), ListView.class))
                for (int i = 0; i < ((ListView) list).getCount(); i++) {
                    // Each row is built fresh from the adapter with no recycled view, so rows
                    // outside the scrolled area are found too; a later match overwrites an earlier
                    // one.
                    View row = ((ListView) list).getAdapter().getView(i, null, (ListView) list);
                    if (name.equals(text(row, R.id.subject))) {
                        found[0] = row;
                        // The tags store the row's position and its ListView under two id keys,
                        // which tap reads back to click the row.
                        row.setTag(R.id.subject, i);
                        row.setTag(R.id.listView, list);
                    }
                }
            return found[0] != null;
        });
        return found[0];
    }

    private void tap(String name) throws Exception {
        View row = row(name);
        ListView list = (ListView) row.getTag(R.id.listView);
        // Clicks the row at its own position, with item id 0.
        list.performItemClick(row, (Integer) row.getTag(R.id.subject), 0);
    }

    private static List<View> visible(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        // A view that is not shown prunes its whole subtree, so lists on hidden tabs are never
        // searched.
        if (!view.isShown())
            return found;
        if (type.isInstance(view))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(visible(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private Intent handedOver(Callable<Boolean> condition) throws Exception {
        // Waits for a started activity, then pops it, so a second handedOver call sees only a
        // later start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), intent.getComponent().getClassName());
        // The backend condition is checked only after the hand-over, when the app's request has
        // been answered.
        assertTrue(condition.call());
        return intent;
    }

    @Test
    public void courseListShowsCoverStatusTimeAndPrice() throws Exception {
        LiveApi.Room booking = room("Grammar booking", 0, 30);
        // A live room shows its startTime rather than the preStartTime room() set.
        room("Grammar live", 1, 0).startTime = "2030-01-05 20:00";
        room("Grammar ended", 2, 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new 4×4 image encoded as PNG; its width of 4 tells the served cover apart from the
        // placeholder.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        booking.cover = png.toByteArray();
        startApp();

        View row = row("Grammar booking");
        ImageView cover = (ImageView) row.findViewById(R.id.teacher_imageview);
        waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 4); // the served cover, not the placeholder
        assertEquals("抢座中", text(row, R.id.room_state));
        assertEquals("2030-01-01 19:00", text(row, R.id.startTimer));
        // A price of 30 shows the charge icon; the free rooms below, with price 0, show
        // free_charge.
        assertEquals(R.drawable.charge, shadowOf(((ImageView) row.findViewById(R.id.permission)).getDrawable()).getCreatedFromResId());
        row = row("Grammar live");
        assertEquals("直播中", text(row, R.id.room_state));
        assertEquals("2030-01-05 20:00", text(row, R.id.startTimer));
        assertEquals(R.drawable.free_charge, shadowOf(((ImageView) row.findViewById(R.id.permission)).getDrawable()).getCreatedFromResId());
        assertEquals("已结束", text(row("Grammar ended"), R.id.room_state));
    }

    @Test
    public void teacherTabListsMyOwnClasses() throws Exception {
        // One booking by user "1" on a 20-seat room, so the tab shows 19 places.
        room("My phonics", 0, 0).bookings.add("1");
        // A room owned by a different user id; the list count of 1 below proves it is left out of
        // the teacher tab.
        backend.live.addRoom(me + 100000, "Someone else's", 10, 0);
        startApp();
        click(R.id.teacherTextView);
        View row = row("My phonics");
        assertEquals("王老师", text(row, R.id.title2));
        assertEquals("19", text(row, R.id.people_number2));
        assertEquals("个名额", text(row, R.id.people_number3));
        assertEquals(1, ((ListView) row.getTag(R.id.listView)).getCount());
    }

    @Test
    public void courseAndTeacherDetails() throws Exception {
        LiveApi.Room room = room("Listening", 0, 30);
        // Both the intro and the tags are split on '#': the intro becomes two lines each ending in
        // "\n", and the tags become two child views.
        room.courseIntro = "Part one#Part two";
        room.organization = "Dianbao";
        room.position = "讲师";
        room.tag = "耐心#幽默";
        room.teacherIntro = "Ten years";
        startApp();
        openDetails("Listening");
        waitFor(() -> "【Listening】".equals(text(R.id.tv_teacher_cursor)));
        assertEquals("30元", text(R.id.tv_teacher_price));
        assertEquals("/20", text(R.id.tv_all_per));
        assertEquals("Dianbao | 讲师", text(R.id.tv_teacher_position));
        assertEquals("Part one\nPart two\n", text(R.id.tv_cursor_injory));
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.ll_teacher_tag)).getChildCount());
        click(R.id.rb_cursorteacher);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_teacher_inter).getVisibility());
        assertEquals("王老师", text(R.id.tv_teacher_name));

        // back on the live tab, 老师 and 课程 switch the lists
        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.teacherTextView) != null);
        click(R.id.teacherTextView);
        // Teacher-list rows carry title2 and course-list rows do not; requiring exactly one
        // visible ListView makes row() search the switched list.
        waitFor(() -> visible(activity.getWindow().getDecorView(), ListView.class).size() == 1 && row("Listening").findViewById(R.id.title2) != null);
        click(R.id.courseTextView);
        waitFor(() -> visible(activity.getWindow().getDecorView(), ListView.class).size() == 1 && row("Listening").findViewById(R.id.title2) == null);
    }

    @Test
    public void bookASeatWithAnSmsCode() throws Exception {
        LiveApi.Room room = room("Speaking", 0, 0);
        startApp();
        openDetails("Speaking");
        String code = sendCode();
        idleFor(1000);
        // After one second the send button shows a countdown of the form "n/90".
        assertTrue(text(R.id.tv_popu_send).endsWith("/90"));

        EditText codeText = (EditText) activity.findViewById(R.id.et_popu_code);
        // Chooses a code that surely differs from the one sent.
        codeText.setText("000000".equals(code) ? "111111" : "000000");
        click(R.id.tv_popu_ok);
        settle();
        // The wrong code leaves the room without a booking.
        assertTrue(room.bookings.isEmpty());

        codeText.setText(code);
        click(R.id.tv_popu_ok);
        waitFor(() -> "抢座成功".equals(text(R.id.bt_go)));
        // Bookings hold user ids as strings.
        assertTrue(room.bookings.contains(me + ""));
        waitFor(() -> activity.findViewById(R.id.ll_popu_success).getVisibility() == View.INVISIBLE);

        activity.onBackPressed();
        openDetails("Speaking");
        // Opening the details again shows the already-booked toast, and the button keeps its
        // booked text.
        waitFor(() -> "您已预约过此课程".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("抢座成功", text(R.id.bt_go));
    }

    @Test
    public void codeTimerRunsOutAndOffersResend() throws Exception {
        room("Reading", 0, 0);
        startApp();
        openDetails("Reading");
        sendCode();
        // The phone field hides while the timer runs; 90 seconds of idling run the timer out and
        // bring it back.
        assertEquals(View.GONE, activity.findViewById(R.id.et_popu_phone).getVisibility());
        idleFor(90000);
        assertEquals("重新发送", text(R.id.tv_popu_send));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_popu_phone).getVisibility());
    }

    @Test
    public void openMyClassAsItsTeacher() throws Exception {
        LiveApi.Room room = room("Evening class", 0, 0);
        ImServer im = new ImServer(0);
        try {
            // the IM log-in, which comes with the chat room
            RequestSender.connect("localhost", im.getPort(), DemoCache.getAccount());
            startApp();
            click(R.id.schedule_button);
            tap("Evening class");
            // Opening one's own booking-state room as its teacher sets the backend status to 1
            // (live) before the chat room starts.
            Intent intent = handedOver(() -> room.status == 1);
            assertEquals(room.roomId, intent.getStringExtra("roomId"));
            // liveId is the room's numeric id as a string; isCreate is true for the teacher.
            assertEquals(room.id + "", intent.getStringExtra("liveId"));
            assertEquals(room.liveNo, intent.getStringExtra("liveNo"));
            assertTrue(intent.getBooleanExtra("isCreate", false));

            // the room exists already: entered all the same
            tap("Evening class");
            handedOver(() -> true);
        } finally {
            // Closes the IM server even when an assertion fails.
            im.close();
        }
    }

    @Test
    public void enterARunningClassAsAStudent() throws Exception {
        LiveApi.Room room = room("Live now", 1, 0);
        startApp();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the tap only shows the network toast; the saved network is put
        // back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap("Live now");
        assertEquals(activity.getString(R.string.network_is_not_available), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        tap("Live now");
        // Without camera and audio permissions the tap asks for them with request code 10.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Pops the start made for the permission dialog, so handedOver below sees the chat room
        // start.
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        tap("Live now");
        // A student's entry adds their id to present, and isCreate is false.
        Intent intent = handedOver(() -> room.present.contains(me + ""));
        assertEquals(room.roomId, intent.getStringExtra("roomId"));
        assertFalse(intent.getBooleanExtra("isCreate", true));
    }

    @Test
    public void upgradeBannerDownloadsTheNewVersion() throws Exception {
        startApp();
        View banner = activity.findViewById(R.id.upgrade_alert_rview);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        // Clicking the banner hides it, and the download it starts posts a notification.
        assertEquals(View.GONE, banner.getVisibility());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
