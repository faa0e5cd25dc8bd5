/*
 * Keeps the signed-in account as one shared instance: its profile and password, which every
 * *UsingLastCredentials request reads when it is made, so such requests go out as "anonymous" with
 * an empty password until LoginAsCurrentUser has run. Each request is a HttpPostAsyncTask started
 * by StartTask, whose after-action turns the server's JSON answer into a Bundle. Friend, fan,
 * star, request and search lists are cached in userLists under "key/name" and read back by the Get
 * methods, which give an empty list when nothing is cached. Unlock and select requests change the
 * local unit table only when the server answers yes.
 */
package taldato.dianbao.state;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import taldato.dianbao.db.RankElementStruct;
import taldato.dianbao.db.UserFriendRecordStruct;
import com.netease.nimlib.biz.RequestSender;

import taldato.dianbao.bean.Constant;
import taldato.dianbao.bean.MovieDownLoadTask;
import taldato.dianbao.db.UserProfileStruct;
import taldato.dianbao.db.WordLibraryDataSource;
import taldato.dianbao.netease.DemoCache;
import taldato.dianbao.network.HttpPostAsyncTask;
import taldato.dianbao.state.aftertaskactions.AfterGetCommentAction;
import taldato.dianbao.state.aftertaskactions.AfterGetUserAction;
import taldato.dianbao.state.aftertaskactions.AfterRegisterAction;
import taldato.dianbao.state.aftertaskactions.AfterTaskActionInterface;
import taldato.dianbao.state.aftertaskactions.AfterUpdateUserAction;
import taldato.dianbao.taldato.DianbaoApplication;

import java.util.ArrayList;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
    /**
     * The name reported when the profile has no name, and the login that LogoutUser stores.
     */
    private static final String ANONYMOUS = "anonymous";
    private static UserManager instance;

    /**
     * LoginAsCurrentUser and LogoutUser replace this as a whole object rather than change it in
     * place, so a caller holding an earlier reference keeps seeing the earlier profile.
     */
    public UserProfileStruct userProfileStruct = new UserProfileStruct();
    /**
     * Held only in memory and sent with each request made with the last credentials; it is empty
     * before the first login and after LogoutUser.
     */
    private String password = "";

    /**
     * Created lazily; the synchronized check means concurrent first calls still share one
     * instance.
     */
    public static synchronized UserManager getInstance() {
        if (instance == null)
            instance = new UserManager();
        return instance;
    }

    /**
     * The thread-pool executor lets several requests run at once instead of queueing behind each
     * other on AsyncTask's serial default. The after-action is set before execution starts so the
     * task sees it; callers here pass null when they attach no after-action.
     */
    public static HttpPostAsyncTask StartTask(Bundle query, AfterTaskActionInterface afterTaskAction) {
        HttpPostAsyncTask task = new HttpPostAsyncTask();
        task.afterTaskAction = afterTaskAction;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
        return task;
    }

    // The login token the server gave this account (paraToken of the live, service and product requests)
    public static String createToken() {
        return getInstance().userProfileStruct.imToken;
    }

    public UserProfileStruct getUser() {
        return userProfileStruct;
    }

    public boolean userIsRegistered() {
        // A profile whose name is empty counts as unregistered, which makes getCurrentUserName
        // fall back to ANONYMOUS.
        return userProfileStruct.name.length() > 0;
    }

    public String getCurrentUserName() {
        return userIsRegistered() ? userProfileStruct.name : ANONYMOUS;
    }

    public Pair<String, String> getCurrentUserNameAndPassword() {
        // Before any login this pairs ANONYMOUS with an empty password.
        return new Pair<>(getCurrentUserName(), password);
    }

    public boolean userIsVip() {
        return IsVip(userProfileStruct);
    }

    // A VIP is one whose VIP level the server's record gives until a date not past
    public static boolean IsVip(UserProfileStruct profile) {
        // For example, level 2 with an end date of yesterday gives false, level 0 gives false
        // whatever the date, and a missing end date also gives false.
        return profile.vipLevel > 0 && profile.vipEndDate != null && profile.vipEndDate.after(new Date());
    }

    // Called on the worker thread of the log-in and register tasks; logs the account in to the IM server too
    public void LoginAsCurrentUser(UserProfileStruct profile, String password, String registType) {
        // Password and profile are stored before the IM connection is tried, so the app counts as
        // logged in even when that connection fails.
        this.password = password;
        userProfileStruct = profile;
        DianbaoApplication.setCurrentLogin(profile.name, password);
        // The IM account is the numeric userId as text, not the user's name; connect reads it back
        // through DemoCache.getAccount.
        DemoCache.setAccount(String.valueOf(profile.userId));
        try {
            // Constant.IM holds host and port joined by a colon: part 0 is the host and part 1 is
            // parsed as the port.
            String[] im = Constant.IM.split(":");
            RequestSender.connect(im[0], Integer.parseInt(im[1]), DemoCache.getAccount());
        } catch (IOException e) {
            // A failed connection is only logged; nothing here retries it or undoes the login.
            e.printStackTrace();
        }
    }

    /**
     * Only the credentials and profile are reset; cached userLists entries and lastRank stay as
     * they were.
     */
    public void LogoutUser() {
        password = "";
        userProfileStruct = new UserProfileStruct();
        DianbaoApplication.setCurrentLogin(ANONYMOUS, "");
    }

    public void RegisterUserByPhone(String phone, String nickName, String password, String inviteCode, String validationCode) {
        StartTask(HttpPostAsyncTask.CreateUserRegisterByPhoneTaskQuery(phone, nickName, password, inviteCode, validationCode), new AfterRegisterAction());
    }

    public void StartSendValidationMessageTask(String phone) {
        StartTask(HttpPostAsyncTask.CreateSendValidationSmsTaskQuery(phone), null);
    }

    // Comments (type 0) and memory ways (type 1) of a word: the server answers a post with the word's list, kept like a fetched one
    public void StartGetCommentsTask(int wordId) {
        StartTask(HttpPostAsyncTask.CreateGetWordCommentsTaskQuery(wordId), new AfterGetCommentAction(0));
    }

    public void StartGetMemoryWaysTask(int wordId) {
        StartTask(HttpPostAsyncTask.CreateGetWordMemoryWaysTaskQuery(wordId), new AfterGetCommentAction(1));
    }

    public void AddWordCommentUsingLastCredentials(int wordId, String text) {
        // The name and password are read when the call is made, and the answer is handled as a
        // comment list, as in StartGetCommentsTask.
        StartTask(HttpPostAsyncTask.CreateAddWordCommentTaskQuery(getCurrentUserName(), password, wordId, text), new AfterGetCommentAction(0));
    }

    public void AddWordMemoryWayUsingLastCredentials(int wordId, String text) {
        StartTask(HttpPostAsyncTask.CreateAddWordMemoryWayTaskQuery(getCurrentUserName(), password, wordId, text), new AfterGetCommentAction(1));
    }

    // Profiles, friends, fans (who follow a user), stars (whom a user follows), friend requests, rank, user search.
    // The lists the server answers are kept by the key it answers them under and the user's name (or the search text).
    private final HashMap<String, ArrayList<UserFriendRecordStruct>> userLists = new HashMap<>();
    /**
     * Written by the rank task's after-action and read by GetLastRank; each list is replaced whole
     * and not changed after being stored, so volatile is what makes a new list visible to readers.
     */
    private volatile ArrayList<RankElementStruct> lastRank = new ArrayList<>();

    public void StartGetUserTask(String name) {
        StartTask(HttpPostAsyncTask.CreateGetUserTaskQuery(name), new AfterGetUserAction());
    }

    public void StartUpdateUserTaskUsingLastCredentials() {
        // Sends the whole current profile together with the last credentials; the answer goes to
        // AfterUpdateUserAction.
        StartTask(HttpPostAsyncTask.CreateUpdateUserTaskQuery(userProfileStruct, getCurrentUserName(), password), new AfterUpdateUserAction());
    }

    public void StartGetUserFriendsTask(String name) {
        // The key must match both the array name in the server's answer and the key GetFriendList
        // reads; the list is cached as "visibleFriendList/" followed by name.
        StartListTask(HttpPostAsyncTask.CreateGetUserFriendsTaskQuery(name), name, "visibleFriendList");
    }

    public void StartGetUserFansTask(String name) {
        StartListTask(HttpPostAsyncTask.CreateGetUserFansTaskQuery(name), name, "visibleFanList");
    }

    public void StartGetUserStarsTask(String name) {
        StartListTask(HttpPostAsyncTask.CreateGetStarsTaskQuery(name), name, "visibleStarList");
    }

    public void StartGetFriendRequestsTaskUsingLastCredentials() {
        // One answer fills two lists, both cached under the current user's name;
        // FriendIsInOutcomingFriendRequestList reads the outgoing one.
        StartListTask(HttpPostAsyncTask.CreateGetFriendRequestsTaskQuery(getCurrentUserName(), password), getCurrentUserName(),
                "incomingFriendRequestList", "outcomingFriendRequestList");
    }

    public void StartGetUserSearchTask(String nickName) {
        // Results are keyed by the search text itself, so two searches for the same text share one
        // cache entry.
        StartListTask(HttpPostAsyncTask.CreateGetUserSearchTaskQuery(nickName), nickName, "visibleUserList");
    }

    public void StartAddFriendTaskUsingLastCredentials(String friendName) {
        // No keys are given, so nothing is cached and the answer Bundle carries only "result" and
        // the friend's name; the delete, become-fan and cancel-fan requests below work the same
        // way.
        StartListTask(HttpPostAsyncTask.CreateAddFriendTaskQuery(getCurrentUserName(), password, friendName), friendName);
    }

    public void StartDeleteFriendTaskUsingLastCredentials(String friendName) {
        StartListTask(HttpPostAsyncTask.CreateDeleteFriendTaskQuery(getCurrentUserName(), password, friendName), friendName);
    }

    public void StartBecomeFanTaskUsingLastCredentials(String starName) {
        StartListTask(HttpPostAsyncTask.CreateBecomeFanTaskQuery(getCurrentUserName(), password, starName), starName);
    }

    public void StartCancelFanTaskUsingLastCredentials(String starName) {
        StartListTask(HttpPostAsyncTask.CreateCancelFanTaskQuery(getCurrentUserName(), password, starName), starName);
    }

    public ArrayList<UserFriendRecordStruct> GetFriendList(String name) {
        // Returns the cached list itself, not a copy; a list never fetched and a fetched empty
        // list both come back empty.
        return GetUserList("visibleFriendList", name);
    }

    public ArrayList<UserFriendRecordStruct> GetFanList(String name) {
        return GetUserList("visibleFanList", name);
    }

    public ArrayList<UserFriendRecordStruct> GetStarList(String name) {
        return GetUserList("visibleStarList", name);
    }

    public ArrayList<UserFriendRecordStruct> GetCurrentUserFanList() {
        return GetFanList(getCurrentUserName());
    }

    public ArrayList<UserFriendRecordStruct> GetCurrentUserStarList() {
        return GetStarList(getCurrentUserName());
    }

    public ArrayList<UserFriendRecordStruct> GetIncomingFriendRequestList() {
        return GetUserList("incomingFriendRequestList", getCurrentUserName());
    }

    public ArrayList<UserFriendRecordStruct> GetSearchResult(String nickName) {
        return GetUserList("visibleUserList", nickName);
    }

    public boolean FriendIsInOutcomingFriendRequestList(String name) {
        // False until StartGetFriendRequestsTaskUsingLastCredentials has cached the outgoing list
        // for the current name.
        return InList(GetUserList("outcomingFriendRequestList", getCurrentUserName()), name);
    }

    public boolean FriendIsInMyFriendList(String name) {
        // Reads the friend list cached under the current user's name, so it is false until
        // StartGetUserFriendsTask has run for that name.
        return InList(GetFriendList(getCurrentUserName()), name);
    }

    public boolean CurrentUserIsFanOfThisUser(String name) {
        // The current user's star list holds the users they follow, so a match means the current
        // user is that user's fan.
        return InList(GetCurrentUserStarList(), name);
    }

    /**
     * Uses the name and password passed in, not the stored credentials.
     */
    public void StartGetRankTask(String name, String password) {
        StartTask(HttpPostAsyncTask.CreateGetRankTaskQuery(name, password), new AfterTaskActionInterface() {
            @Override
            public Bundle performAction(String jsonResult) {
                Bundle bundle = new Bundle();
                try {
                    // A null answer becomes "", which JSONObject rejects with a JSONException, so
                    // it ends in result false.
                    JSONObject js = new JSONObject(jsonResult == null ? "" : jsonResult);
                    JSONArray arr = js.getJSONArray("visibleRankList");
                    ArrayList<RankElementStruct> rank = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++)
                        rank.add(RankElementStruct.CreateFromJson(arr.getJSONObject(i)));
                    // lastRank is replaced before "result" is read, so an answer with a rank list
                    // but no "result" field still updates the rank while reporting false.
                    lastRank = rank;
                    bundle.putBoolean("result", js.getBoolean("result"));
                } catch (JSONException e) {
                    bundle.putBoolean("result", false);
                }
                return bundle;
            }
        });
    }

    public ArrayList<RankElementStruct> GetLastRank() {
        return lastRank;
    }

    /**
     * Synchronized on the same instance as the puts in StartListTask's after-action, so a read
     * never sees the map mid-update. For example, GetFanList("x") looks up "visibleFanList/x".
     */
    private synchronized ArrayList<UserFriendRecordStruct> GetUserList(String key, String name) {
        ArrayList<UserFriendRecordStruct> list = userLists.get(key + "/" + name);
        return list != null ? list : new ArrayList<UserFriendRecordStruct>();
    }

    private static boolean InList(ArrayList<UserFriendRecordStruct> list, String name) {
        // Names are compared exactly, case included.
        for (UserFriendRecordStruct user : list)
            if (user.name.equals(name))
                return true;
        return false;
    }

    // Keeps the lists answered under the keys for the name; the result Bundle holds "result" and the "name"
    private void StartListTask(Bundle query, final String name, final String... keys) {
        StartTask(query, new AfterTaskActionInterface() {
            @Override
            public Bundle performAction(String jsonResult) {
                Bundle bundle = new Bundle();
                // The name goes in first so that a failed answer's Bundle still says which user it
                // was for.
                bundle.putString("name", name);
                try {
                    JSONObject js = new JSONObject(jsonResult == null ? "" : jsonResult);
                    for (String key : keys) {
                        // getJSONArray throws when a key is missing; lists for earlier keys are
                        // already stored, later ones are not, and the result becomes false.
                        JSONArray arr = js.getJSONArray(key);
                        ArrayList<UserFriendRecordStruct> list = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++)
                            list.add(UserFriendRecordStruct.createFromJson(arr.getJSONObject(i)));
                        synchronized (UserManager.this) {
                            userLists.put(key + "/" + name, list);
                        }
                    }
                    // Read after the lists are stored, so a list can be cached even when the
                    // server's result is false or absent.
                    bundle.putBoolean("result", js.getBoolean("result"));
                } catch (JSONException e) {
                    bundle.putBoolean("result", false);
                }
                return bundle;
            }
        });
    }

    // Unlocking a book and choosing units to study: the server keeps the records, and on its yes the local table follows
    public void UnlockBookUsingLastCredentials(final String library, final int book, final Date unlockDateTime) {
        StartUnlockTask(HttpPostAsyncTask.CreateUnlockBookTaskQuery(getCurrentUserName(), password, library, book, unlockDateTime), () -> {
            // The unit count comes from the local word library for this book; with 12 units, units
            // 1 through 12 are each unlocked with the same date and a final argument of 1.
            int units = DianbaoApplication.wordLibraryDataSource.GetUnitList(getCurrentUserName(), WordLibraryDataSource.LibraryNameToId(library), book).size();
            for (int unit = 1; unit <= units; unit++)
                DianbaoApplication.unlockedUnitDataSource.UnlockUnit(getCurrentUserName(), library, unit, book, unlockDateTime, 1);
        });
    }

    // type "book": all its units 1..unitCountOrUnit; "unit": that unit. The server's unlock id of a unit is userId-library-book-unit
    public void UnSelectedBookUsingLastCredentials(final String type, int userId, final String library, final int book, final int unitCountOrUnit, final int selected) {
        ArrayList<String> unlockIds = new ArrayList<>();
        // With type "book" and unitCountOrUnit 5 the loop covers units 1 to 5; with any other type
        // it runs once, for unit 5. For userId 7, library "L" and book 3 the first id is
        // "7-L-3-1".
        for (int unit = "book".equals(type) ? 1 : unitCountOrUnit; unit <= unitCountOrUnit; unit++)
            unlockIds.add(userId + "-" + library + "-" + book + "-" + unit);
        StartUnlockTask(HttpPostAsyncTask.CreateUnSelectBookTaskQuery(unlockIds, selected), () -> {
            // The ids use the userId argument, while the local table is updated under the current
            // user's name.
            if ("book".equals(type))
                DianbaoApplication.unlockedUnitDataSource.SetUnitSelectedStatusByBook(getCurrentUserName(), library, book, selected);
            else
                DianbaoApplication.unlockedUnitDataSource.SetUnitSelectedStatus(getCurrentUserName(), library, unitCountOrUnit, book, selected);
        });
    }

    private static void StartUnlockTask(Bundle query, final Runnable onSuccess) {
        StartTask(query, new AfterTaskActionInterface() {
            @Override
            public Bundle performAction(String json) {
                Bundle result = new Bundle();
                try {
                    // String.valueOf turns a null answer into "null", which is not a JSON object,
                    // so it too ends in result false.
                    JSONObject answer = new JSONObject(String.valueOf(json));
                    // Either answer shape counts as success: a true "result" or a "returnInfo" of
                    // "success"; optBoolean gives false when "result" is absent.
                    result.putBoolean("result", answer.optBoolean("result") || "success".equals(answer.optString("returnInfo")));
                    // Falls back to "errorInfo" and then to an empty string when neither message
                    // field is present.
                    result.putString("returnMessage", answer.optString("returnMessage", answer.optString("errorInfo")));
                } catch (JSONException e) {
                    result.putBoolean("result", false);
                }
                // onSuccess runs inside the after-action, before the Bundle is returned, and only
                // on a yes; a parse failure leaves no "returnMessage" in the Bundle.
                if (result.getBoolean("result"))
                    onSuccess.run();
                return result;
            }
        });
    }

    // Long movies: the comments of a movie (the answer goes to MainActivity as HTTP_TASK_GET_MOVIE_COMMENTLIST_FINISHED),
    // and the movies downloaded for offline use
    private final ArrayList<MovieDownLoadTask> movieDownLoad = new ArrayList<>();

    public void getMovieCommentList(String movieId) {
        // No after-action is attached here.
        StartTask(HttpPostAsyncTask.CreateMovieCommentListTaskQuery(movieId), null);
    }

    public ArrayList<MovieDownLoadTask> getMovieDownLoad() {
        // Returns the shared list itself, with no locking, so whatever a caller adds or removes is
        // seen by every other caller.
        return movieDownLoad;
    }
}
