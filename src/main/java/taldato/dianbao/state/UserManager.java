package taldato.dianbao.state;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import taldato.dianbao.bean.MovieDownLoadTask;
import taldato.dianbao.db.UserProfileStruct;
import taldato.dianbao.netease.DemoCache;
import taldato.dianbao.network.HttpPostAsyncTask;
import taldato.dianbao.state.aftertaskactions.AfterGetCommentAction;
import taldato.dianbao.state.aftertaskactions.AfterRegisterAction;
import taldato.dianbao.state.aftertaskactions.AfterTaskActionInterface;
import taldato.dianbao.taldato.DianbaoApplication;

import java.util.ArrayList;
import java.util.Date;

public class UserManager {
    private static final String ANONYMOUS = "anonymous";
    private static UserManager instance;

    public UserProfileStruct userProfileStruct = new UserProfileStruct();
    private String password = "";

    public static synchronized UserManager getInstance() {
        if (instance == null)
            instance = new UserManager();
        return instance;
    }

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
        return userProfileStruct.name.length() > 0;
    }

    public String getCurrentUserName() {
        return userIsRegistered() ? userProfileStruct.name : ANONYMOUS;
    }

    public Pair<String, String> getCurrentUserNameAndPassword() {
        return new Pair<>(getCurrentUserName(), password);
    }

    public boolean userIsVip() {
        return userProfileStruct.vipLevel > 0 && userProfileStruct.vipEndDate != null
                && userProfileStruct.vipEndDate.after(new Date());
    }

    // Called on the worker thread of the log-in and register tasks
    public void LoginAsCurrentUser(UserProfileStruct profile, String password, String registType) {
        this.password = password;
        userProfileStruct = profile;
        DianbaoApplication.setCurrentLogin(profile.name, password);
        DemoCache.setAccount(String.valueOf(profile.userId));
    }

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
        StartTask(HttpPostAsyncTask.CreateAddWordCommentTaskQuery(getCurrentUserName(), password, wordId, text), new AfterGetCommentAction(0));
    }

    public void AddWordMemoryWayUsingLastCredentials(int wordId, String text) {
        StartTask(HttpPostAsyncTask.CreateAddWordMemoryWayTaskQuery(getCurrentUserName(), password, wordId, text), new AfterGetCommentAction(1));
    }

    // Long movies: the comments of a movie (the answer goes to MainActivity as HTTP_TASK_GET_MOVIE_COMMENTLIST_FINISHED),
    // and the movies downloaded for offline use
    private final ArrayList<MovieDownLoadTask> movieDownLoad = new ArrayList<>();

    public void getMovieCommentList(String movieId) {
        StartTask(HttpPostAsyncTask.CreateMovieCommentListTaskQuery(movieId), null);
    }

    public ArrayList<MovieDownLoadTask> getMovieDownLoad() {
        return movieDownLoad;
    }
}
