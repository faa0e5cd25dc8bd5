package taldato.dianbao.taldato;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import taldato.dianbao.R;
import taldato.dianbao.db.WordExtendedRecordStruct;
import taldato.dianbao.network.HttpPostAsyncTask;
import taldato.dianbao.network.RequestWordTask;
import taldato.dianbao.state.ExtendedSearchParams;
import taldato.dianbao.state.UpdateDataTask;
import taldato.dianbao.state.WordPageDataManager;
import taldato.dianbao.state.realmrelated.WordWithSentencesStruct;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.state.aftertaskactions.AfterLoginAction;
import taldato.dianbao.state.aftertaskactions.AfterRegisterAction;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final int SPLASH_TIME_MS = 2000;
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String WORD_CLIP_FILE = "wordclip.json";

    private static MainActivity instance;

    public static LoginAltFragment loginAltFragment;
    public static RegisterAltFragment registerAltFragment;
    public static LicenseAgreementFragment licenseAgreementFragment;
    public static SearchAltFragment searchAltFragment;
    public static MovieWordLearnedFragment movieWordLearnedFragment;
    public WordMainAltFragment wordMainAltFragment;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            ShowFragment(new SplashFragment());
            DianbaoApplication.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (instance != MainActivity.this)
                        return;
                    if (UserManager.getInstance().userIsRegistered())
                        ShowMainScreen();
                    else
                        LogoutAndShowLoginScreen();
                }
            }, SPLASH_TIME_MS);
            UserManager.StartTask(HttpPostAsyncTask.CreateGetUpdateDataTaskQuery(), null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy(); // the fragments, destroyed here, clear their references in the activity
        if (instance == this)
            instance = null;
    }

    // Replaces the screen without a way back: the splash, the login screen and the main tabs
    private void ShowFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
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
    }

    public void LogoutAndShowLoginScreen() {
        ShowFragment(new LoginAltFragment());
    }

    // The main tabs; each screen joins as its part of the app comes in
    public Fragment RequestLiveRoomFragment() {
        return new Fragment();
    }

    public Fragment requestLongMovieFragment() {
        return new Fragment();
    }

    public Fragment RequestLampFragment() {
        return new Fragment();
    }

    public Fragment requestDiscoverFragment() {
        Bundle arguments = new Bundle();
        arguments.putString("query", "");
        arguments.putInt("libraryId", -1);
        SearchAltFragment fragment = new SearchAltFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public Fragment RequestProfileFragment() {
        return new Fragment();
    }

    public void OpenRegisterFragment() {
        OpenFragment(new RegisterAltFragment(), new Bundle());
    }

    public void OpenLicenseAgreementFragment() {
        OpenFragment(new LicenseAgreementFragment(), new Bundle());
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
        WordPageDataManager.getInstance().ClearSearchResult();
        OpenFragment(new MovieWordLearnedFragment(), arguments);
        getSupportFragmentManager().executePendingTransactions();
        DianbaoApplication.StartExtendedSearchWordTask(params, isTotal, false, "0", false);
    }

    public void OpenWordMemoryListFragment(int userId) {
        Bundle arguments = new Bundle();
        arguments.putInt("userId", userId);
        OpenFragment(new WordMemoryWayFragment(), arguments);
    }

    public void OpenVideoLengthSetFragment() {
        OpenFragment(new VideoLengthSetFragment(), new Bundle());
    }

    public void WordMainFragmentSelectVideo(int position) {
        if (wordMainAltFragment != null)
            wordMainAltFragment.SelectVideo(position);
    }

    // The movie clips of a word, from the word-clip data of the last update (runs on the task's thread)
    public WordWithSentencesStruct GetWordWithSentences(String word, int wordId, RequestWordTask task) {
        try (Scanner in = new Scanner(new File(getFilesDir(), WORD_CLIP_FILE), "UTF-8")) {
            JSONArray clips = new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("wordClips").optJSONArray(word);
            if (clips != null)
                return new Gson().fromJson("{\"wordClipArr\":" + clips + "}", WordWithSentencesStruct.class);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return new WordWithSentencesStruct();
    }

    // The comments and memory ways of the open word, as the last download left them in the database
    private void ReloadWordComments() {
        RequestWordTask.ResultStruct word = WordPageDataManager.getInstance().getWordWithSentences();
        if (word == null)
            return;
        int wordId = WordPageDataManager.getInstance().GetSelectedWordId();
        word.wordCommentList = DianbaoApplication.wordCommentDataSource.GetComments(wordId, 0);
        word.wordMemoryWaysList = DianbaoApplication.wordCommentDataSource.GetComments(wordId, 1);
    }

    // The server's answer names the zips of a newer word-clip data version, if there is one
    private void StartUpdateDataTask(String answer) {
        try {
            JSONObject json = new JSONObject(answer);
            JSONArray urls = json.getJSONArray("updateFileUrlArr");
            if (urls.length() == 0)
                return;
            String[] updateFileUrlArr = new String[urls.length()];
            for (int i = 0; i < urls.length(); i++)
                updateFileUrlArr[i] = urls.getString(i);
            Bundle arguments = new Bundle();
            arguments.putStringArray("updateFileUrlArr", updateFileUrlArr);
            arguments.putInt("version", json.getInt("version"));
            UpdateDataTask task = new UpdateDataTask();
            task.mHandler = DianbaoApplication.mainHandler;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arguments);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void login(String name, String password) {
        UserManager.StartTask(HttpPostAsyncTask.CreateUserLoginTaskQuery(name, password), new AfterLoginAction());
    }

    public void StartQQLogin() {
        Tencent.createInstance(QQ_APP_ID, getApplicationContext()).login(this, "all", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                try {
                    String openId = ((JSONObject) response).getString("openid");
                    UserManager.StartTask(HttpPostAsyncTask.CreateUserQqRegisterTaskQuery(openId), new AfterRegisterAction());
                } catch (JSONException e) {
                    onError(new UiError(e.getMessage()));
                }
            }

            @Override
            public void onError(UiError error) {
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
            case 104:
            case 112:
                WordPageDataManager.getInstance().UpdateSearchResult((ArrayList<WordExtendedRecordStruct>) msg.obj);
                if (searchAltFragment != null)
                    searchAltFragment.RefreshSearchFragment();
                if (movieWordLearnedFragment != null)
                    movieWordLearnedFragment.RefreshMovieWordLearnedFragment();
                break;
            case 110:
                WordPageDataManager.getInstance().UpdateWord((RequestWordTask.ResultStruct) msg.obj);
                ReloadWordComments();
                if (wordMainAltFragment != null)
                    wordMainAltFragment.UpdateWordMainAltFragment();
                break;
            case HttpPostAsyncTask.HTTP_TASK_GET_COMMENTS_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_GET_MEMORY_WAYS_FINISHED:
                ReloadWordComments();
                if (wordMainAltFragment != null)
                    wordMainAltFragment.OnWordCommentsDownloaded();
                break;
            case HttpPostAsyncTask.HTTP_TASK_ADD_COMMENTS_FINISHED:
                ReloadWordComments();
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
            case HttpPostAsyncTask.HTTP_TASK_GET_UPDATE_DATA_FINISHED:
                StartUpdateDataTask((String) msg.obj);
                break;
            case 201: // UpdateDataTask: the unpacked word-clip data
                if (msg.obj == null)
                    break;
                try {
                    FileOutputStream out = openFileOutput(WORD_CLIP_FILE, MODE_PRIVATE);
                    out.write(msg.obj.toString().getBytes("UTF-8"));
                    out.close();
                    DianbaoApplication.setCurrentAppDataVersion(DianbaoApplication.nextVersion);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case HttpPostAsyncTask.HTTP_TASK_CHECK_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_REGISTER_QQ_FINISHED:
                if (((Bundle) msg.obj).getBoolean("result"))
                    ShowMainScreen();
                else if (loginAltFragment != null)
                    loginAltFragment.ShowOnLoginFailed();
                break;
            case HttpPostAsyncTask.HTTP_TASK_REGISTER_FINISHED:
            case HttpPostAsyncTask.HTTP_TASK_REGISTER_PHONE_FINISHED:
                Bundle result = (Bundle) msg.obj;
                if (result.getBoolean("result"))
                    ShowMainScreen();
                else if (registerAltFragment != null)
                    registerAltFragment.ShowOnRegisterFailed(result.getString("returnMessage"));
                else if (loginAltFragment != null)
                    loginAltFragment.ShowOnLoginFailed();
                break;
            case HttpPostAsyncTask.HTTP_TASK_SEND_VALIDATION_SMS_FINISHED:
                if (registerAltFragment == null)
                    break;
                String errorInfo = "";
                try {
                    JSONObject json = new JSONObject((String) msg.obj);
                    if ("success".equals(json.getString("returnInfo"))) {
                        registerAltFragment.OnSendValidateSmsSucceed();
                        break;
                    }
                    errorInfo = json.optString("errorInfo");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                registerAltFragment.OnSendValidateSmsFailed(errorInfo);
                break;
        }
    }

    public void ShowAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void HideKeyboardFor(View view) {
        InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public String readRawResource(int rawId) {
        try {
            InputStream in = getResources().openRawResource(rawId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
