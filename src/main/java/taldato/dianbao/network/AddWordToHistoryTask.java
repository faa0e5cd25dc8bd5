/*
 * Adds one word to a user's history off the main thread, then signals the main handler with
 * message code 109.
 */
package taldato.dianbao.network;

import android.os.Bundle;
import android.os.Message;

import taldato.dianbao.taldato.DianbaoApplication;

import java.util.Date;

public class AddWordToHistoryTask extends BaseAsyncTask {
    private String userName;
    private int wordId;
    private java.util.Date historyAddDate;

    public AddWordToHistoryTask(String userName,int wordId,Date historyAddDate){
        this.userName=userName;
        this.wordId=wordId;
        this.historyAddDate=historyAddDate;
    }

    @Override
    public Long doInBackground(Bundle... queryArr){
        // Always returns 0, so completion is posted whenever the task was not cancelled.
        DianbaoApplication.wordLibraryHistoryDataSource.AddToHistory(wordId, userName, historyAddDate);
        return 0l;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected void onPostExecute(Long result) {
        if (result.longValue()==0){
            // The two-argument obtainMessage(int, Object) overload is used, so 0 arrives as a
            // boxed Integer in obj, not in arg1.
            Message completeMessage= DianbaoApplication.mainHandler.obtainMessage(109,0);
            completeMessage.sendToTarget();
        }
    }
}
