/*
 * Records the user's favourites, learn-status and unlock actions in the local sync-action store
 * and uploads pending actions to the server, one upload at a time. Each action method stores a
 * record and calls TryUploadToServer. If an upload is already running, that call only sets
 * newActionAdded. OnSyncSuccess and OnSyncFailed end the running upload and start another one if
 * the flag was set. Sent records leave the store only on success. StartGetServerSyncTask
 * separately fetches the server's sync state and replaces any fetch that is still running.
 */
package taldato.dianbao.state;

import android.os.AsyncTask;
import android.os.Bundle;

import taldato.dianbao.db.SyncActionDataSource;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.network.HttpPostAsyncTask;
import taldato.dianbao.state.aftertaskactions.AfterGetServerSyncAction;
import taldato.dianbao.state.aftertaskactions.AfterServerSyncUploadAction;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerSyncManager {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ServerSyncManager instance = null;

    /**
     * Set when an action arrives during an upload, so the end of that upload triggers another one
     * that sends the new action.
     */
    boolean newActionAdded = false;
    /**
     * Ids of the records in the current upload, removed from the store only in OnSyncSuccess.
     */
    ArrayList<Integer> sendingTaskIds = new ArrayList<Integer>();
    /**
     * Non-null while an upload runs; this is the guard that keeps uploads from overlapping.
     */
    HttpPostAsyncTask serverSyncTask = null;

    HttpPostAsyncTask getServerSyncTask = null;

    public static ServerSyncManager getInstance(){
        if(instance == null)
            instance = new ServerSyncManager();

        return instance;
    }

    /**
     * Empty body, so history actions are neither stored nor uploaded.
     */
    public void ActionHistoryAdd(int wordId, Date noWordLearnDateSql){
    }

    public void ActionFavoritesAdd(int wordId){
        DianbaoApplication.syncActionDataSource.AddSyncAction(SyncActionDataSource.CreateActionFavoritesAdd(UserManager.getInstance().getCurrentUserName(), wordId));
        TryUploadToServer();
    }

    public void ActionFavoritesDelete(int wordId){
        DianbaoApplication.syncActionDataSource.AddSyncAction(SyncActionDataSource.CreateActionFavoritesDelete(UserManager.getInstance().getCurrentUserName(), wordId));
        TryUploadToServer();
    }

    public void ActionLearnStatusChange(int wordId, int newStatus, Date noWordLearnDateSql){
        DianbaoApplication.syncActionDataSource.AddSyncAction(SyncActionDataSource.CreateActionLearnStatusChange(UserManager.getInstance().getCurrentUserName(), wordId, newStatus, noWordLearnDateSql));
        TryUploadToServer();
    }

    public void ActionUnlockUnit(int inappitem_id, int bookId, String libraryId, Date purchaseTime){
        DianbaoApplication.syncActionDataSource.AddSyncAction(SyncActionDataSource.CreateActionUnlockUnit(UserManager.getInstance().getCurrentUserName(), inappitem_id, bookId, libraryId, purchaseTime));
        TryUploadToServer();
    }

    public void TryUploadToServer(){
        // The new record waits in the store; the flag makes the completion handler send it.
        if(serverSyncTask != null) {
            newActionAdded = true;
            return;
        }

        // Assigned before the thread starts, so a second call made in the meantime sees it and
        // does not start another upload.
        serverSyncTask = new HttpPostAsyncTask();
        newActionAdded = false;

        // Reading the store and building the JSON happen off the calling thread, and the HTTP post
        // then runs on the AsyncTask thread pool.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run()
            {
                ArrayList<SyncActionDataSource.SyncIdActionRecord> syncActionArr = DianbaoApplication.syncActionDataSource.GetLastActionList(UserManager.getInstance().getCurrentUserName());
                Bundle query = new Bundle();
                query.putString("?ACTION", "api2/server-sync/post");
                JSONObject jsonData = new JSONObject();
                JSONArray actionArray = new JSONArray();

                try {
                    for(int i = 0; i< syncActionArr.size();i++){
                        JSONObject actionJsonData = new JSONObject();
                        actionJsonData.put("userName", syncActionArr.get(i).userName);
                        actionJsonData.put("action", syncActionArr.get(i).action);
                        actionJsonData.put("param0", syncActionArr.get(i).param0);
                        actionJsonData.put("param1", syncActionArr.get(i).param1);
                        actionJsonData.put("param2", syncActionArr.get(i).param2);
                        // Learn-status changes use the remote word-learn date format, while all
                        // other actions use the ISO format.
                        if(syncActionArr.get(i).action.equals("learn-status-change") == false)
                            actionJsonData.put("actionDateTime", DianbaoApplication.IsoDateFormat.format(syncActionArr.get(i).actionDateTime));
                        else
                            actionJsonData.put("actionDateTime", DianbaoApplication.RemoteWordLearnDateTimeFormat.format(syncActionArr.get(i).actionDateTime));
                        actionArray.put(actionJsonData);
                        sendingTaskIds.add(syncActionArr.get(i).id);
                    }

                    jsonData.put("actionArray", actionArray);
                    // The login and password travel in the same JSON body as the actions.
                    jsonData.put("email", DianbaoApplication.getCurrentLogin());
                    jsonData.put("password", DianbaoApplication.getCurrentPassword());

                    query.putString("jsonDataStr", jsonData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                serverSyncTask.afterTaskAction = new AfterServerSyncUploadAction();
                serverSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);

            }
        });

        t.start();



    }

    public void StartGetServerSyncTask() {
        // cancel(false) marks the running fetch as cancelled without interrupting it. The new
        // fetch then uses the current login and password.
        if(getServerSyncTask!= null){
            getServerSyncTask.cancel(false);
            getServerSyncTask = null;
        }

        Bundle queryForGetServerSyncTask = HttpPostAsyncTask.CreateGetServerSyncTaskQuery(DianbaoApplication.getCurrentLogin(), DianbaoApplication.getCurrentPassword());
        getServerSyncTask = new HttpPostAsyncTask();
        getServerSyncTask.afterTaskAction = new AfterGetServerSyncAction();
        getServerSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryForGetServerSyncTask);

    }

    public void OnSyncSuccess(){
        // Only this upload's records are removed. Actions added meanwhile keep their rows for the
        // follow-up upload.
        DianbaoApplication.syncActionDataSource.RemoveActionsById(sendingTaskIds);
        sendingTaskIds.clear();
        serverSyncTask = null;

        if(newActionAdded)
        {
            TryUploadToServer();
        }


    }

    public void OnSyncFailed(){
        // Nothing is removed from the store here, so the same actions are read again by the next
        // upload.
        serverSyncTask = null;

        if(newActionAdded)
        {
            TryUploadToServer();
        }
    }
}
