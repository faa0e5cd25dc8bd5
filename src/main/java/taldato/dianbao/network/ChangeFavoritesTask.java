/*
 * Adds a word to a user's favorites or removes it, first in the local data source and then as a
 * server sync action, and posts message code 111 to the main handler when done.
 */
package taldato.dianbao.network;

import android.os.Bundle;
import android.os.Message;

import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.state.ServerSyncManager;

public class ChangeFavoritesTask extends BaseAsyncTask {
    int wordId;
    String userName;
    boolean checked;
    public ChangeFavoritesTask(String userName,int wordId,boolean checked){
        this.userName=userName;
        this.wordId=wordId;
        this.checked=checked;
    }

    @Override
    public Long doInBackground(Bundle... queryArr){
        // checked selects the direction; in both branches the local change comes before the sync
        // call.
        if(checked){
            DianbaoApplication.wordFavoritesDataSource.AddToFavorites(userName, wordId);
            ServerSyncManager.getInstance().ActionFavoritesAdd(wordId);
        }else{
            DianbaoApplication.wordFavoritesDataSource.RemoveFromFavorites(userName, wordId);
            ServerSyncManager.getInstance().ActionFavoritesDelete(wordId);
        }

        return 0l;
    }
    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected void onPostExecute(Long result) {
        // The result is always 0, so the completion message goes out unless the task was
        // cancelled, in which case AsyncTask calls onCancelled instead of this method.
        if (result.longValue()==0){
            Message completeMessage=DianbaoApplication.mainHandler.obtainMessage(111,0);
            completeMessage.sendToTarget();
        }
    }
}
