/*
 * Hosts every screen in one fragment container and links background work to the UI. ShowFragment
 * swaps in a root screen and clears the back stack, while OpenFragment stacks a screen that back
 * returns from. Tasks post Messages to DianbaoApplication.mainHandler, which calls OnTaskFinished
 * on the main thread. That method dispatches on msg.what, updating shared state such as
 * WordPageDataManager, the purchase flags or the clip file, and then notifies only the screens
 * whose fields are non-null. The static instance lets other classes reach the live activity and is
 * cleared only by that same instance.
 */
package taldato.dianbao.taldato;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import taldato.dianbao.R;
import taldato.dianbao.bean.Constant;
import taldato.dianbao.bean.MovieComment;
import taldato.dianbao.bean.MovieDownLoadTask;
import taldato.dianbao.bean.SubtitleStruct;
import taldato.dianbao.db.PurchaseHistoryRecordStruct;
import taldato.dianbao.network.HttpPostAsyncTask;
import taldato.dianbao.network.HttpPostFileAsyncTask;
import taldato.dianbao.db.WordExtendedRecordStruct;
import taldato.dianbao.db.WordLibraryDataSource.BookStruct;
import taldato.dianbao.db.WordLibraryDataSource.GroupedCountStruct;
import taldato.dianbao.db.WordLibraryDataSource.UnitStruct;
import taldato.dianbao.network.RequestWordTask;
import taldato.dianbao.state.ExtendedSearchParams;
import taldato.dianbao.state.ProductStruct;
import taldato.dianbao.state.UpdateDataTask;
import taldato.dianbao.state.WordPageDataManager;
import taldato.dianbao.state.realmrelated.WordWithSentencesStruct;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.state.aftertaskactions.AfterLoginAction;
import taldato.dianbao.state.aftertaskactions.AfterRegisterAction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * How long the splash stays, in milliseconds, before the login or main screen replaces it.
     */
    private static final int SPLASH_TIME_MS = 2000;
    /**
     * App id handed to the QQ SDK in StartQQLogin.
     */
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    /**
     * App id used both to create the WeChat API and inside each PayReq.
     */
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    // request codes of RegisterAltFragment's photo choice
    private static final int REGISTER_PHOTO_FROM_GALLERY = 2;
    private static final int REGISTER_PHOTO_FROM_CAMERA = 3;
    /**
     * Private file holding the word-clip JSON; message 201 writes it and GetWordWithSentences
     * reads it.
     */
    private static final String WORD_CLIP_FILE = "wordclip.json";
    // request codes of SettingBackGroundFragment's background photo (its names RESULT_CAPTURE / RESULT_PICK)
    private static final int BACKGROUND_FROM_GALLERY = 100;
    private static final int BACKGROUND_FROM_CAMERA = 101;

    /**
     * The live activity; null between onDestroy and the next onCreate.
     */
    private static MainActivity instance;

    public static LoginAltFragment loginAltFragment;
    public static RegisterAltFragment registerAltFragment;
    public static LicenseAgreementFragment licenseAgreementFragment;
    public static SearchAltFragment searchAltFragment;
    public static MovieWordLearnedFragment movieWordLearnedFragment;
    public WordMainAltFragment wordMainAltFragment;
    // The lamp (tab 2), its charts, the libraries and their units
    public LampFragment lampFragment;
    public LampMovieFragment lampMovieFragment;
    public LampLexicomFragment lampLexicomFragment;
    public LampTotalFragment lampTotalFragment;
    public ChartMainFragment chartMainFragment;
    public ChartMainMovieFragment chartMainMovieFragment;
    public static LibraryListFragment libraryListFragment;
    public static UnitListFragment unitListFragment;

    // Profile, settings and the social screens
    public ProfileMainAltFragment profileMainAltFragment;
    public ProfileOtherAltFragment profileOtherAltFragment;
    public ProfileFullFragment profileFullFragment;
    public ProfileEditFragment profileEditFragment;
    public SettingBackGroundFragment settingBackGroundFragment;
    public ProfileSetListFragment profileSetListFragment;
    public FanListFragment fanListFragment;
    public FriendListFragment friendListFragment;
    public FriendRequestListFragment friendRequestListFragment;
    public SearchUserFragment searchUserFragment;
    public RankMainFragment rankMainFragment;
    /** The background photo chosen last (a file) */
    public String backagePhoto;

    // the photo chosen on the register screen, uploaded once the account exists
    private byte[] registerPhoto;

    // Set by the splash when the server has a newer version: the live-class tab shows an upgrade banner
    public boolean checkVersion;
    /**
     * Passed unchanged to each new LiveRoomFragment; null until something assigns it.
     */
    String mDownloadurl;

    // Long movies: the screens that wait for results, the subtitles the full-screen player shows and where it
    // stopped, and the covers DownloadImageTask fetched
    public LongMovieFragment longMovieFragment;
    public FilmDownloadFragment filmDownloadFragment;
    public MovieCommentsFragment movieCommentsFragment;
    /**
     * The subtitle list the full-screen player shows; LongMoviePlayFragment sets a fresh copy
     * before each play.
     */
    public ArrayList<SubtitleStruct.MediaSentence> mMediaSentenceList;
    /**
     * Where playback stopped; reset to 0 when a movie page opens, and passed to the player and to
     * the comments screen.
     */
    public long mPosition;
    /**
     * Covers keyed by image URL; LongMoviePlayFragment looks a movie's cover up by its
     * fileImageUrl.
     */
    public final HashMap<String, Bitmap> longMovieImages = new HashMap<>();

    // The video of the call going on (the other side's and this device's), that the floating call window (Wind) shows
    public static SurfaceView largSurfaceView, smallSurfaceView;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so tasks and fragments created from here can already reach this
        // activity.
        instance = this;
        setContentView(R.layout.activity_main);
        new File(Constant.LOCAL_PHOTO_PATH).mkdirs(); // where the camera app writes the shots
        // Only on a fresh start. When the activity is recreated the fragment manager restores the
        // screens, so the splash and the update check are not repeated.
        if (savedInstanceState == null) {
            ShowFragment(new SplashFragment());
            // Posted on the application's handler rather than a view, so the runnable outlives
            // this activity and has to check for it below.
            DianbaoApplication.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the activity was recreated or destroyed within the splash time, this
                    // stale runnable does nothing.
                    if (instance != MainActivity.this)
                        return;
                    if (UserManager.getInstance().userIsRegistered())
                        ShowMainScreen();
                    else
                        LogoutAndShowLoginScreen();
                }
            }, SPLASH_TIME_MS);
            // The update check runs alongside the splash; its answer arrives as
            // HTTP_TASK_GET_UPDATE_DATA_FINISHED and goes to StartUpdateDataTask.
            UserManager.StartTask(HttpPostAsyncTask.CreateGetUpdateDataTaskQuery(), null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy(); // the fragments, destroyed here, clear their references in the activity
        // A newer activity may already have set instance, so only a reference to this one is
        // cleared.
        if (instance == this)
            instance = null;
    }

    // Replaces the screen without a way back: the splash, the login screen and the main tabs
    private void ShowFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so back from the new screen
        // leaves the app instead of returning.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Root screens get an empty bundle so their getArguments() is never null.
        fragment.setArguments(new Bundle());
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    // Opens a screen over the current one; back returns to it
    private void OpenFragment(Fragment fragment, Bundle arguments) {
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .addToBackStack(null).commit();
    }

    private void ShowMainScreen() {
        ShowFragment(new MainFragment());
        // The social lists are fetched again each time the main screen appears, so the relation
        // buttons start from fresh data.
        LoadCurrentUserLists();
    }

    // Whom the user follows, the user's friends and friend requests: the social screens show their buttons by them
    private void LoadCurrentUserLists() {
        UserManager user = UserManager.getInstance();
        user.StartGetUserStarsTask(user.getCurrentUserName());
        user.StartGetUserFriendsTask(user.getCurrentUserName());
        // Uses the credentials of the last login rather than a name.
        user.StartGetFriendRequestsTaskUsingLastCredentials();
    }

    public void LogoutAndShowLoginScreen() {
        ShowFragment(new LoginAltFragment());
    }

    // The main tabs; each screen joins as its part of the app comes in
    public Fragment RequestLiveRoomFragment() {
        LiveRoomFragment fragment = new LiveRoomFragment();
        Bundle arguments = new Bundle();
        // The download URL is handed over as an argument and may be null.
        arguments.putString("mDownloadurl", mDownloadurl);
        fragment.setArguments(arguments);
        return fragment;
    }

    public Fragment requestLongMovieFragment() {
        return new LongMovieFragment();
    }

    public Fragment RequestLampFragment() {
        return new LampFragment();
    }

    public Fragment requestDiscoverFragment() {
        Bundle arguments = new Bundle();
        // The discover tab is the word search, opened with an empty query and libraryId -1.
        arguments.putString("query", "");
        arguments.putInt("libraryId", -1);
        SearchAltFragment fragment = new SearchAltFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public Fragment RequestProfileFragment() {
        return new ProfileMainAltFragment();
    }

    // Live classes
    public void openCursor(String liveId, String liveNo) {
        Bundle arguments = new Bundle();
        arguments.putString("liveId", liveId);
        arguments.putString("liveNo", liveNo);
        OpenFragment(new CursorBookingFragment(), arguments);
    }

    public void openMyScheduleFragment() {
        OpenFragment(new MyScheduleFragment(), new Bundle());
    }

    // Long movies: a movie's page (from the start), its full-screen player and comments, at the player's position
    public void openLongMoviePlayFragment(Bundle movie) {
        // A new movie starts at 0, and its comments screen also gets 0 until the player stores a
        // position.
        mPosition = 0;
        OpenFragment(new LongMoviePlayFragment(), movie);
    }

    public void openFullScreenPlayerFragment(String url) {
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        arguments.putLong("position", mPosition);
        OpenFragment(new FullScreenPlayerFragment(), arguments);
    }

    public void openMovieCommentsFragment(String movieId) {
        Bundle arguments = new Bundle();
        arguments.putString("movieId", movieId);
        // The playback position travels under the key "movieCount".
        arguments.putLong("movieCount", mPosition);
        OpenFragment(new MovieCommentsFragment(), arguments);
    }

    public void openFilmDownloadFragment() {
        OpenFragment(new FilmDownloadFragment(), new Bundle());
    }

    public void longMovieUpdateImage(HashMap<String, Bitmap> images) {
        // Entries with a URL already cached are overwritten by the new bitmap.
        longMovieImages.putAll(images);
    }

    // Downloads the new version's apk with the splash's notification
    public void downLoadApk(String url, Context context) {
        // A SplashFragment that is never added to the fragment manager, used only for its download
        // code; it gets this activity and the context passed in.
        SplashFragment splash = new SplashFragment();
        splash.mainActivity = this;
        splash.downLoadApk(url, context);
    }

    public void OpenRegisterFragment() {
        OpenFragment(new RegisterAltFragment(), new Bundle());
    }

    public void OpenLicenseAgreementFragment() {
        OpenFragment(new LicenseAgreementFragment(), new Bundle());
    }

    public void OpenChangePasswordFragment() {
        OpenFragment(new FindPasswordFragment(), new Bundle());
    }

    // Words: the word page, the word lists, memory ways, clip settings
    public void OpenWordFragment() {
        OpenFragment(new WordMainAltFragment(), new Bundle());
    }

    // The list screen shows the current result list, which the search fills when it lands
    // (started once the screen it covers is gone: that one cancels the search tasks)
    public void OpenExtendedSearchListFragment(ExtendedSearchParams params, boolean isTotal) {
        Bundle arguments = params.saveToArguments();
        arguments.putBoolean("isCurrent", true);
        // Cleared before the list opens so it cannot briefly show the previous results.
        WordPageDataManager.getInstance().ClearSearchResult();
        OpenFragment(new MovieWordLearnedFragment(), arguments);
        // Forces the replace to run now, so the covered screen is torn down, cancelling its search
        // tasks, before the new search starts.
        getSupportFragmentManager().executePendingTransactions();
        // Library "0", isSearch false and isLimit false; the result comes back as a search result
        // message and fills the cleared list.
        DianbaoApplication.StartExtendedSearchWordTask(params, isTotal, false, "0", false);
    }

    // The lamp: its three pages, the counts of unlocked words by status, the charts, the libraries and their units
    public Fragment requestLampMovieFragment() {
        return new LampMovieFragment();
    }

    public Fragment requestLampLexicomFragment() {
        return new LampLexicomFragment();
    }

    public Fragment requestLampTotalFragment() {
        return new LampTotalFragment();
    }

    public static boolean OrientationIsLandscape() {
        // Needs a live instance; called with none it fails on null.
        return instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // page 0: movie words, 1: library words, 2: both; counted off the main thread, handed to the page that asked
    public void RequestMovieCount(int page, boolean[] filters) {
        // Movie words only (library false, movie true).
        RequestCount(page, filters, false, true);
    }

    public void RequestLibraryCountUnlocked(int page, boolean[] filters) {
        // Library words only (library true, movie false).
        RequestCount(page, filters, true, false);
    }

    public void RequestTotalCountUnlocked(int page, boolean[] filters) {
        // Both sources, summed into one count.
        RequestCount(page, filters, true, true);
    }

    private void RequestCount(final int page, boolean[] filters, final boolean library, final boolean movie) {
        // Same filters for both queries, with an empty query text.
        final ExtendedSearchParams params = new ExtendedSearchParams("", filters, -1, 1);
        final String user = UserManager.getInstance().getCurrentUserName();
        // Counting queries the database, so it runs on its own thread; the fragments are touched
        // only after the post back to the main thread.
        new Thread(() -> {
            // Without the library part, a fresh GroupedCountStruct is the starting total.
            final GroupedCountStruct count = library ? DianbaoApplication.wordLibraryDataSource.CountUnlockedWords(params, user) : new GroupedCountStruct();
            if (movie) {
                GroupedCountStruct movieCount = DianbaoApplication.wordLibraryDataSource.movieCountUnlockedWords(params, user);
                // Movie counts are added status by status, e.g. 120 known library words plus 30
                // known movie words give 150 known.
                count.knownCount += movieCount.knownCount;
                count.notKnownCount += movieCount.notKnownCount;
                count.maybeKnownCount += movieCount.maybeKnownCount;
                count.unknownCount += movieCount.unknownCount;
            }
            // The page may have closed during the count, so SetCountUnlocked checks each fragment
            // on the main thread.
            DianbaoApplication.mainHandler.post(() -> SetCountUnlocked(page, count));
        }).start();
    }

    private void SetCountUnlocked(int page, GroupedCountStruct c) {
        // The total is the sum of the four statuses, e.g. 10 known + 5 not known + 3 maybe + 2
        // unknown = 20.
        int all = c.knownCount + c.notKnownCount + c.maybeKnownCount + c.unknownCount;
        if (page == 0 && lampMovieFragment != null)
            lampMovieFragment.SetCountUnlocked(all, c.knownCount, c.notKnownCount, c.maybeKnownCount, c.unknownCount);
        if (page == 1 && lampLexicomFragment != null)
            lampLexicomFragment.SetCountUnlocked(all, c.knownCount, c.notKnownCount, c.maybeKnownCount, c.unknownCount);
        // The profile also shows the library page's total, but not the status split.
        if (page == 1 && profileMainAltFragment != null)
            profileMainAltFragment.SetCountUnlocked(all);
        if (page == 2 && lampTotalFragment != null)
            lampTotalFragment.SetCountUnlocked(all, c.knownCount, c.notKnownCount, c.maybeKnownCount, c.unknownCount);
    }

    public void OpenChartMainFragment(boolean isTotal) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("isTotal", isTotal);
        OpenFragment(new ChartMainFragment(), arguments);
    }

    public void OpenChartMovieMainFragment() {
        OpenFragment(new ChartMainMovieFragment(), new Bundle());
    }

    public void OpenDatePickerDialogFragment(Date initDate, DatePickerDialogFragment.OnDateSetListener listener) {
        DatePickerDialogFragment dialog = new DatePickerDialogFragment();
        // The initial date and listener are set as fields, not arguments, right before the dialog
        // is shown.
        dialog.initDate = initDate;
        dialog.listener = listener;
        dialog.show(getSupportFragmentManager(), "datePicker");
    }

    // The charts' query threads hand their points over here
    public static void TryRefreshChartMainFragment(final ArrayList<ChartMainFragment.Point> points, final int ySegment, final Date start) {
        // Called from a query thread; posting moves the fragment check and the update onto the
        // main thread, where the chart may already be gone.
        DianbaoApplication.mainHandler.post(() -> {
            if (instance != null && instance.chartMainFragment != null)
                instance.chartMainFragment.SetChartData(points, ySegment, start);
        });
    }

    public static void TryRefreshChartMovieMainFragment(final ArrayList<ChartMainMovieFragment.Point> points, final int ySegment, final Date start) {
        DianbaoApplication.mainHandler.post(() -> {
            if (instance != null && instance.chartMainMovieFragment != null)
                instance.chartMainMovieFragment.SetChartData(points, ySegment, start);
        });
    }

    // The words of a chart's bucket, in the word list; opened once the chart's tap handler has let go of the chart's
    // lock, since leaving the chart joins its draw thread, which takes that lock
    public void OpenChartSearchFragment(final ExtendedSearchParams params, final boolean isTotal) {
        DianbaoApplication.mainHandler.post(() -> OpenExtendedSearchListFragment(params, isTotal));
    }

    // The movie words the user met, by status (-1 all); the chart's bucket passes -2 and its dates
    public void openMovieWordLearnedFragment(String movieId, String library, int status, ExtendedSearchParams params) {
        Bundle arguments = params.saveToArguments();
        arguments.putString("movieId", movieId);
        arguments.putString("library", library);
        arguments.putInt("status", status);
        OpenFragment(new MovieWordLearnedFragment(), arguments);
    }

    public void OpenLibraryListFragment() {
        OpenFragment(new LibraryListFragment(), new Bundle());
    }

    public void OpenUnitListFragment(ExtendedSearchParams params) {
        OpenFragment(new UnitListFragment(), params.saveToArguments());
    }

    // The unit list's query thread hands its units and books over here
    public static void TryUpdateUnitListFragment(final ArrayList<UnitStruct> units, final ArrayList<BookStruct> books) {
        DianbaoApplication.mainHandler.post(() -> {
            // The unit list may have closed before the post runs, so the static field is checked
            // there.
            if (unitListFragment != null)
                unitListFragment.UpdateUnitListFragment(units, books);
        });
    }

    public void OpenWordMemoryListFragment(int userId) {
        Bundle arguments = new Bundle();
        arguments.putInt("userId", userId);
        OpenFragment(new WordMemoryWayFragment(), arguments);
    }

    public void OpenVideoLengthSetFragment() {
        OpenFragment(new VideoLengthSetFragment(), new Bundle());
    }

    // Profile, settings and the social screens
    public void OpenProfileSetListFragment() {
        OpenFragment(new ProfileSetListFragment(), new Bundle());
    }

    public void OpenPersonDataEditFragment() {
        OpenFragment(new ProfileEditFragment(), new Bundle());
    }

    public void OpenSettingBackgroundFragment() {
        OpenFragment(new SettingBackGroundFragment(), new Bundle());
    }

    public void OpenProfileOtherFragment(String name, String nickName, String photo) {
        Bundle arguments = new Bundle();
        arguments.putString("name", name);
        arguments.putString("nickName", nickName);
        arguments.putString("icon", photo);
        OpenFragment(new ProfileOtherAltFragment(), arguments);
        // The relation lists are fetched again so the other user's profile shows current friend
        // and follow state.
        LoadCurrentUserLists();
    }

    public void OpenProfileFullFragment(String name) {
        Bundle arguments = new Bundle();
        arguments.putString("name", name);
        OpenFragment(new ProfileFullFragment(), arguments);
    }

    public void openFanListFragment(String name, String friendType) {
        Bundle arguments = new Bundle();
        arguments.putString("name", name);
        arguments.putString("friendType", friendType);
        OpenFragment(new FanListFragment(), arguments);
    }

    public void OpenFriendListFragment(String name) {
        Bundle arguments = new Bundle();
        arguments.putString("name", name);
        OpenFragment(new FriendListFragment(), arguments);
    }

    public void OpenFriendRequestListFragment() {
        OpenFragment(new FriendRequestListFragment(), new Bundle());
    }

    public void OpenSearchUserFragment() {
        OpenFragment(new SearchUserFragment(), new Bundle());
    }

    public void OpenRankMainFragment() {
        OpenFragment(new RankMainFragment(), new Bundle());
    }

    // The comments the user received: the reward news
    public void OpenCommentListFragment(int userId) {
        Bundle arguments = new Bundle();
        arguments.putInt("userId", userId);
        OpenFragment(new NewsFragment(), arguments);
    }

    // The words the user collected, as the favourites list of the profile menu
    public void openCollectSentenceFragment() {
        ExtendedSearchParams params = new ExtendedSearchParams();
        // Only the favourites filter is set; isTotal is false.
        params.onlyInFavorites = true;
        OpenExtendedSearchListFragment(params, false);
    }

    public void openServiceFragment(int userId) {
        Bundle arguments = new Bundle();
        arguments.putInt("userId", userId);
        OpenFragment(new ServiceFragment(), arguments);
    }

    public void WordMainFragmentSelectVideo(int position) {
        if (wordMainAltFragment != null)
            wordMainAltFragment.SelectVideo(position);
    }

    // The movie clips of a word, from the word-clip data of the last update (runs on the task's thread)
    public WordWithSentencesStruct GetWordWithSentences(String word, int wordId, RequestWordTask task) {
        // The delimiter \A matches only at the start of input, so next() returns the whole file as
        // one token. A missing file throws an IOException, which ends in the empty result below.
        try (Scanner in = new Scanner(new File(getFilesDir(), WORD_CLIP_FILE), "UTF-8")) {
            // The clips are looked up under the exact word string in the wordClips object; an
            // absent word gives null.
            JSONArray clips = new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("wordClips").optJSONArray(word);
            if (clips != null)
                return new Gson().fromJson("{\"wordClipArr\":" + clips + "}", WordWithSentencesStruct.class);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // Any failure or missing word returns an empty struct rather than null.
        return new WordWithSentencesStruct();
    }

    // The comments and memory ways of the open word, as the last download left them in the database
    private void ReloadWordComments() {
        RequestWordTask.ResultStruct word = WordPageDataManager.getInstance().getWordWithSentences();
        // No word open yet, so there is nothing to fill.
        if (word == null)
            return;
        int wordId = WordPageDataManager.getInstance().GetSelectedWordId();
        // Type 0 holds comments and type 1 memory ways; both lists are replaced in place on the
        // shared word result.
        word.wordCommentList = DianbaoApplication.wordCommentDataSource.GetComments(wordId, 0);
        word.wordMemoryWaysList = DianbaoApplication.wordCommentDataSource.GetComments(wordId, 1);
    }

    // The server's answer names the zips of a newer word-clip data version, if there is one
    private void StartUpdateDataTask(String answer) {
        try {
            JSONObject json = new JSONObject(answer);
            JSONArray urls = json.getJSONArray("updateFileUrlArr");
            // An empty list means the server has no newer data, so no task starts.
            if (urls.length() == 0)
                return;
            String[] updateFileUrlArr = new String[urls.length()];
            for (int i = 0; i < urls.length(); i++)
                updateFileUrlArr[i] = urls.getString(i);
            Bundle arguments = new Bundle();
            arguments.putStringArray("updateFileUrlArr", updateFileUrlArr);
            // A missing "version" or list key throws JSONException, which is logged and no update
            // runs.
            arguments.putInt("version", json.getInt("version"));
            UpdateDataTask task = new UpdateDataTask();
            // Results go through the app handler, so the unpacked data arrives here as message
            // 201.
            task.mHandler = DianbaoApplication.mainHandler;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arguments);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // The wallet: a user's lamps, gold and VIP state, and for one's own the store
    public WalletMainFragment walletMainFragment;
    public WalletStoreFragment walletStoreFragment;
    // a store purchase waits for WeChat's answer and the server's confirmation
    private boolean buying;
    // the purchase being paid: kept on the device once WeChat answers paid
    private PurchaseHistoryRecordStruct paying;

    public void OpenWalletMainFragment(String name) {
        Bundle arguments = new Bundle();
        arguments.putString("name", name);
        OpenFragment(new WalletMainFragment(), arguments);
    }

    public void OpenWalletStoreFragment() {
        OpenFragment(new WalletStoreFragment(), new Bundle());
    }

    // The purchase is paid with WeChat; WXPayEntryActivity brings the answer to OnPayResult
    public void pay(String productName, String productDesc, PurchaseHistoryRecordStruct purchase) {
        // The purchase is remembered before the request goes out, because WeChat's answer only
        // arrives later in OnPayResult.
        paying = purchase;
        buying = true;
        PayReq req = new PayReq();
        req.appId = WX_APP_ID;
        // extData carries the purchase id with the request.
        req.extData = purchase.purchaseId;
        WXAPIFactory.createWXAPI(this, WX_APP_ID).sendReq(req);
    }

    // Paid, the purchase is kept unconfirmed and the server is asked to confirm it; unpaid, nothing is kept
    public void OnPayResult(int errCode) {
        // Paid: the purchase is stored unconfirmed and SendLastPurchases sends the oldest pending
        // one. buying stays true so the server's answer still reaches the store screen.
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            if (paying != null)
                DianbaoApplication.purchaseHistoryDataSource.AddPurchase(paying);
            // Cleared so a repeated paid answer cannot store the same purchase twice.
            paying = null;
            DianbaoApplication.SendLastPurchases();
            return;
        }
        // Not paid: a user cancel and any other error code are reported differently, but only
        // while the store screen that started the purchase is open.
        if (buying && walletStoreFragment != null) {
            if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
                walletStoreFragment.OnBuyResultCanceled();
            else
                walletStoreFragment.OnBuyResultFailed();
        }
        buying = false;
        paying = null;
    }

    public void login(String name, String password) {
        UserManager.StartTask(HttpPostAsyncTask.CreateUserLoginTaskQuery(name, password), new AfterLoginAction());
    }

    public void StartQQLogin() {
        // The "all" scope is requested; the listener below receives the outcome.
        Tencent.createInstance(QQ_APP_ID, getApplicationContext()).login(this, "all", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                try {
                    // The response is cast to JSONObject; a missing "openid" throws, and that is
                    // reported through onError as a failed login.
                    String openId = ((JSONObject) response).getString("openid");
                    UserManager.StartTask(HttpPostAsyncTask.CreateUserQqRegisterTaskQuery(openId), new AfterRegisterAction());
                } catch (JSONException e) {
                    onError(new UiError(e.getMessage()));
                }
            }

            @Override
            public void onError(UiError error) {
                // Errors and cancels alike show the login failure, if the login screen is still
                // open.
                if (loginAltFragment != null)
                    loginAltFragment.ShowOnLoginFailed();
            }

            @Override
            public void onCancel() {
                if (loginAltFragment != null)
                    loginAltFragment.ShowOnLoginFailed();
            }
        });
    }

    // Registers the account (e-mail, or a QQ or WeChat sign-in); the server logs in an account it already holds with that password
    public void QQWXWBlogin(Bundle user) {
        UserManager.StartTask(HttpPostAsyncTask.CreateUserRegisterTaskQuery(user.getString("name"), user.getString("nickName"),
                user.getString("password"), user.getString("inviteCode")), new AfterRegisterAction());
    }

    // Results of the tasks, posted to DianbaoApplication.mainHandler
    void OnTaskFinished(Message msg) {
        switch (msg.what) {
            // Search and history tasks both deliver a list, which replaces the shared result list;
            // then both list screens that may show it refresh.
            case 104:
            case 112:
                WordPageDataManager.getInstance().UpdateSearchResult((ArrayList<WordExtendedRecordStruct>) msg.obj);
                if (searchAltFragment != null)
                    searchAltFragment.RefreshSearchFragment();
                if (movieWordLearnedFragment != null)
                    movieWordLearnedFragment.RefreshMovieWordLearnedFragment();
                break;
            case 110:
                // The new word is stored first, so ReloadWordComments overlays the database's
                // comments on it rather than on the old word.
                WordPageDataManager.getInstance().UpdateWord((RequestWordTask.ResultStruct) msg.obj);
                ReloadWordComments();
                if (wordMainAltFragment != null)
                    wordMainAltFragment.UpdateWordMainAltFragment();
                break;
            case HttpPostFileAsyncTask.HTTP_TASK_UPLOAD_PHOTO_FINISHED:
                // Success is judged on the raw text, which has to contain exactly "result":true
                // with no space. A null answer counts as failure.
                if (profileMainAltFragment != null && msg.obj != null && ((String) msg.obj).contains("\"result\":true"))
                    profileMainAltFragment.OnUploadPhotoResultSuccess();
                else if (profileMainAltFragment != null)
                    profileMainAltFragment.OnUploadPhotoResultFailed();
                break;
            case HttpPostAsyncTask.HTTP_TASK_GET_COMMENTS_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_GET_MEMORY_WAYS_FINISHED:
                // Comments are already in the database when this arrives; they are reloaded onto
                // the open word before the screen is told.
                ReloadWordComments();
                if (wordMainAltFragment != null)
                    wordMainAltFragment.OnWordCommentsDownloaded();
                break;
            case HttpPostAsyncTask.HTTP_TASK_ADD_COMMENTS_FINISHED:
                ReloadWordComments();
                // The list is reloaded whatever the result, so the screen sees the current
                // comments either way.
                if (wordMainAltFragment != null && ((Bundle) msg.obj).getBoolean("result"))
                    wordMainAltFragment.OnAddWordCommentSuccess();
                else if (wordMainAltFragment != null)
                    wordMainAltFragment.OnAddWordCommentFailed();
                break;
            case HttpPostAsyncTask.HTTP_TASK_ADD_MEMORY_WAY_FINISHED:
                ReloadWordComments();
                if (wordMainAltFragment != null && ((Bundle) msg.obj).getBoolean("result"))
                    wordMainAltFragment.OnAddWordMemoryWaySuccess();
                else if (wordMainAltFragment != null)
                    wordMainAltFragment.OnAddWordMemoryWayFailed();
                break;
            case HttpPostAsyncTask.HTTP_TASK_UNLOCK_BOOK_FINISHED:
                if (unitListFragment != null && ((Bundle) msg.obj).getBoolean("result"))
                    unitListFragment.OnUnlockResultSuccess();
                else if (unitListFragment != null)
                    unitListFragment.OnUnlockResultFailed(((Bundle) msg.obj).getString("returnMessage"));
                break;
            case HttpPostAsyncTask.HTTP_TASK_SEND_BOOKUNIT_SELECTED_FINISHED:
                // Only a refused selection is reported; a success changes nothing here.
                if (unitListFragment != null && !((Bundle) msg.obj).getBoolean("result"))
                    unitListFragment.onUnSelectedFailed(((Bundle) msg.obj).getString("returnMessage"));
                break;
            case HttpPostAsyncTask.HTTP_TASK_SERVER_SYNC_UPLOAD_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_GET_SERVER_SYNC_FINISHED:
                // Upload and download of the sync share one callback on the settings list.
                if (profileSetListFragment != null)
                    profileSetListFragment.OnSyncFinished(((Bundle) msg.obj).getBoolean("result"));
                break;
            case HttpPostAsyncTask.HTTP_TASK_GET_UPDATE_DATA_FINISHED:
                StartUpdateDataTask((String) msg.obj);
                break;
            case 201: // UpdateDataTask: the unpacked word-clip data
                // A null payload writes nothing and keeps the old data version.
                if (msg.obj == null)
                    break;
                try {
                    // The whole file is overwritten with the new JSON; MODE_PRIVATE keeps it
                    // inside the app.
                    FileOutputStream out = openFileOutput(WORD_CLIP_FILE, MODE_PRIVATE);
                    out.write(msg.obj.toString().getBytes("UTF-8"));
                    out.close();
                    // The version advances only after the write succeeded, so an IOException
                    // leaves the old version recorded.
                    DianbaoApplication.setCurrentAppDataVersion(DianbaoApplication.nextVersion);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 114: // MovieDownLoadHistoryTask: the downloaded movies the database holds
                if (filmDownloadFragment != null)
                    filmDownloadFragment.refreshUi((ArrayList<MovieDownLoadTask>) msg.obj);
                break;
            case 115: // MovieHistoryDelTask
                if (filmDownloadFragment != null)
                    filmDownloadFragment.delNotify();
                break;
            case HttpPostAsyncTask.HTTP_TASK_GET_MOVIE_COMMENTLIST_FINISHED:
                try {
                    JSONObject json = new JSONObject((String) msg.obj);
                    // Only a "success" answer refreshes the list; a missing key throws
                    // JSONException and is just logged.
                    if (movieCommentsFragment != null && "success".equals(json.getString("returnInfo")))
                        movieCommentsFragment.refreshUI(new Gson().<ArrayList<MovieComment>>fromJson(json.getJSONArray("movieCommentList").toString(),
                                new TypeToken<ArrayList<MovieComment>>() {}.getType()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case HttpPostAsyncTask.HTTP_TASK_GET_STORE_FINISHED:
                // With the store screen closed the answer is dropped.
                if (walletStoreFragment == null)
                    break;
                try {
                    // Each product is built from the visible list; one malformed entry makes the
                    // whole answer count as failed.
                    JSONArray list = new JSONObject(String.valueOf(msg.obj)).getJSONArray("visibleProductList");
                    ArrayList<ProductStruct> products = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++)
                        products.add(ProductStruct.CreateFromJson(list.getJSONObject(i)));
                    walletStoreFragment.OnGetStoreResultSuccess(products);
                } catch (JSONException e) {
                    walletStoreFragment.OnGetStoreResultFailed();
                }
                break;
            case HttpPostAsyncTask.HTTP_TASK_BUY_FINISHED:
                // Every confirmation clears buying, but only a purchase started from the open
                // store screen is reported to it.
                boolean confirmed = ((Bundle) msg.obj).getBoolean("result");
                if (buying && walletStoreFragment != null) {
                    if (confirmed)
                        walletStoreFragment.OnBuyResultSuccess();
                    else
                        walletStoreFragment.OnBuyResultFailed();
                }
                buying = false;
                // Each confirmation sends the next pending purchase; the chain ends when none is
                // left or the server refuses one.
                if (confirmed)
                    DianbaoApplication.SendLastPurchases();
                break;
            case HttpPostAsyncTask.HTTP_TASK_CHECK_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_REGISTER_QQ_FINISHED:
                // Password login and QQ sign-up end the same way: main screen on success,
                // otherwise the login screen's failure, if it is open.
                if (((Bundle) msg.obj).getBoolean("result"))
                    ShowMainScreen();
                else if (loginAltFragment != null)
                    loginAltFragment.ShowOnLoginFailed();
                break;
            case HttpPostAsyncTask.HTTP_TASK_REGISTER_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_REGISTER_PHONE_FINISHED:
                Bundle result = (Bundle) msg.obj;
                if (result.getBoolean("result")) {
                    // The photo is saved and uploaded before the main screen replaces the register
                    // screen.
                    UploadRegisterPhoto();
                    ShowMainScreen();
                }
                else if (registerAltFragment != null)
                    registerAltFragment.ShowOnRegisterFailed(result.getString("returnMessage"));
                else if (loginAltFragment != null)
                    loginAltFragment.ShowOnLoginFailed();
                break;
            case HttpPostAsyncTask.HTTP_TASK_SEND_VALIDATION_SMS_FINISHED:
                if (registerAltFragment == null)
                    break;
                // Stays empty when the answer cannot be parsed, so the screen still gets a
                // failure.
                String errorInfo = "";
                try {
                    JSONObject json = new JSONObject((String) msg.obj);
                    if ("success".equals(json.getString("returnInfo"))) {
                        registerAltFragment.OnSendValidateSmsSucceed();
                        // This break leaves the switch, so a success skips the failure call below.
                        break;
                    }
                    errorInfo = json.optString("errorInfo");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                registerAltFragment.OnSendValidateSmsFailed(errorInfo);
                break;
            case HttpPostAsyncTask.HTTP_TASK_GET_USER_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_GET_USER_FRIENDS_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_GET_FRIEND_REQUESTS_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_GET_USER_FANS_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_GET_STARS_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_ADD_FRIEND_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_DELETE_FRIEND_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_BECOME_FAN_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_CANCEL_FAN_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_GET_RANK_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_GET_USER_SEARCH_FINISHED:
                OnSocialTaskFinished(msg.what, (Bundle) msg.obj);
                break;
        }
    }

    // Profiles, friends, fans and follows, rank, user search
    private void OnSocialTaskFinished(int what, Bundle result) {
        UserManager user = UserManager.getInstance();
        // The user the task was about; list callbacks use it to tell whose list changed.
        String name = result.getString("name");
        switch (what) {
            case HttpPostAsyncTask.HTTP_TASK_GET_USER_FINISHED:
                if (!result.getBoolean("result"))
                    break;
                if (profileOtherAltFragment != null)
                    profileOtherAltFragment.OnUserProfileUpdated();
                if (profileFullFragment != null)
                    profileFullFragment.OnUserProfileUpdated();
                if (walletMainFragment != null)
                    walletMainFragment.OnUserProfileUpdated();
                break;
            case HttpPostAsyncTask.HTTP_TASK_GET_USER_FRIENDS_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_GET_FRIEND_REQUESTS_FINISHED:
                // Friends and friend requests share one case; each list screen reacts only to its
                // own task, while the profile and search screens refresh on both.
                if (friendListFragment != null && what == HttpPostAsyncTask.HTTP_TASK_GET_USER_FRIENDS_FINISHED) {
                    if (result.getBoolean("result"))
                        friendListFragment.OnGetFriendListSucceed(name);
                    else
                        friendListFragment.OnGetFriendListFailed(name);
                }
                if (friendRequestListFragment != null && what == HttpPostAsyncTask.HTTP_TASK_GET_FRIEND_REQUESTS_FINISHED) {
                    if (result.getBoolean("result"))
                        friendRequestListFragment.OnGetFriendRequestListSucceed();
                    else
                        friendRequestListFragment.OnGetFriendRequestListFailed();
                }
                if (profileMainAltFragment != null)
                    profileMainAltFragment.OnFriendListUpdated();
                if (profileOtherAltFragment != null)
                    profileOtherAltFragment.OnFriendListUpdated();
                if (searchUserFragment != null)
                    searchUserFragment.FriendListChanged();
                break;
            case HttpPostAsyncTask.HTTP_TASK_GET_USER_FANS_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_GET_STARS_FINISHED:
                if (fanListFragment != null) {
                    if (result.getBoolean("result"))
                        fanListFragment.OnGetFanListSucceed(name);
                    else
                        fanListFragment.OnGetFanListFailed(name);
                    // The fan list reloads whether the fetch succeeded or not.
                    fanListFragment.ReloadFanList();
                }
                if (friendListFragment != null)
                    friendListFragment.ReloadFanList();
                if (rankMainFragment != null)
                    rankMainFragment.ReloadFanList();
                if (profileMainAltFragment != null)
                    profileMainAltFragment.OnFanListUpdated();
                if (profileOtherAltFragment != null)
                    profileOtherAltFragment.OnFanListUpdated();
                if (searchUserFragment != null)
                    searchUserFragment.OnFanListUpdated();
                break;
            case HttpPostAsyncTask.HTTP_TASK_ADD_FRIEND_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_DELETE_FRIEND_FINISHED:
                // After a friend change both lists are fetched again; their GET results then
                // refresh every screen above.
                user.StartGetUserFriendsTask(user.getCurrentUserName());
                user.StartGetFriendRequestsTaskUsingLastCredentials();
                break;
            case HttpPostAsyncTask.HTTP_TASK_BECOME_FAN_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_CANCEL_FAN_FINISHED:
                // After following or unfollowing, the user's own follows and the other user's fans
                // are fetched again.
                user.StartGetUserStarsTask(user.getCurrentUserName());
                user.StartGetUserFansTask(name);
                break;
            case HttpPostAsyncTask.HTTP_TASK_GET_RANK_FINISHED:
                if (rankMainFragment != null)
                    rankMainFragment.OnRankUpdated();
                if (profileOtherAltFragment != null)
                    profileOtherAltFragment.OnRankUpdated();
                break;
            case HttpPostAsyncTask.HTTP_TASK_GET_USER_SEARCH_FINISHED:
                // Found users are read from UserManager by the searched name.
                if (searchUserFragment != null && result.getBoolean("result"))
                    searchUserFragment.SetSearchUserResultSucceed(user.GetSearchResult(name));
                else if (searchUserFragment != null)
                    searchUserFragment.SetSearchUserResultFailed();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick changes nothing.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == BACKGROUND_FROM_GALLERY || requestCode == BACKGROUND_FROM_CAMERA) {
            // The gallery returns a URI in data; the camera wrote background.jpg itself, so data
            // is not needed for it.
            SetBackgroundPhoto(requestCode == BACKGROUND_FROM_GALLERY ? data.getData()
                    : Uri.fromFile(new File(Constant.LOCAL_PHOTO_PATH, "background.jpg")));
            return;
        }
        try {
            if (requestCode == REGISTER_PHOTO_FROM_GALLERY) {
                registerPhoto = readAll(getContentResolver().openInputStream(data.getData()));
            } else if (requestCode == REGISTER_PHOTO_FROM_CAMERA) {
                // The camera shot is named after the profile's name with .jpg.
                File photo = new File(Constant.LOCAL_PHOTO_PATH, UserManager.getInstance().userProfileStruct.name + ".jpg");
                registerPhoto = readAll(new FileInputStream(photo));
            } else {
                // Other request codes are not handled here.
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (registerAltFragment != null)
            registerAltFragment.imageView.setImageBitmap(BitmapFactory.decodeByteArray(registerPhoto, 0, registerPhoto.length));
    }

    // The photo from the gallery or the camera becomes the user's background (<name>backgr.jpg beside the user's photo)
    private void SetBackgroundPhoto(Uri photo) {
        // Built by string concatenation, so LOCAL_PHOTO_PATH has to end with a separator. For user
        // "amy" this is LOCAL_PHOTO_PATH + "amybackgr.jpg".
        String path = Constant.LOCAL_PHOTO_PATH + UserManager.getInstance().getCurrentUserName() + "backgr.jpg";
        try {
            byte[] bytes = readAll(getContentResolver().openInputStream(photo));
            FileOutputStream out = new FileOutputStream(path);
            out.write(bytes);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The path is published only after the copy succeeded; the two screens then reload the
        // image from it.
        backagePhoto = path;
        if (settingBackGroundFragment != null)
            settingBackGroundFragment.refreshBackground();
        if (profileMainAltFragment != null)
            profileMainAltFragment.refreshBackground();
    }

    // Keeps the photo as the new user's avatar on this device and uploads it
    private void UploadRegisterPhoto() {
        // Nothing to upload when no photo was picked on the register screen.
        if (registerPhoto == null)
            return;
        try {
            // Same file naming as the user's photo: LOCAL_PHOTO_PATH + name + ".jpg".
            FileOutputStream out = new FileOutputStream(Constant.LOCAL_PHOTO_PATH + UserManager.getInstance().getCurrentUserName() + ".jpg");
            out.write(registerPhoto);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        HttpPostFileAsyncTask task = new HttpPostFileAsyncTask();
        // The buffer wraps the photo's array directly rather than a copy.
        task.fileByteBuffer = ByteBuffer.wrap(registerPhoto);
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new Bundle());
        // Cleared so a later registration cannot upload this photo again.
        registerPhoto = null;
    }

    public void ShowAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void HideKeyboardFor(View view) {
        // Needs a live instance; the view's window token tells the input method which window to
        // hide from.
        InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        // The stream is closed here, so callers pass streams they give up.
        in.close();
        return out.toByteArray();
    }

    public String readRawResource(int rawId) {
        try {
            return new String(readAll(getResources().openRawResource(rawId)), "UTF-8");
        } catch (IOException e) {
            // A raw resource that cannot be read is turned into an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
