/*
 * Holds the process-wide state every screen shares. On start it sets up the IM session and the
 * crash handler, builds the main-thread handler that forwards task results to MainActivity, and
 * opens the local database, unpacking the bundled copy only on the very first run. It then creates
 * one data source per table over that single helper. Login, password and app settings live in a
 * private preferences file read through static getters. It also starts the tasks the screens ask
 * for, keeping at most one search-type task alive, and sends unconfirmed store purchases one after
 * another.
 */
package taldato.dianbao.taldato;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.netease.nimlib.NimContext;

import taldato.dianbao.bean.MovieDownLoadTask;
import taldato.dianbao.db.MainDbSqliteHelper;
import taldato.dianbao.db.MovieDownLoadDataSource;
import taldato.dianbao.db.PurchaseHistoryAndIdRecordStruct;
import taldato.dianbao.db.PurchaseHistoryDataSource;
import taldato.dianbao.db.SyncActionDataSource;
import taldato.dianbao.db.UnlockedUnitDataSource;
import taldato.dianbao.db.UserProfileDataSource;
import taldato.dianbao.db.WordCommentDataSource;
import taldato.dianbao.db.WordFavoritesDataSource;
import taldato.dianbao.db.WordLearnDataSource;
import taldato.dianbao.db.WordLibraryDataSource;
import taldato.dianbao.db.WordLibraryHistoryDataSource;
import taldato.dianbao.netease.session.SessionHelper;
import taldato.dianbao.network.BaseAsyncTask;
import taldato.dianbao.network.DownloadImageTask;
import taldato.dianbao.network.ExtendedGetHistoryWordTask;
import taldato.dianbao.network.ExtendedGetMovieWordLearnTask;
import taldato.dianbao.network.ExtendedSearchWordTask;
import taldato.dianbao.network.MovieDownLoadHistoryTask;
import taldato.dianbao.network.MovieHistoryDelTask;
import taldato.dianbao.network.HttpPostAsyncTask;
import taldato.dianbao.state.ExtendedSearchParams;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.state.aftertaskactions.AfterTaskActionInterface;
import taldato.dianbao.taldato.util.crash.CrashHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DianbaoApplication extends Application {
    // version 2: onUpgrade adds the movie_download table to the bundled database (version 1)
    private static final int DATABASE_VERSION = 2;
    private static final String PREFERENCES = "dianbao";

    /**
     * SimpleDateFormat keeps mutable parse state, so each of these shared instances has to be used
     * from one thread at a time.
     */
    public static final DateFormat IsoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final DateFormat RemoteDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final DateFormat RemoteWordLearnDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final DateFormat RemoteDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final DateFormat LocalDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /** Results of the background tasks; MainActivity hands them to the screens that wait for them. */
    public static Handler mainHandler;

    public static WordLibraryDataSource wordLibraryDataSource;
    public static WordLibraryHistoryDataSource wordLibraryHistoryDataSource;
    public static WordLearnDataSource wordLearnDataSource;
    public static WordFavoritesDataSource wordFavoritesDataSource;
    public static WordCommentDataSource wordCommentDataSource;
    public static UserProfileDataSource userProfileDataSource;
    public static SyncActionDataSource syncActionDataSource;
    public static UnlockedUnitDataSource unlockedUnitDataSource;
    public static PurchaseHistoryDataSource purchaseHistoryDataSource;
    public static MovieDownLoadDataSource movieDownLoadDataSource;

    private static DianbaoApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NimContext.setContext(this);
        // the IM side: the red packet's attachment and row in a session; crashes saved to the crash log
        SessionHelper.init();
        CrashHandler.init(this);
        // Bound to the main looper, so handleMessage runs on the UI thread whichever thread posts.
        // While no MainActivity exists (between one being destroyed and the next being created) a
        // result is dropped.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (MainActivity.getInstance() != null)
                    MainActivity.getInstance().OnTaskFinished(msg);
            }
        };

        // The first run is judged by whether the database file exists yet. Only then is the
        // bundled copy unpacked, so later runs keep the user's data.
        boolean firstRun = !getDatabasePath("dianbao.db").exists();
        MainDbSqliteHelper dbHelper = new MainDbSqliteHelper(this, DATABASE_VERSION);
        if (firstRun)
            dbHelper.InitFromPackage();

        // Every data source is built over the same helper, so all of them read and write the one
        // database.
        wordLibraryDataSource = new WordLibraryDataSource(this, dbHelper);
        wordLibraryHistoryDataSource = new WordLibraryHistoryDataSource(this, dbHelper);
        wordLearnDataSource = new WordLearnDataSource(this, dbHelper);
        wordFavoritesDataSource = new WordFavoritesDataSource(this, dbHelper);
        wordCommentDataSource = new WordCommentDataSource(this, dbHelper);
        userProfileDataSource = new UserProfileDataSource(this, dbHelper);
        syncActionDataSource = new SyncActionDataSource(this, dbHelper);
        unlockedUnitDataSource = new UnlockedUnitDataSource(this, dbHelper);
        purchaseHistoryDataSource = new PurchaseHistoryDataSource(this, dbHelper);
        movieDownLoadDataSource = new MovieDownLoadDataSource(this, dbHelper);
    }

    public static DianbaoApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Needs onCreate to have set instance; any static getter called before that fails on the null
     * instance.
     */
    private static SharedPreferences getPreferences() {
        return instance.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getCurrentLogin() {
        // "anonymous" is returned until setCurrentLogin has stored a login.
        return getPreferences().getString("login", "anonymous");
    }

    public static String getCurrentPassword() {
        return getPreferences().getString("password", "");
    }

    public static void setCurrentLogin(String login, String password) {
        // Both keys go in one edit, so login and password always change together; apply writes to
        // disk in the background.
        getPreferences().edit().putString("login", login).putString("password", password).apply();
    }

    // The store's products; the answer reaches MainActivity as HTTP_TASK_GET_STORE_FINISHED
    public static void StartGetStoreProductArrTask() {
        UserManager.StartTask(HttpPostAsyncTask.CreateGetStoreProductArrTaskQuery(), null);
    }

    // Sends the first purchase the server hasn't confirmed yet (the answer is HTTP_TASK_BUY_FINISHED); confirmed, it is marked so here
    public static void SendLastPurchases() {
        // Null once every purchase of this login is confirmed; then the chain of sends stops here.
        final PurchaseHistoryAndIdRecordStruct purchase = purchaseHistoryDataSource.GetNextNotConfirmedPurchase(getCurrentLogin());
        if (purchase == null)
            return;
        UserManager.StartTask(HttpPostAsyncTask.CreateBuyTaskQuery(getCurrentLogin(), getCurrentPassword(), purchase.purchaseId, purchase.id),
                new AfterTaskActionInterface() {
                    @Override
                    public Bundle performAction(String jsonResult) {
                        Bundle result = new Bundle();
                        try {
                            // String.valueOf turns a null answer into "null", which JSONObject
                            // rejects with JSONException, so a missing answer counts as false.
                            result.putBoolean("result", new JSONObject(String.valueOf(jsonResult)).getBoolean("result"));
                        } catch (JSONException e) {
                            result.putBoolean("result", false);
                        }
                        // Only a true result marks the purchase confirmed; otherwise it stays
                        // pending and is picked again on the next call.
                        if (result.getBoolean("result"))
                            purchaseHistoryDataSource.ConfirmPurchase(purchase.id);
                        return result;
                    }
                });
    }

    public static int getCurrentAppDataVersion() {
        // 0 until a word-clip data version has been saved (MainActivity stores it after writing
        // the clip file).
        return getPreferences().getInt("appDataVersion", 0);
    }

    // Words: search, history, movie-word lists, and the word-clip settings and data
    /** The word-clip data version that UpdateDataTask has just unpacked. */
    public static int nextVersion = 0;
    private static int moviePagerState = 0;
    /**
     * The one search, history or movie-word task that is running; replaced and cancelled by
     * StartSearchTask.
     */
    private static BaseAsyncTask searchTask = null;

    public static void setCurrentAppDataVersion(int version) {
        getPreferences().edit().putInt("appDataVersion", version).apply();
    }

    public static int getCurrentSentenceCountSelector() {
        return getPreferences().getInt("sentenceCountSelector", 0);
    }

    public static void setCurrentSentenceCountSelector(int selector) {
        getPreferences().edit().putInt("sentenceCountSelector", selector).apply();
    }

    public static void setMoviePagerState(int state) {
        moviePagerState = state;
    }

    // A new search or history request replaces the one still running: both fill the one result list
    private static void StartSearchTask(BaseAsyncTask task, Bundle args) {
        // cancel(false) does not interrupt a doInBackground that is already running, but AsyncTask
        // then calls onCancelled instead of onPostExecute.
        destoryTask();
        searchTask = task;
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    public static void destoryTask() {
        if (searchTask != null)
            searchTask.cancel(false);
        searchTask = null;
    }

    public static void StartExtendedSearchWordTask(ExtendedSearchParams params, boolean isTotalWord, boolean isSearch, String library, boolean isLimit) {
        // The task's extra flags ride in the same bundle as the search parameters;
        // OpenExtendedSearchListFragment passes library "0", isSearch false and isLimit false.
        Bundle args = params.saveToArguments();
        args.putBoolean("isTotalWord", isTotalWord);
        args.putBoolean("isSearch", isSearch);
        args.putString("library", library);
        args.putBoolean("isLimit", isLimit);
        StartSearchTask(new ExtendedSearchWordTask(), args);
    }

    public static void StartExtendedGetHistoryWordTask() {
        StartSearchTask(new ExtendedGetHistoryWordTask(), new Bundle());
    }

    /**
     * An instance method, unlike the other starters; the library is sent under the key
     * "firstLibrary".
     */
    public void startExtendedGetMovieWordLearnTask(String movieId, String library, boolean isWord, int status, ExtendedSearchParams params) {
        Bundle args = params.saveToArguments();
        args.putString("movieId", movieId);
        args.putString("firstLibrary", library);
        args.putBoolean("isWord", isWord);
        args.putInt("status", status);
        StartSearchTask(new ExtendedGetMovieWordLearnTask(), args);
    }

    // A unit number in Chinese numerals (1-99), e.g. 12 -> 十二
    public static String getChineseStr(int number) {
        final String digits = "零一二三四五六七八九";
        // The ones digit is taken first and is empty when it is zero, so 30 gives "" here.
        String ones = number % 10 == 0 ? "" : digits.substring(number % 10, number % 10 + 1);
        // 0 to 9 map straight to one character, e.g. 7 -> 七 and 0 -> 零.
        if (number < 10)
            return digits.substring(number, number + 1);
        // Tens digit, then 十, then ones: 12 gives "" + 十 + 二 = 十二, 10 gives 十, 35 gives 三十五. From
        // 100 on, or for negatives, the substring index runs past the ten digits and throws.
        return (number < 20 ? "" : digits.substring(number / 10, number / 10 + 1)) + "十" + ones;
    }

    // Long movies: the covers' download, and the movies downloaded for offline use (read from the database once a run)
    public DownloadImageTask downloadimageTask;
    private boolean isFirstFil = true;

    public boolean getIsFirstFil() {
        return isFirstFil;
    }

    public void setIsFirstFil(boolean isFirstFil) {
        this.isFirstFil = isFirstFil;
    }

    public void QueryMovieHistory() {
        // The downloaded movies are read off the main thread; the list reaches MainActivity as
        // message 114.
        new MovieDownLoadHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bundle());
    }

    public void DelMovieHistory(ArrayList<MovieDownLoadTask> movies, boolean isAll) {
        Bundle args = new Bundle();
        // The list travels as a Serializable extra, so MovieDownLoadTask has to be serializable.
        // "isal" says whether every entry goes; the end arrives as message 115.
        args.putSerializable("moviedel", movies);
        args.putBoolean("isal", isAll);
        new MovieHistoryDelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }
}
