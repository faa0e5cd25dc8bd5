/*
 * Tests the app's IM features end to end. Accounts are registered through the backend's user API
 * and logged in through the real login screen, and the other side of each chat or call is an
 * ImPeer connected to the backend's IM server. Each activity the app launches is taken from the
 * shadow application's queue of started intents and built with Robolectric, so a test follows the
 * user from screen to screen. setUp gives the device a front camera and the camera and audio
 * permissions the call screens use, and tearDown closes whatever peer a test left in the peer
 * field. The main and peer fields are set by the helpers and used by the test that called them.
 */
package taldato.dianbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taldato.dianbao.TestBackend.idleFor;
import static taldato.dianbao.TestBackend.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.ServiceApi;
import taldato.dianbao.netease.CommentsActivity;
import taldato.dianbao.netease.DemoCache;
import taldato.dianbao.netease.RecentenActivity;
import taldato.dianbao.netease.avchat.activity.AVChatActivity;
import taldato.dianbao.netease.red.RedPackageActivity;
import taldato.dianbao.netease.session.MessageActivity;
import taldato.dianbao.netease.smallvideo.Wind;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.taldato.LoginAltFragment;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.taldato.MainFragment;
import taldato.dianbao.taldato.RankMainFragment;

/** The IM side: chats, customer service, the call and its small window, red packets, crash log; the other side is an ImPeer. */
@RunWith(RobolectricTestRunner.class)
public class ImTest extends AppTest {
    private Backend backend;
    private Application app;
    private MainActivity main;
    /**
     * The one peer a test keeps. tearDown closes it, ending its socket and any RTC channel it
     * joined.
     */
    private ImPeer peer;

    @Before
    public void setUp() {
        backend = TestBackend.get();
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera at index 0 and the two permissions granted up front let the call screens
        // open camera and microphone without a prompt.
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        // Some tests make no peer, hence the null check.
        if (peer != null)
            peer.close();
    }

    // An account made the way the app registers one
    private JsonObject account(String nickName) throws Exception {
        // nanoTime makes each e-mail unique, so every call registers a new account. The JSON is
        // built by concatenation, so a nickname must not contain a quote. The result is the
        // backend's own stored user object for that e-mail.
        String name = "im" + System.nanoTime() + "@example.com";
        TestBackend.post("api2/user/", "{\"email\":\"" + name + "\",\"nickName\":\"" + nickName + "\",\"password\":\"pw\",\"inviteCode\":\"\"}");
        return backend.users.users.get(name);
    }

    // My IM account, once logged in
    private static String me() {
        // DemoCache holds the logged-in IM account; peers send to it once logIn has run.
        return DemoCache.getAccount();
    }

    private static String id(JsonObject user) {
        // The user id doubles as the IM account name: peers are opened with it and chat titles
        // show it.
        return user.get("id").getAsString();
    }

    // Logs in through the login screen and opens the profile tab
    private void logIn(JsonObject user) throws Exception {
        // Starts a fresh MainActivity and fills in the login form. It waits for MainFragment,
        // which only appears once login has finished, then waits for the profile tab's service
        // button so callers can use it at once.
        main = TestBackend.startApp();
        ((EditText) main.findViewById(R.id.loginEditText)).setText(user.get("name").getAsString());
        ((EditText) main.findViewById(R.id.passwordEditText)).setText("pw");
        main.findViewById(R.id.loginButton).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
        main.findViewById(R.id.rb_profileTabView).performClick();
        waitFor(() -> main.findViewById(R.id.bt_service) != null);
    }

    // Builds the activity the app started last, of that class
    private <T extends Activity> T started(Class<T> type) throws Exception {
        // getNextStartedActivity takes the intent off the queue, so repeated calls hand out
        // launches in order. The builder's setup runs the activity's normal create, start and
        // resume calls.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view straight from the adapter with no recycled view. This reflects
        // the adapter's data even though the list is never laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    // A teacher of the customer service, played by a peer; I choose the teacher and the chat opens
    private MessageActivity chatWithServiceTeacher() throws Exception {
        JsonObject teacher = account("王老师");
        String name = "王老师" + System.nanoTime();
        // Registers the account as a service teacher. The unique display name lets the row be
        // found among teachers added by earlier tests. The peer connects as that teacher before
        // the student logs in, and the row is expected to show the online icon.
        backend.service.addTeacher(teacher.get("id").getAsInt(), name, "英语", "口语辅导", 1, "你好，我是王老师");
        peer = new ImPeer(id(teacher));
        logIn(account("小明"));
        main.findViewById(R.id.bt_service).performClick();
        idleFor(0);
        ListView teachers = list(main, R.id.lv_service);
        int[] position = {-1};
        // The teacher list fills in later and holds other teachers too, so the check scans every
        // row for "英语(name)" until it appears. The one-element array lets the lambda report the
        // position.
        waitFor(() -> {
            for (int i = 0; teachers.getAdapter() != null && i < teachers.getAdapter().getCount(); i++)
                if (text(row(teachers, i).findViewById(R.id.tv_service)).equals("英语(" + name + ")"))
                    position[0] = i;
            return position[0] >= 0;
        });
        View teacherRow = row(teachers, position[0]);
        assertEquals("口语辅导", text(teacherRow.findViewById(R.id.tv_wordk)));
        assertEquals(R.drawable.online, shadowOf(((ImageView) teacherRow.findViewById(R.id.iv_teacher_state)).getDrawable()).getCreatedFromResId());
        teachers.performItemClick(teacherRow, position[0], 0);
        return started(MessageActivity.class);
    }

    // From the chat with the teacher, the video call; the teacher's phone rings
    private AVChatActivity call(MessageActivity chat) throws Exception {
        chat.findViewById(R.id.bt_call).performClick();
        AVChatActivity call = started(AVChatActivity.class);
        // The peer's reader thread queues each call frame it hears. Waiting for the queue means
        // the teacher's side has the call before the test goes on.
        waitFor(() -> !peer.calls.isEmpty());
        return call;
    }

    @Test
    public void customerServiceSendsTheTeachersWelcomeAndOpensTheChat() throws Exception {
        MessageActivity chat = chatWithServiceTeacher();
        assertEquals(peer.account, text(chat.findViewById(R.id.tv_layouttitle_title)));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.bt_call).getVisibility()); // a service teacher may be called
        ListView messages = list(chat, R.id.lv_message);
        // The teacher's welcome text must arrive as the chat's only message.
        waitFor(() -> messages.getAdapter().getCount() == 1);
        assertEquals("你好，我是王老师", text(row(messages, 0)));
    }

    @Test
    public void privateMessageFromAUsersPageTravelsBothWays() throws Exception {
        JsonObject bob = account("Bob");
        String name = bob.get("name").getAsString();
        // This changes the backend's stored user object, so Bob's profile as fetched by the app
        // carries the signature the test then waits for.
        bob.addProperty("signature", "hey");
        peer = new ImPeer(id(bob));
        logIn(account("Ann"));
        RankMainFragment.TryOpenPageOfUser(name, "Bob", "");
        waitFor(() -> "hey".equals(text(main.findViewById(R.id.statusTextView)))); // Bob's profile is in
        main.findViewById(R.id.messagesImageButton).performClick();
        MessageActivity chat = started(MessageActivity.class);
        assertEquals(View.GONE, chat.findViewById(R.id.bt_call).getVisibility()); // Bob teaches nothing: no call

        ((EditText) chat.findViewById(R.id.et_message)).setText("hello Bob");
        chat.findViewById(R.id.bt_send).performClick();
        // The peer keeps each one-to-one message as "text|attachment", so a plain text with no
        // attachment ends in "|".
        waitFor(() -> peer.heard.contains("hello Bob|"));
        peer.tell(me(), "text", "hi Ann", "");
        ListView messages = list(chat, R.id.lv_message);
        // Two rows: the sent message first, then the peer's reply at index 1.
        waitFor(() -> messages.getAdapter().getCount() == 2);
        assertEquals("hi Ann", text(row(messages, 1)));
    }

    @Test
    public void rateTheTeacherAfterTheCallNoStarsIsRefused() throws Exception {
        AVChatActivity call = call(chatWithServiceTeacher());
        call.findViewById(R.id.bt_hangup).performClick();
        CommentsActivity rating = started(CommentsActivity.class);
        // Submitting with no stars and no text must only toast and leave the rating screen open.
        rating.findViewById(R.id.tv_service_commit).performClick(); // no stars, no words
        waitFor(() -> "请选择满意度".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(rating.isFinishing());

        ((RatingBar) rating.findViewById(R.id.rb_service_satisfy)).setRating(4);
        ((EditText) rating.findViewById(R.id.et_service_context)).setText("讲得很清楚 & 耐心");
        rating.findViewById(R.id.tv_service_commit).performClick();
        waitFor(rating::isFinishing);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        // The newest comment the backend stored is the last in its list. Its teacherId must equal
        // the peer's account, which is the teacher's user id.
        ServiceApi.Comment comment = backend.service.comments.get(backend.service.comments.size() - 1);
        assertEquals(peer.account, String.valueOf(comment.teacherId));
        assertEquals(UserManager.getInstance().getUser().userId, comment.commenter);
        assertEquals(4, comment.satisfyLevel);
        assertEquals("讲得很清楚 & 耐心", comment.comment);
    }

    @Test
    public void recentChatsLatestFirstAndOneOpens() throws Exception {
        JsonObject bob = account("Bob"), cid = account("Cid");
        logIn(account("Ann"));
        // Bob's peer sends and closes before Cid's opens, so Bob's message is older. With the
        // newest first, Cid is at row 0 and Bob at row 1.
        try (ImPeer bobPeer = new ImPeer(id(bob))) {
            bobPeer.tell(me(), "text", "from Bob", "");
        }
        peer = new ImPeer(id(cid));
        peer.tell(me(), "text", "from Cid", "");
        // Waiting until the SDK lists both contacts makes sure both messages are in before the
        // recent list is built.
        waitFor(() -> NIMClient.getService(MsgService.class).queryRecentContacts().size() == 2);
        main.findViewById(R.id.messagesImageButton).performClick();
        RecentenActivity recent = started(RecentenActivity.class);
        assertEquals("我收到的消息", text(recent.findViewById(R.id.tv_layouttitle_title)));
        // The recent list is a ListView placed as the first child of the fl_recentlist container.
        ListView chats = (ListView) ((ViewGroup) recent.findViewById(R.id.fl_recentlist)).getChildAt(0);
        assertEquals(2, chats.getAdapter().getCount());
        assertEquals(id(cid), text(row(chats, 0).findViewById(android.R.id.text1)));
        assertEquals("from Bob", text(row(chats, 1).findViewById(android.R.id.text2)));

        chats.performItemClick(row(chats, 1), 1, 1);
        MessageActivity chat = started(MessageActivity.class);
        assertEquals(id(bob), text(chat.findViewById(R.id.tv_layouttitle_title)));
        assertEquals("from Bob", text(row(list(chat, R.id.lv_message), 0)));
    }

    @Test
    public void floatingCallWindowShowsTheCallOverTheAppAndGoesWhenTapped() throws Exception {
        AVChatActivity call = call(chatWithServiceTeacher());
        // The peer answers and joins the channel. The loop advances time by idleFor(20) on each
        // check until each video container holds one view.
        peer.answer();
        ViewGroup large = (ViewGroup) call.findViewById(R.id.fl_large), small = (ViewGroup) call.findViewById(R.id.fl_small);
        waitFor(() -> {
            idleFor(20); // the engines' clock
            return large.getChildCount() == 1 && small.getChildCount() == 1;
        });

        // The small button must finish the call screen and start the Wind service. The test builds
        // that service from the started intent, since Robolectric does not run it by itself.
        call.findViewById(R.id.bt_small).performClick();
        assertTrue(call.isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<Wind> wind = Robolectric.buildService(Wind.class, start).create().startCommand(0, 1);
        // The static large surface view must now sit in the floating window's ll_large, and the
        // small one in ll_small.
        View window = MainActivity.largSurfaceView.getRootView();
        assertTrue(window.isAttachedToWindow());
        assertSame(window.findViewById(R.id.ll_large), MainActivity.largSurfaceView.getParent());
        assertSame(window.findViewById(R.id.ll_small), MainActivity.smallSurfaceView.getParent());

        // Tapping the large view must reopen the call screen, take the window off the screen, stop
        // the service from inside, and move the surface back into the new screen's fl_large.
        // Hanging up at the end closes the call.
        window.findViewById(R.id.ll_large).performClick(); // back to the call
        AVChatActivity back = started(AVChatActivity.class);
        assertFalse(window.isAttachedToWindow());
        assertTrue(shadowOf(wind.get()).isStoppedBySelf());
        assertSame(back.findViewById(R.id.fl_large), MainActivity.largSurfaceView.getParent());
        back.findViewById(R.id.bt_hangup).performClick();
    }

    @Test
    public void redPacketShowsInTheChatAndOpensItsPage() throws Exception {
        JsonObject bob = account("Bob");
        logIn(account("Ann"));
        peer = new ImPeer(id(bob));
        // A "custom" message carries the red packet as attachment JSON. The recent list must show
        // it as "[红包]", and its page must show the amount with "元" and the wish.
        peer.tell(me(), "custom", "", "{\"money\":\"8.88\",\"money_des\":\"恭喜发财\"}");
        waitFor(() -> !NIMClient.getService(MsgService.class).queryMessageList(id(bob)).isEmpty());
        main.findViewById(R.id.messagesImageButton).performClick();
        RecentenActivity recent = started(RecentenActivity.class);
        ListView chats = (ListView) ((ViewGroup) recent.findViewById(R.id.fl_recentlist)).getChildAt(0);
        assertEquals("[红包]", text(row(chats, 0).findViewById(android.R.id.text2)));
        chats.performItemClick(row(chats, 0), 0, 0);

        MessageActivity chat = started(MessageActivity.class);
        View packet = row(list(chat, R.id.lv_message), 0).findViewById(R.id.iv_redpackage);
        assertEquals(R.drawable.red_pack_nim, shadowOf(((ImageView) packet).getDrawable()).getCreatedFromResId());
        packet.performClick();
        RedPackageActivity page = started(RedPackageActivity.class);
        assertEquals("8.88元", text(page.findViewById(R.id.tv_money)));
        assertEquals("恭喜发财", text(page.findViewById(R.id.tv_money_des)));
    }

    @Test
    public void crashIsSavedToTheCrashLogAndCountedWhenItRepeats() throws Exception {
        // Mounted external storage is where the crash log under nim/log is written. Each of the
        // two threads ends in an uncaught exception and is joined, so both crashes have been
        // handled before the logs are read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestBackend.startApp();
        for (int i = 0; i < 2; i++) {
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crash.start();
            crash.join();
        }
        // one log for the repeated crash (a stray exception of another thread may have its own log beside it)
        List<File> logs = new ArrayList<>();
        // Only files that mention this exception count. Exactly one is expected, and its first
        // line must carry the count of 2.
        for (File file : new File(Environment.getExternalStorageDirectory(), "nim/log").listFiles())
            if (new String(java.nio.file.Files.readAllBytes(file.toPath())).contains("IllegalStateException: boom"))
                logs.add(file);
        assertEquals(1, logs.size());
        try (BufferedReader log = new BufferedReader(new FileReader(logs.get(0)))) {
            assertEquals("count:2", log.readLine());
        }
    }

    @Test
    public void loggedOutAppGetsNoMessagesTheServerKeepsThemForTheNextLogIn() throws Exception {
        JsonObject bob = account("Bob"), ann = account("Ann");
        peer = new ImPeer(id(bob));
        logIn(ann);
        main.findViewById(R.id.settingsImageButton).performClick();
        idleFor(0);
        ListView settings = list(main, R.id.personset_listview);
        // Row 4 of the settings list is the log-out item. Once it is clicked, the login fragment
        // must replace the main screen.
        settings.performItemClick(row(settings, 4), 4, 4); // log out
        idleFor(0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginAltFragment);

        peer.tell(id(ann), "text", "while away", "");
        // Gives the message half a second to arrive, then checks that nothing was stored for the
        // chat with Bob.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(NIMClient.getService(MsgService.class).queryMessageList(id(bob)).isEmpty());
        logIn(ann);
        // Logging in again must bring exactly the one message the server kept.
        waitFor(() -> NIMClient.getService(MsgService.class).queryMessageList(id(bob)).size() == 1);
    }
}
