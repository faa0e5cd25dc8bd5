/*
 * Drives the app's profile tab, other users' pages, the social lists, settings and sync under
 * Robolectric, with every account and its server-side state created through HTTP posts before the
 * app starts. Each test registers uniquely named users with user(), seeds relations or records
 * with as(), then calls logIn(), which launches a fresh activity, logs in and switches to the
 * profile tab. Helpers click views or list rows and then idle the main looper so the screen
 * reacts. Assertions poll with waitFor until asynchronous answers reach the screen, and some read
 * the backend's in-memory maps directly.
 */
package taldato.dianbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taldato.dianbao.TestBackend.idleFor;
import static taldato.dianbao.TestBackend.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import backend.Backend;
import taldato.dianbao.bean.Constant;
import taldato.dianbao.db.SyncActionDataSource;
import taldato.dianbao.db.WordLibraryDataSource;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.taldato.FindPasswordFragment;
import taldato.dianbao.taldato.LoginAltFragment;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.taldato.MainFragment;
import taldato.dianbao.taldato.ProfileOtherAltFragment;
import taldato.dianbao.taldato.RankMainFragment;

/** The profile tab, other users' pages, the social lists, settings and sync, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {
    /**
     * Read by assertions to inspect stored users, word records, the store's price and social
     * rewards, and taken afresh before each test.
     */
    private Backend backend;
    /**
     * Replaced by each logIn, so every helper looks up views in the most recently started
     * activity.
     */
    private MainActivity activity;

    @Before
    public void startBackend() {
        backend = TestBackend.get();
    }

    // An account, made the way the app registers one
    private static String user(String nickName) throws IOException {
        // Uniqueness comes from the lower-cased nickname followed by System.nanoTime, so tests
        // sharing one backend never collide, while nicknames themselves may repeat across tests.
        String name = nickName.toLowerCase() + System.nanoTime() + "@example.com";
        // The JSON is built by concatenation, so nickName must hold no quote or backslash; the
        // password is always "pw", which logIn and as() rely on.
        TestBackend.post("api2/user/", "{\"email\":\"" + name + "\",\"nickName\":\"" + nickName + "\",\"password\":\"pw\",\"inviteCode\":\"\"}");
        return name;
    }

    // What the user does on another device
    private static void as(String name, String action, String json) throws IOException {
        // The account name is sent as both name and email with the fixed password, and json is
        // spliced in as further fields, so it must be bare "key":value pairs with no surrounding
        // braces.
        TestBackend.post(action, "{\"name\":\"" + name + "\",\"email\":\"" + name + "\",\"password\":\"pw\"," + json + "}");
    }

    private void logIn(String name) throws Exception {
        // Each call starts a new app, so a second logIn within a test behaves as a fresh launch
        // under another account.
        activity = TestBackend.startApp();
        ((EditText) activity.findViewById(R.id.loginEditText)).setText(name);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText("pw");
        click(R.id.loginButton);
        // The tab button exists only once the main screen has replaced the login screen.
        waitFor(() -> screen() instanceof MainFragment);
        click(R.id.rb_profileTabView);
        // The followers title button appearing marks the profile tab as built.
        waitFor(() -> activity.findViewById(R.id.peopleFollowMeTitlebutton) != null);
    }

    private Fragment screen() {
        // Used to check which page a navigation step reached.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Running the queued main-looper tasks makes a click's effects, such as fragment
        // transactions, visible before the next step.
        idleFor(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int picture(int id) {
        return picture(activity.getWindow().getDecorView(), id);
    }

    private int picture(View view, int id) {
        ImageView image = (ImageView) view.findViewById(id);
        // Gives the resource id the drawable was created from, or 0 when the view is not visible,
        // so a hidden button never matches an expected drawable.
        return image.getVisibility() == View.VISIBLE ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
    }

    private void item(int listId, int position) {
        click(list(listId), position);
    }

    private static void click(ListView list, int position) {
        // The row view is inflated fresh from the adapter and handed to performItemClick with its
        // position, which fires the list's item click listener as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idleFor(0);
    }

    // An item of the profile tab's menu
    private void menu(int position) throws Exception {
        // The activity's fragment field may be null, or have no view yet, until the tab has been
        // created, hence the wait.
        waitFor(() -> activity.profileMainAltFragment != null && activity.profileMainAltFragment.getView() != null);
        click((ListView) activity.profileMainAltFragment.getView().findViewById(R.id.listView), position);
    }

    // Lets answers that change nothing on screen arrive
    private static void settle() throws Exception {
        long end = System.currentTimeMillis() + 500;
        // Polls until half a second of real time has passed, for replies that change nothing
        // waitFor could observe.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    // The nickname shown by each row of the list
    private String names(int listId) {
        ListView list = list(listId);
        StringBuilder names = new StringBuilder();
        // Rows are inflated from the adapter rather than read off the screen, so rows outside the
        // visible area count too; names are joined by spaces, so "Bob Dan" means two rows in that
        // order.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.nameTextView)).getText()).append(' ');
        return names.toString().trim();
    }

    private View row(int listId, int position) {
        // A fresh row, so clicks on its child buttons go through whatever listeners the adapter
        // attaches.
        return list(listId).getAdapter().getView(position, null, list(listId));
    }

    private static File picture(File file, int size) throws IOException {
        // A square image whose side is the marker tests check later: bitmap width, or file length,
        // which differs between a 4 and a 64 pixel picture.
        Bitmap picture = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Parent folders are created first, since the photo folder may have been removed.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void ownProfileShowsCountsMenuAndBackground() throws Exception {
        // Bob and Cid become Ann's fans and Ann follows Bob, so her profile should show 2
        // followers and 1 followed.
        String ann = user("Ann"), bob = user("Bob"), cid = user("Cid");
        as(bob, "api2/user/becomeFan", "\"starName\":\"" + ann + "\"");
        as(cid, "api2/user/becomeFan", "\"starName\":\"" + ann + "\"");
        as(ann, "api2/user/becomeFan", "\"starName\":\"" + bob + "\"");
        // The profile tab is expected to load this account-named file from the photo folder, which
        // the width of 4 below confirms.
        picture(new File(Constant.LOCAL_PHOTO_PATH + ann + "backgr.jpg"), 4);

        logIn(ann);
        assertEquals("Ann", text(R.id.nickNameTextView));
        waitFor(() -> text(R.id.peopleFollowMeValueTextView).equals("2") && text(R.id.peopleIFollowValueTextView).equals("1"));
        assertEquals(4, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_mine_bg)).getDrawable()).getBitmap().getWidth());
        ListView menu = (ListView) activity.profileMainAltFragment.getView().findViewById(R.id.listView);
        // The menu is expected to have eight rows, with the favourites label first.
        assertEquals(8, menu.getAdapter().getCount());
        assertEquals("我的收藏", ((TextView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void otherUsersPageAddsAndDeletesFriendFollowsAndUnfollows() throws Exception {
        String ann = user("Ann"), bea = user("Bea");
        // Sex 2 and the signature are what the page should show as the girl icon and the status
        // text.
        as(bea, "api2/user/update", "\"nickName\":\"Bea\",\"sex\":2,\"signature\":\"hello\"");
        logIn(ann);
        // Opens the other user's page directly, the same entry a ranking row uses.
        RankMainFragment.TryOpenPageOfUser(bea, "Bea", "");
        waitFor(() -> "hello".equals(text(R.id.statusTextView)));
        assertEquals(R.drawable.girl, picture(R.id.sexImageView));

        waitFor(() -> picture(R.id.followUnfollowImageButton) == R.drawable.follow);
        click(R.id.followUnfollowImageButton);
        // Following Bea raises her follower count from 0 to 1 and swaps the icon; the second click
        // below brings both back.
        waitFor(() -> picture(R.id.followUnfollowImageButton) == R.drawable.unfollow_yellow && text(R.id.peopleFollowMeValueTextView).equals("1"));
        click(R.id.followUnfollowImageButton);
        waitFor(() -> picture(R.id.followUnfollowImageButton) == R.drawable.follow && text(R.id.peopleFollowMeValueTextView).equals("0"));

        waitFor(() -> picture(R.id.addRemoveFriendImageButton) == R.drawable.add_friend);
        click(R.id.addRemoveFriendImageButton);
        // A sent request shows the cancel icon until Bea answers.
        waitFor(() -> picture(R.id.addRemoveFriendImageButton) == R.drawable.cancel_friend);
        as(bea, "api2/user/addFriend", "\"friendName\":\"" + ann + "\""); // Bea accepts
        // Leaving and reopening the page makes it load the friendship again; the open page would
        // still show the pending state.
        activity.onBackPressed();
        RankMainFragment.TryOpenPageOfUser(bea, "Bea", "");
        // Once Bea has added Ann back they are friends, so the button offers deleting the friend.
        waitFor(() -> picture(R.id.addRemoveFriendImageButton) == R.drawable.delete_friend);
        click(R.id.addRemoveFriendImageButton);
        waitFor(() -> picture(R.id.addRemoveFriendImageButton) == R.drawable.add_friend);
    }

    @Test
    public void editedProfileIsSavedAndShownInTheFullProfileAfterARestart() throws Exception {
        String ann = user("Ann"), bob = user("Bob");
        logIn(ann);
        click(R.id.settingsImageButton);
        // Row 0 of the personal settings list opens the profile editor.
        item(R.id.personset_listview, 0);
        ((EditText) activity.findViewById(R.id.trueNameEditText)).setText("Ann Lee");
        ((EditText) activity.findViewById(R.id.phoneEditText)).setText("13800000009");
        ((EditText) activity.findViewById(R.id.emailEditText)).setText("ann@home.example");
        ((Spinner) activity.findViewById(R.id.sexSpinner)).setSelection(1);
        idleFor(0);
        // Leaving the editor is what saves it; the wait checks the server's copy of the user
        // gained trueName.
        click(R.id.backImageButton);
        waitFor(() -> backend.users.users.get(ann).has("trueName"));

        // The full profile below is filled from the server, not from Ann's session.
        logIn(bob); // a new start of the app
        RankMainFragment.TryOpenPageOfUser(ann, "Ann", "");
        idleFor(0);
        // The photo button on another user's page opens the full profile.
        click(R.id.photoImageButton);
        waitFor(() -> text(R.id.trueNameValueTextView).equals("Ann Lee"));
        assertEquals("13800000009", text(R.id.phoneValueTextView));
        assertEquals("ann@home.example", text(R.id.emailValueTextView));
        // Spinner position 1 is expected to appear as this sex label.
        assertEquals("女", text(R.id.sexValueTextView));
    }

    @Test
    public void fansFollowsFriendsAndAcceptingAFriendRequest() throws Exception {
        String ann = user("Ann"), bob = user("Bob"), cid = user("Cid"), dan = user("Dan");
        // Bob fans Ann, Ann follows Cid, Ann and Bob request each other and so become friends, and
        // Dan's one-sided request stays pending.
        as(bob, "api2/user/becomeFan", "\"starName\":\"" + ann + "\"");
        as(ann, "api2/user/becomeFan", "\"starName\":\"" + cid + "\"");
        as(bob, "api2/user/addFriend", "\"friendName\":\"" + ann + "\"");
        as(ann, "api2/user/addFriend", "\"friendName\":\"" + bob + "\"");
        as(dan, "api2/user/addFriend", "\"friendName\":\"" + ann + "\"");
        logIn(ann);

        click(R.id.peopleFollowMeTitlebutton);
        waitFor(() -> "粉丝".equals(text(R.id.titleTextView)) && "Bob".equals(names(R.id.listView)));
        activity.onBackPressed();
        idleFor(0);
        click(R.id.peopleIFollowTitleButton);
        assertEquals("关注", text(R.id.titleTextView));
        // The title is set at once but the list fills later, with no screen change to wait on.
        settle();
        assertEquals("Cid", names(R.id.listView));
        activity.onBackPressed();
        idleFor(0);

        menu(1); // my friends
        waitFor(() -> "Bob".equals(names(R.id.listView)));
        activity.onBackPressed();
        idleFor(0);
        menu(6); // friend requests
        waitFor(() -> "Dan".equals(names(R.id.listView)));
        // Accepting Dan's request should empty the request list and, as the reloaded friends list
        // shows, add Dan after Bob.
        row(R.id.listView, 0).findViewById(R.id.addFriendButton).performClick();
        waitFor(() -> list(R.id.listView).getAdapter().getCount() == 0);
        activity.onBackPressed();
        idleFor(0);
        menu(1);
        waitFor(() -> "Bob Dan".equals(names(R.id.listView)));
    }

    @Test
    public void searchUsersByNickname() throws Exception {
        // Five digits of nanoTime keep the tag unique, e.g. a value ending in 42 gives "Zed00042";
        // one name starts with it and one holds it in the middle, so a count of 2 shows the search
        // matches inside names.
        String tag = String.format("Zed%05d", System.nanoTime() % 100000);
        String ann = user("Ann");
        user(tag + "a");
        user("x" + tag + "b");
        logIn(ann);
        menu(1);
        click(R.id.set);
        ((EditText) activity.findViewById(R.id.editText)).setText(tag);
        click(R.id.searchImageButton);
        waitFor(() -> list(R.id.listView).getAdapter().getCount() == 2);
        // Long nicknames are expected cut to six characters plus "...", e.g. "Zed00042a" becomes
        // "Zed000...", and the first row to be the name that begins with the tag.
        assertTrue(names(R.id.listView).startsWith(tag.substring(0, 6) + "..."));

        ((EditText) activity.findViewById(R.id.editText)).setText(""); // every user, at most 30 shown
        click(R.id.searchImageButton);
        // An empty term lists every user, capped at 30 rows.
        waitFor(() -> list(R.id.listView).getAdapter().getCount() == Math.min(30, backend.users.users.size()));
    }

    @Test
    public void rankingFollowsAndOpensAUsersPage() throws Exception {
        String ann = user("Ann"), top = user("Top"), next = user("Next");
        StringBuilder known = new StringBuilder();
        // Builds 40 learn-status-change actions, one for each of words 1 to 40.
        for (int word = 1; word <= 40; word++)
            known.append(known.length() > 0 ? "," : "").append("{\"action\":\"learn-status-change\",\"param0\":").append(word)
                    .append(",\"param1\":1,\"actionDateTime\":\"2024-01-02 03:04:05\"}");
        as(top, "api2/server-sync/post", "\"actionArray\":[" + known + "]");
        // Cutting before the last "{" element leaves Next 39 words, so the ranking should put Top
        // first and Next second; others may follow, hence startsWith.
        as(next, "api2/server-sync/post", "\"actionArray\":[" + known.substring(0, known.lastIndexOf(",{")) + "]");
        logIn(ann);
        menu(5); // rank
        waitFor(() -> names(R.id.listView).startsWith("Top Next"));
        assertEquals("1", ((TextView) row(R.id.listView, 0).findViewById(R.id.rankTextView)).getText().toString());

        View nextRow = row(R.id.listView, 1);
        assertEquals(R.drawable.follow, picture(nextRow, R.id.followUnfollowImageButton));
        // Following from a ranking row should change its icon to the plain unfollow drawable, not
        // the yellow one the user page uses.
        nextRow.findViewById(R.id.followUnfollowImageButton).performClick();
        waitFor(() -> picture(row(R.id.listView, 1), R.id.followUnfollowImageButton) == R.drawable.unfollow);
        // Tapping the first row opens Top's page.
        item(R.id.listView, 0);
        assertTrue(screen() instanceof ProfileOtherAltFragment);
        assertEquals("Top", text(R.id.nickNameTextView));
    }

    @Test
    public void rewardNewsFromTheCommentsItem() throws Exception {
        String ann = user("Ann");
        // The reward is recorded directly in the backend; the coin check below confirms the
        // account was credited 50.
        backend.social.reward(ann, "regist", 50, "上帝赐予你50个神灯");
        logIn(ann);
        // Menu position 2 is the comments item, whose list is expected to show the reward as news.
        menu(2);
        waitFor(() -> list(R.id.lv_news) != null && list(R.id.lv_news).getAdapter() != null);
        View row = row(R.id.lv_news, 0);
        assertEquals("初来乍到", ((TextView) row.findViewById(R.id.tv_news_title)).getText().toString());
        assertEquals("上帝赐予你50个神灯", ((TextView) row.findViewById(R.id.tv_news_content)).getText().toString());
        assertEquals(50, backend.users.users.get(ann).get("coins").getAsInt());
    }

    @Test
    public void settingsClearTheCacheChangeTheBackgroundAndLogOut() throws Exception {
        String ann = user("Ann");
        // Removes the files and then the folder itself, so the app must create the folder when it
        // needs it.
        File photos = new File(Constant.LOCAL_PHOTO_PATH); // a fresh install: no photo folder yet
        if (photos.listFiles() != null)
            for (File file : photos.listFiles())
                file.delete();
        photos.delete();
        logIn(ann);
        // A file in the app's files folder, which clearing the cache should delete.
        File cached = new File(activity.getFilesDir(), "cached.jpg");
        new FileOutputStream(cached).close();
        click(R.id.settingsImageButton);
        click(R.id.systemset_radiobutton);
        // Row 1 of the system list asks for confirmation in a dialog; after the OK button, idling
        // a second lets the clearing finish and its toast appear.
        item(R.id.systemset_listview, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_dialog_ok).performClick();
        idleFor(1000);
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());

        // Row 2 opens the background settings.
        item(R.id.systemset_listview, 2);
        File background = new File(Constant.LOCAL_PHOTO_PATH + ann + "backgr.jpg");
        click(R.id.tv_background_img);
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
        // The app's gallery request is captured, and receiveResult answers it with the chosen
        // file's URI as the gallery would.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File chosen = picture(new File(activity.getCacheDir(), "pick.png"), 4);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertEquals(4, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_bg)).getDrawable()).getBitmap().getWidth());
        // Equal lengths show the chosen picture was copied to the account's background file.
        assertEquals(chosen.length(), background.length());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with an SD card and a media scanner
        // The camera path needs mounted external storage and a media provider under the MediaStore
        // authority to answer its call.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        click(R.id.tv_background_img);
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue(photos.isDirectory()); // the camera app writes its shot there
        // A 64 pixel shot written where the camera would put it; its length differs from the 4
        // pixel pick, so equality below proves the shot was copied.
        File shot = picture(new File(Constant.LOCAL_PHOTO_PATH, "background.jpg"), 64);
        long taken = shot.length();
        // No data comes back with the result, so the app must read the file it named.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(taken, background.length());

        click(R.id.iv_back);
        activity.findViewById(R.id.persondata_radiobutton).performClick();
        // Row 4 of the personal list logs out, returning to the login page with the anonymous
        // login.
        item(R.id.personset_listview, 4);
        assertTrue(screen() instanceof LoginAltFragment);
        assertEquals("anonymous", DianbaoApplication.getCurrentLogin());
    }

    // A photo, then the default background: the settings screen opened again and the profile tab show the default
    @Test
    public void theDefaultBackgroundStaysChosen() throws Exception {
        logIn(user("Ann"));
        click(R.id.settingsImageButton);
        click(R.id.systemset_radiobutton);
        item(R.id.systemset_listview, 2);
        click(R.id.tv_background_img);
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File chosen = picture(new File(activity.getCacheDir(), "pick.png"), 4);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // Choosing the default description switches back to the built-in background.
        click(R.id.tv_background_des);
        assertEquals(R.drawable.background, picture(R.id.iv_bg));

        click(R.id.iv_back);
        // Reopening the background settings and the profile tab below must both keep the default
        // rather than the earlier photo.
        item(R.id.systemset_listview, 2);
        assertEquals(R.drawable.background, picture(R.id.iv_bg));
        click(R.id.iv_back);
        click(R.id.back_imagebutton);
        waitFor(() -> activity.findViewById(R.id.iv_mine_bg) != null);
        assertEquals(R.drawable.background, picture(R.id.iv_mine_bg));
    }

    // The device's media scanner: Android hands it the file a camera intent names
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            // Every call, whatever the method, answers with one fixed content URI under
            // EXTRA_STREAM; the other operations return null or 0, and onCreate returns true so
            // the provider counts as loaded.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    // Junior book 1's units on this device: unlocked and selected status of each
    private static String units(String name) {
        StringBuilder units = new StringBuilder();
        // Each unit adds its unlocked flag followed by its selected status, e.g. "true0 true1" for
        // two unlocked units with only the second selected.
        for (WordLibraryDataSource.UnitStruct unit : DianbaoApplication.wordLibraryDataSource.GetUnitList(name, 1, 1))
            units.append(unit.unlocked).append(unit.selectedStatus).append(' ');
        return units.toString().trim();
    }

    @Test
    public void syncUploadsQueuedRecordsAndBringsDownTheServersRecords() throws Exception {
        String ann = user("Ann"), bob = user("Bob");
        // On the server Ann has word 7 at status 3 and word 8 as a favourite; Bob's word 9 must
        // never reach Ann's device.
        as(ann, "api2/server-sync/post", "\"actionArray\":[{\"action\":\"learn-status-change\",\"param0\":7,\"param1\":3,\"actionDateTime\":\"2024-01-02 03:04:05\"},"
                + "{\"action\":\"favorites-add\",\"param0\":8}]");
        as(bob, "api2/server-sync/post", "\"actionArray\":[{\"action\":\"learn-status-change\",\"param0\":9,\"param1\":2,\"actionDateTime\":\"2024-01-02 03:04:05\"}]");
        // word 8 is in junior book 1 (two units): Ann unlocked that book and left its unit 1 out of study
        backend.users.users.get(ann).addProperty("coins", backend.store.bookPrice);
        // Coins equal to the book price are set first so the unlock can be paid for.
        as(ann, "api2/store/unlock-book", "\"library\":\"junior\",\"book\":\"1\",\"unlockDateTime\":\"2024-01-02 03:04:05\"");
        // The unlock id joins the user's id, library, book and unit, so this marks unit 1 as not
        // selected.
        as(ann, "unlock/unlock_updateUnitsSelect", "\"unlockListArray[0].unlockId\":\"" + backend.users.users.get(ann).get("id").getAsString()
                + "-junior-1-1\",\"unlockListArray[0].selectedStatus\":0");
        logIn(ann);
        // A locally queued record for word 5, which the upload should deliver and then clear from
        // the queue.
        DianbaoApplication.syncActionDataSource.AddSyncAction(SyncActionDataSource.CreateActionLearnStatusChange(ann, 5, 1, new Date()));
        click(R.id.settingsImageButton);

        // Row 1 of the personal list uploads; the waits check the server received word 5 and the
        // local queue emptied.
        item(R.id.personset_listview, 1);
        waitFor(() -> backend.words.learnStatus.get(ann).containsKey(5));
        waitFor(() -> DianbaoApplication.syncActionDataSource.GetLastActionList(ann).isEmpty());
        idleFor(2000);
        assertEquals("同步成功", ShadowToast.getTextOfLatestToast());

        // Before downloading, the device still has both units locked and unselected.
        assertEquals("false0 false0", units(ann));
        // Row 2 downloads: Ann's word status and favourite arrive, Bob's word stays 0, and the
        // units become unlocked with only unit 2 selected.
        item(R.id.personset_listview, 2);
        waitFor(() -> DianbaoApplication.wordLearnDataSource.getWordStatus(ann, 7) == 3);
        assertTrue(DianbaoApplication.wordFavoritesDataSource.WordIsInFavorites(ann, 8));
        assertEquals(0, DianbaoApplication.wordLearnDataSource.getWordStatus(ann, 9));
        waitFor(() -> "true0 true1".equals(units(ann)));
    }

    // The password changed on another device: the server refuses both syncs, and the list says so
    @Test
    public void syncRefusedByTheServerIsNotShownAsSuccess() throws Exception {
        String ann = user("Ann");
        logIn(ann);
        click(R.id.settingsImageButton);
        // Changing the stored password makes the server refuse the app's credentials on both sync
        // rows.
        backend.users.users.get(ann).addProperty("password", "changed");
        for (int item = 1; item <= 2; item++) {
            // Counting toasts before each tap tells a new toast from the previous one, whose text
            // would otherwise be read.
            int toasts = ShadowToast.shownToastCount();
            item(R.id.personset_listview, item);
            waitFor(() -> {
                // Each poll idles the looper so the failed answer can be delivered and its toast
                // shown.
                idleFor(100);
                return ShadowToast.shownToastCount() > toasts;
            });
            assertEquals("同步失败", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void changePasswordFromTheSettingsList() throws Exception {
        String ann = user("Ann");
        logIn(ann);
        click(R.id.settingsImageButton);
        // Row 3 of the personal list opens the password page.
        item(R.id.personset_listview, 3);
        assertTrue(screen() instanceof FindPasswordFragment);
        click(R.id.bt_emil);
        ((EditText) activity.findViewById(R.id.et_emil)).setText(ann);
        click(R.id.tv_send);
        waitFor(() -> "邮件已发送成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The mail the backend recorded for Ann is expected to contain her current password, "pw".
        assertTrue(backend.lastMessageTo(ann).contains("pw"));
    }
}
