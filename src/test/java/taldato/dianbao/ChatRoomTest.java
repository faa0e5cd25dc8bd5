/*
 * Tests the live-class room, ChatRoomActivity, under Robolectric against the test backend, with an
 * ImPeer taking the other side of the class and recording what it hears and its media events.
 * Setup registers a back and a front camera and grants camera and microphone permissions. teach
 * and attend create accounts and a room on the backend, log the app in, walk from the main screens
 * to the room, and build the room activity from the intent the main screen started; tests then
 * click room views and wait with until. What the app sends is checked against the prefixes the
 * peer heard, and the peer's messages drive the room. Teardown stops the room activity, closes the
 * peer and logs out, so the next test starts without a saved login.
 */
package taldato.dianbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import backend.Backend;
import backend.LiveApi;
import backend.ProductApi;
import taldato.dianbao.netease.DemoCache;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.taldato.MainFragment;
import taldato.dianbao.taldato.activity.DesActivity;
import taldato.dianbao.taldato.activity.LiveFinishedActivity;
import taldato.dianbao.taldato.chatroom.meeting.activity.ChatRoomActivity;
import taldato.dianbao.taldato.chatroom.meeting.activity.PayCoinActivity;
import taldato.dianbao.view.TuyaView;

/** The live class's room, entered from the live-class screens: a teacher or student of the app, the other side played by an ImPeer. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest extends AppTest {
    private Backend backend;
    private MainActivity main;
    /**
     * Null until a test enters the room; teardown winds the activity down only when it was built.
     */
    private ActivityController<ChatRoomActivity> controller;
    private ChatRoomActivity room;
    /**
     * The backend's record of the room in use; tests read its status, present list, pages and
     * files.
     */
    private LiveApi.Room live;
    /**
     * The other side of the class; null until teach or attend makes it.
     */
    private ImPeer peer;

    @Before
    public void setUp() {
        backend = TestBackend.get();
        // Two cameras, back at index 0 and front at 1, so the room has one of each facing to open
        // and switch between.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Both permissions are granted up front so the room can use camera and microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        if (peer != null)
            peer.close();
        // Clears the saved login, which the next test's start would otherwise pick up.
        UserManager.getInstance().LogoutUser();
    }

    // An account on the backend with that much gold
    private JsonObject account(String nickName, int golds) throws Exception {
        // nanoTime keeps every address unique, so accounts made in one run never collide.
        String name = "u" + System.nanoTime() + "@example.com";
        TestBackend.post("api2/user/", "{\"email\":\"" + name + "\",\"nickName\":\"" + nickName + "\",\"password\":\"secret\",\"inviteCode\":\"\"}");
        JsonObject user = backend.users.users.get(name);
        // Sets the gold balance straight on the stored account after registration.
        user.addProperty("golds", golds);
        return user;
    }

    // Logs in through the app, then starts it again on the saved login: the live-class tab shows
    private void logIn(JsonObject user) throws Exception {
        // The first start logs in through QQWXWBlogin with the account's name, nickname and the
        // password given at creation.
        MainActivity first = TestBackend.launch();
        Bundle login = new Bundle();
        login.putString("name", user.get("name").getAsString());
        login.putString("nickName", user.get("nickName").getAsString());
        login.putString("password", "secret");
        login.putString("inviteCode", "");
        first.QQWXWBlogin(login);
        until(() -> first.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
        // A second start picks up the saved login; waiting for checkVersion and then idling 2000
        // ms carries it past the splash onto the main screen.
        main = TestBackend.launch();
        until(() -> main.checkVersion);
        TestBackend.idleFor(2000);
    }

    /** I open my class from my schedule; a student (the peer) comes in. */
    private void teach() throws Exception {
        logIn(account("王老师", 0));
        // The room is made for my own user id, read after login, so it shows in my schedule.
        live = backend.live.addRoom(UserManager.getInstance().getUser().userId, "Class " + System.nanoTime(), 20, 0);
        main.findViewById(R.id.schedule_button).performClick();
        // Waits until the schedule screen is shown and lists exactly the one room just made.
        until(() -> main.findViewById(R.id.no_tv) != null && ((ListView) main.findViewById(R.id.listView)).getCount() == 1);
        ListView list = (ListView) main.findViewById(R.id.listView);
        // Clicks row 0 with a view the list's adapter builds for it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        enterRoom();
        // creator is set once the room knows its teacher; only then does the student peer come in.
        until(() -> room.creator != null);
        peer = new ImPeer(account("小明", 0).get("id").getAsString()).attend(live.roomId);
    }

    /** A teacher (the peer) runs a class; I enter it from the course list. */
    private void attend(int golds, LiveApi.LiveFile... files) throws Exception {
        JsonObject teacher = account("李老师", 0);
        live = backend.live.addRoom(teacher.get("id").getAsInt(), "Class " + System.nanoTime(), 20, 0);
        // Status 1 is the value the teacher test finds once a teacher has opened the room.
        live.status = 1;
        live.files.addAll(Arrays.asList(files));
        peer = new ImPeer(teacher.get("id").getAsString()).teach(live.roomId);
        logIn(account("小红", golds));
        ListView list = (ListView) main.findViewById(R.id.listView);
        // One-element array so the lambda can hand the found position out; each poll searches the
        // list again until a row's subject is this room's name, and with several matches the last
        // wins.
        int[] row = {-1};
        until(() -> {
            for (int i = 0; i < list.getCount(); i++)
                if (live.roomName.equals(text(list.getAdapter().getView(i, null, list), R.id.subject)))
                    row[0] = i;
            return row[0] >= 0;
        });
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        enterRoom();
    }

    private void enterRoom() throws Exception {
        // Robolectric records the started activity without running it; the test builds the room
        // from that intent, and setup takes it through create, start and resume.
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup();
        room = controller.get();
        // The room is ready once one video render sits in the master video layout.
        until(() -> ((ViewGroup) view(R.id.master_video_layout)).getChildCount() == 1);
    }

    private View view(int id) {
        return room.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(room.getWindow().getDecorView(), id);
    }

    private boolean heard(String text) {
        // Prefix match, so a check need not know what follows the text in the message.
        return peer.heard.stream().anyMatch(h -> h.startsWith(text));
    }

    private static String me() {
        // The account DemoCache holds for the app, compared with accounts in the peer's messages.
        return DemoCache.getAccount();
    }

    // Runs the app's main looper and clock until the condition holds (at most 10 s)
    private static void until(Callable<Boolean> condition) throws Exception {
        // Real time bounds the wait at 10 s; each round moves the main looper's clock 20 ms and
        // sleeps 10 ms so background threads and the peer get to run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static byte[] png(int size) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An all-black square of the given size; the board test tells pages apart by width, 4 or
        // 6.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    @Test
    public void teacherOpensTheClassAndShowsOwnVideo() throws Exception {
        teach();
        // For the teacher the master layout holds the SDK's render for my own account, no gift bar
        // shows and the backend has the room at status 1.
        assertSame(AVChatManager.getInstance().getSurfaceRender(me()), ((ViewGroup) view(R.id.master_video_layout)).getChildAt(0));
        assertEquals(View.GONE, view(R.id.gift_ll).getVisibility());
        assertEquals(1, live.status);
    }

    @Test
    public void studentSeesTheTeachersVideo() throws Exception {
        attend(0);
        // The student sees the teacher's render in the master layout and a hang-up control, and
        // the backend lists the student as present.
        assertEquals(peer.account, room.creator);
        assertSame(AVChatManager.getInstance().getSurfaceRender(peer.account), ((ViewGroup) view(R.id.master_video_layout)).getChildAt(0));
        assertEquals(View.VISIBLE, view(R.id.hangup_ll).getVisibility());
        assertTrue(live.present.contains(me()));
    }

    @Test
    public void chatWithTheClass() throws Exception {
        attend(0);
        until(() -> view(R.id.message_edit) != null);
        click(R.id.message_button);
        // The message button opens the keyboard area; the sent text reaches the peer followed by a
        // '|'.
        assertEquals(View.VISIBLE, view(R.id.keyboard_rl).getVisibility());
        ((EditText) view(R.id.message_edit)).setText("老师好");
        click(R.id.send_message_button);
        until(() -> heard("老师好|"));

        // The peer's chat text; the list's second row, after my own message, shows 老师, the peer's
        // nickname, a colon and the text.
        peer.say(live.roomId, "请翻到第三页", "");
        ListView messages = (ListView) view(R.id.message_list);
        until(() -> messages.getCount() == 2);
        assertEquals("老师 peer " + peer.account + ": 请翻到第三页", messages.getAdapter().getItem(1));
    }

    @Test
    public void chatTextEndingLikeAGiftShowsAsText() throws Exception {
        attend(0);
        until(() -> view(R.id.message_list) != null);
        // Chat text ending in the Present marker, which also appears in what the peer hears after
        // a gift, must still show as one chat row with the text unchanged.
        peer.say(live.roomId, "谢谢00_+*Present_00", "");
        ListView messages = (ListView) view(R.id.message_list);
        until(() -> messages.getCount() == 1);
        assertEquals("老师 peer " + peer.account + ": 谢谢00_+*Present_00", messages.getAdapter().getItem(0));
    }

    @Test
    public void teacherSeesWhoIsOnlineAndRaisedHandsAndLetsOneSpeak() throws Exception {
        teach();
        // A command 4 to me sets the online count to 1 and shows the student's hand marker in row
        // 1 of the online list; the header then reads 2人.
        peer.say(live.roomId, "", "{\"command\":4,\"to\":\"" + me() + "\"}");
        until(() -> "1".equals(text(R.id.people_counts)));
        click(R.id.online_button);
        assertEquals(View.VISIBLE, view(R.id.framelayout).getVisibility());
        ListView people = (ListView) ((ViewGroup) view(R.id.onlinepeople_layout)).getChildAt(0);
        until(() -> people.getCount() == 2);
        View student = people.getAdapter().getView(1, null, people);
        assertEquals("peer " + peer.account, text(student, R.id.online_nick));
        assertEquals(View.VISIBLE, student.findViewById(R.id.online_hand).getVisibility());
        until(() -> "2人".equals(text(R.id.room_id)));

        // Clicking the student's row sends the peer a command 6 and a command 3 naming the peer,
        // and puts the peer's render in the first video slot.
        people.performItemClick(student, 1, 1);
        until(() -> peer.heard.stream().anyMatch(h -> h.contains("\"command\":6")));
        assertTrue(peer.heard.stream().anyMatch(h -> h.contains("\"command\":3") && h.contains(peer.account)));
        assertSame(AVChatManager.getInstance().getSurfaceRender(peer.account), ((ViewGroup) view(R.id.first_video_layout)).getChildAt(0));
    }

    @Test
    public void studentRaisesHandGoesOnStageAndOff() throws Exception {
        attend(0);
        click(R.id.online_button);
        // For a student the online panel holds a single TextView, not a list; clicking it sends a
        // command 4 naming the teacher peer.
        until(() -> ((ViewGroup) view(R.id.onlinepeople_layout)).getChildAt(0) instanceof TextView);
        ((ViewGroup) view(R.id.onlinepeople_layout)).getChildAt(0).performClick();
        until(() -> peer.heard.stream().anyMatch(h -> h.contains("\"command\":4") && h.contains(peer.account)));

        // The peer answers with a command 3 listing both accounts and a command 6 to me; the
        // dialog's OK puts my own render in the first video slot, and the peer then receives my
        // video packets.
        peer.say(live.roomId, "", "{\"command\":3,\"accounts\":[\"" + peer.account + "\",\"" + me() + "\"]}");
        peer.say(live.roomId, "", "{\"command\":6,\"to\":\"" + me() + "\"}");
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.OK_bn) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.OK_bn).performClick();
        assertSame(AVChatManager.getInstance().getSurfaceRender(me()), ((ViewGroup) view(R.id.first_video_layout)).getChildAt(0));
        until(() -> peer.rtcEvents.contains("onVideoPacket"));

        // Hanging up is confirmed in a second dialog; the peer hears the hang-up message and the
        // first video slot empties.
        click(R.id.hangup_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.hangup_bn).performClick();
        until(() -> heard("llllyyyyllllhhhhnnnn|"));
        assertEquals(0, ((ViewGroup) view(R.id.first_video_layout)).getChildCount());
    }

    @Test
    public void memberCardFollowPrivateMessageAndHomePage() throws Exception {
        attend(0);
        // Waits for the first audience avatar to show before opening the teacher's card.
        until(() -> view(R.id.audience1_iv).getVisibility() == View.VISIBLE);
        click(R.id.teacher_aiv);
        assertEquals(View.VISIBLE, view(R.id.dialog).getVisibility());
        until(() -> "李老师".equals(text(R.id.nickname_textview)) && "0".equals(text(R.id.star)));
        // Following is stored on the backend as the pair me>teacher; the button toggles it, first
        // adding the pair and reading 已关注, then removing it.
        String pair = me() + ">" + peer.account;
        click(R.id.follow_button);
        until(() -> backend.relations.fans.contains(pair));
        assertEquals("已关注", text(R.id.follow_button));
        click(R.id.follow_button);
        until(() -> !backend.relations.fans.contains(pair));

        click(R.id.private_message_button);
        // Private message stores the teacher's id as TeacherId in the config preferences.
        until(() -> room.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("TeacherId", 0) == Integer.parseInt(peer.account));
        click(R.id.homepager_button);
        // Home page starts DesActivity with the teacher's nickname as an extra.
        Intent home = shadowOf(room).getNextStartedActivity();
        assertEquals(DesActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("李老师", home.getStringExtra("nickName"));
    }

    @Test
    public void sendAGiftForGold() throws Exception {
        LiveApi.Present flower = new LiveApi.Present(), car = new LiveApi.Present();
        flower.id = 7;
        flower.presentName = "鲜花";
        flower.cost = 30;
        car.id = 8;
        car.presentName = "跑车";
        car.cost = 500;
        // Exactly these two gifts, costing 30 and 500 gold, against a balance of 100.
        backend.live.presents.clear();
        backend.live.presents.add(flower);
        backend.live.presents.add(car);
        attend(100);
        GridView gifts = (GridView) view(R.id.gift_grid_view);
        until(() -> gifts.getAdapter() != null);
        click(R.id.gift_button);
        assertEquals(View.VISIBLE, view(R.id.gift_layout).getVisibility());
        click(R.id.send_gift_btn);
        // Sending with nothing selected only shows this toast.
        assertEquals("请选择礼物", ShadowToast.getTextOfLatestToast());

        until(() -> gifts.getChildCount() == 2);
        // Selecting the first gift shows its check mark. Sending it takes 30 gold, 100 - 30 = 70,
        // shown on screen, in the app's user and on the backend. It plays one animation and sends
        // the peer the gift message.
        gifts.performItemClick(gifts.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, gifts.getChildAt(0).findViewById(R.id.image_check).getVisibility());
        click(R.id.send_gift_btn);
        until(() -> "70".equals(text(R.id.gold_coincount_tv)));
        assertEquals(70, UserManager.getInstance().getUser().golds);
        JsonObject me = backend.users.users.get(UserManager.getInstance().getUser().name);
        assertEquals(70, me.get("golds").getAsInt());
        assertEquals(1, ((ViewGroup) view(R.id.gift_animation_view)).getChildCount());
        until(() -> heard("000_+*Present_00|"));

        // not enough gold: the server's error shows, no gold is taken
        gifts.performItemClick(gifts.getChildAt(1), 1, 1);
        // The 500-gold gift costs more than the 70 left: the backend's error is toasted and the
        // balance stays 70.
        click(R.id.send_gift_btn);
        until(() -> "金币不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("70", text(R.id.gold_coincount_tv));
    }

    @Test
    public void teacherDrawsTurnsPagesUndoesAndClears() throws Exception {
        teach();
        // Two board pages, 4 and 6 pixels wide, so the shown background's width tells which page
        // is up.
        live.pages.add(png(4));
        live.pages.add(png(6));
        click(R.id.ib_baiban);
        until(() -> view(R.id.fl_boardcontainer) != null);
        TuyaView board = (TuyaView) ((ViewGroup) view(R.id.fl_boardcontainer)).getChildAt(0);
        // One stroke is sent to the peer as an End message and kept as one path.
        draw(board);
        until(() -> heard("______End  "));
        assertEquals(1, board.paths.size());

        BitmapDrawable[] shown = new BitmapDrawable[1];
        until(() -> view(R.id.iv_canvs_bg) != null && (shown[0] = (BitmapDrawable) ((android.widget.ImageView) view(R.id.iv_canvs_bg)).getDrawable()) != null
                && shown[0].getBitmap().getWidth() == 4);
        // Down to page 2 sends Next ;1; a second down on the last page sends nothing, so only one
        // Next is heard before up sends Last ;0.
        click(R.id.tv_canvas_down);
        until(() -> heard("______Next ;1|"));
        click(R.id.tv_canvas_down); // past the last page: stays there
        click(R.id.tv_canvas_up);
        until(() -> heard("______Last ;0|"));
        assertEquals(1, peer.heard.stream().filter(h -> h.startsWith("______Next")).count());
        // Undo sends Step and drops the one path; a new stroke followed by delete sends Clear and
        // leaves no paths.
        click(R.id.tv_canvas_cancel);
        until(() -> heard("______Step |"));
        assertEquals(0, board.paths.size());
        draw(board);
        click(R.id.tv_canvas_del);
        until(() -> heard("______Clear|"));
        assertEquals(0, board.paths.size());

        // left on page 2, a board opened again starts on page 1 and steps to page 2
        click(R.id.tv_canvas_down);
        click(R.id.iv_canvas_close);
        click(R.id.ib_baiban);
        until(() -> view(R.id.iv_canvs_bg) != null && ((android.widget.ImageView) view(R.id.iv_canvs_bg)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((android.widget.ImageView) view(R.id.iv_canvs_bg)).getDrawable()).getBitmap().getWidth() == 4);
        click(R.id.tv_canvas_down);
        // Three Next ;1 in all: the first page turn, the one before closing, and this one.
        until(() -> peer.heard.stream().filter(h -> h.startsWith("______Next ;1")).count() == 3);
    }

    private static void draw(View board) {
        // A single stroke from (10,10) to (40,60): down, move and up events, all stamped with the
        // same time.
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 60, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 40, 60, 0));
    }

    @Test
    public void studentBoardFollowsTheTeacher() throws Exception {
        attend(0);
        click(R.id.ib_baiban);
        until(() -> view(R.id.fl_boardcontainer) != null);
        TuyaView board = (TuyaView) ((ViewGroup) view(R.id.fl_boardcontainer)).getChildAt(0);
        // The student's board has no delete button, and strokes drawn there are not sent to the
        // peer.
        assertEquals(View.GONE, view(R.id.tv_canvas_del).getVisibility());
        draw(board);
        // The teacher's End message carries a stroke's points and adds one path to the student's
        // board; Clear empties it.
        peer.say(live.roomId, "______End  10.0,100.0,200.0;20.0,150.0,250.0;", "");
        until(() -> board.paths.size() == 1);
        peer.say(live.roomId, "______Clear", "");
        until(() -> board.paths.isEmpty());
        assertFalse(heard("______End"));
    }

    @Test
    public void courseFilesDownloadAndReadPageByPage() throws Exception {
        LiveApi.LiveFile handout = new LiveApi.LiveFile();
        handout.fileName = "unit" + System.nanoTime();
        handout.fileDesc = "第一单元讲义";
        handout.fileType = "pdf";
        // A minimal two-page PDF with 200 by 200 pages, kept byte for byte by ISO-8859-1.
        handout.data = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
        attend(0, handout);
        // The file count shows 1 once the course file is listed.
        until(() -> "1".equals(text(R.id.tv_live_filecount)));
        click(R.id.rl_live_file);
        ListView files = (ListView) view(R.id.lv_files);
        until(() -> files.getChildCount() == 1);
        View row = files.getChildAt(0);
        assertEquals("第一单元讲义", text(row, R.id.tv_file_name));
        files.performItemClick(row, 0, 0);
        // Opening a file not yet downloaded only shows this toast.
        assertEquals("该文件没有被下载，请下载", ShadowToast.getTextOfLatestToast());

        click(R.id.iv_pdf_close);
        click(R.id.rl_live_file);
        // The row's download icon fetches the file into pdf/download under the app's files as its
        // name plus .pdf, and the row then reads 下载完毕.
        row.findViewById(R.id.iv_download_file).performClick();
        until(() -> "下载完毕".equals(text(row, R.id.tv_loading)));
        assertTrue(new File(room.getFilesDir(), "pdf/download/" + handout.fileName + ".pdf").exists());
        // A downloaded file opens in the PDF panel at 1/2; the page button moves it to 2/2.
        files.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, view(R.id.fl_pdf).getVisibility());
        assertEquals("1/2", text(R.id.tv_file_countent));
        click(R.id.pdf_file_pdf);
        assertEquals("2/2", text(R.id.tv_file_countent));
    }

    @Test
    public void aDownloadShowsOnItsOwnFileOnlyWhenTheListScrolls() throws Exception {
        LiveApi.LiveFile[] handouts = new LiveApi.LiveFile[30];
        for (int i = 0; i < handouts.length; i++) {
            handouts[i] = new LiveApi.LiveFile();
            handouts[i].fileName = "part" + i + "_" + System.nanoTime();
            handouts[i].fileDesc = "讲义 " + i;
            handouts[i].fileType = "pdf";
            handouts[i].data = "%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1);
        }
        attend(0, handouts);
        until(() -> "30".equals(text(R.id.tv_live_filecount)));
        java.util.concurrent.CountDownLatch sent = new java.util.concurrent.CountDownLatch(1);
        // Holds the download of file 0 until the latch opens, at most 10 s, so it is still running
        // while the list scrolls.
        backend.route("live/file/" + live.id + "/0", request -> {
            sent.await(10, java.util.concurrent.TimeUnit.SECONDS);
            return handouts[0].data;
        });
        click(R.id.rl_live_file);
        ListView files = (ListView) view(R.id.lv_files);
        until(() -> files.getChildCount() > 0);
        View row = files.getChildAt(0);
        row.findViewById(R.id.iv_download_file).performClick();
        // Scrolling to the end and back to 14 makes the list reuse row 0's view for a different
        // file.
        files.setSelection(29);
        until(() -> files.getFirstVisiblePosition() > 0);
        files.setSelection(14); // the first rows' views come back for these files
        until(() -> row.getParent() == files && !"讲义 0".equals(text(row, R.id.tv_file_name)));
        // Lets the download finish while the row shows another file; the reused row must then keep
        // that file's state, with no loading text and the download icon showing.
        sent.countDown();
        until(() -> new File(room.getFilesDir(), "pdf/download/" + handouts[0].fileName + ".pdf").exists());
        TestBackend.idleFor(100);
        assertEquals(View.GONE, row.findViewById(R.id.tv_loading).getVisibility()); // that file is not downloaded
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_download_file).getVisibility());

        // Back at the top, file 0's row shows the finished download.
        files.setSelection(0);
        until(() -> "讲义 0".equals(text(files.getChildAt(0), R.id.tv_file_name)));
        assertEquals("下载完毕", text(files.getChildAt(0), R.id.tv_loading));
    }

    @Test
    public void switchCamera() throws Exception {
        teach();
        List<String> events = new CopyOnWriteArrayList<>();
        // Records each observer call as method name and arguments and returns null; equals answers
        // by identity, so the proxy counts as the same observer when it is removed.
        AVChatStateObserver observer = (AVChatStateObserver) Proxy.newProxyInstance(AVChatStateObserver.class.getClassLoader(),
                new Class[]{AVChatStateObserver.class}, (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0]
                        : events.add(method.getName() + ":" + Arrays.toString(args)) ? null : null);
        AVChatManager.getInstance().observeAVChatState(observer, true);
        try {
            click(R.id.camera_button);
            // Each camera-button click makes the SDK report device event 1110, first with false
            // and then with true.
            until(() -> events.contains("onDeviceEvent:[null, 1110, false]"));
            click(R.id.camera_button);
            until(() -> events.contains("onDeviceEvent:[null, 1110, true]"));
        } finally {
            // Removed in finally so later rooms do not report into this list.
            AVChatManager.getInstance().observeAVChatState(observer, false);
        }
    }

    private void leave() throws Exception {
        // Back asks for confirmation; the positive button leaves, and the room finishes.
        click(R.id.back_arrow);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> room.isFinishing());
    }

    @Test
    public void studentLeavesAndTheServerIsTold() throws Exception {
        attend(0);
        leave();
        // After the student leaves, the backend drops the student from the room's present list.
        until(() -> !live.present.contains(me()));
    }

    @Test
    public void teacherClosesTheRoomAndSeesTheFinishedPage() throws Exception {
        teach();
        leave();
        // Closing as teacher starts LiveFinishedActivity with the room id, and the backend sets
        // the room status to 2.
        Intent finished = shadowOf(room).getNextStartedActivity();
        assertEquals(LiveFinishedActivity.class.getName(), finished.getComponent().getClassName());
        assertEquals(live.roomId, finished.getStringExtra("roomId"));
        until(() -> live.status == 2);
    }

    @Test
    public void topUpCoinsGoesToWeChatPayAndStaysUnpaid() throws Exception {
        // A 60-coin pack for 6, added to the backend's products; the student enters with 30 gold.
        ProductApi.Product pack = new ProductApi.Product();
        pack.id = "p" + System.nanoTime();
        pack.name = "60金币";
        pack.coins = 60;
        pack.price = 6;
        backend.products.products.add(pack);
        attend(30);
        click(R.id.pay_button);
        Intent intent = shadowOf(room).getNextStartedActivity();
        assertEquals(PayCoinActivity.class.getName(), intent.getComponent().getClassName());
        // The pay screen is built from the intent the room started and shows the balance of 30.
        Activity pay = Robolectric.buildActivity(PayCoinActivity.class, intent).setup().get();
        assertEquals("30", text(pay.getWindow().getDecorView(), R.id.tv_counts));
        ListView products = (ListView) pay.findViewById(R.id.listView);
        until(() -> products.getCount() == backend.products.products.size());
        int at = backend.products.products.indexOf(pack);
        // The pack's row is found at its index in the backend list and shows 60 coins and ￥6;
        // clicking it opens the pay popup.
        View row = products.getAdapter().getView(at, null, products);
        assertEquals("60", text(row, R.id.gola_coin_count));
        assertEquals("￥6", text(row, R.id.price));
        products.performItemClick(row, at, at);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.ll_payconactt_popu).getVisibility());

        // Cleared so the first recorded WeChat pay request is this test's.
        WXAPIFactory.payRequests.clear();
        pay.findViewById(R.id.weixin_button).performClick();
        until(() -> !WXAPIFactory.payRequests.isEmpty());
        // The newest order carries the request's prepay id, the pack and my user id, and stays
        // unpaid, so the backend's gold is still 30.
        ProductApi.Order order = backend.products.orders.get(backend.products.orders.size() - 1);
        assertEquals(order.prepayId, WXAPIFactory.payRequests.get(0).prepayId);
        assertEquals(pack.id, order.productId);
        assertEquals(UserManager.getInstance().getUser().userId, order.userId);
        assertFalse(order.paid);
        assertEquals(30, backend.users.users.get(UserManager.getInstance().getUser().name).get("golds").getAsInt());
    }
}
