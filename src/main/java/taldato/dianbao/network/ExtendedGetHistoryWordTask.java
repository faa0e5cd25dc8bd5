/*
 * Loads the current user's extended word history in the background and hands the list to the main
 * handler as message code 112.
 */
package taldato.dianbao.network;

import android.os.Bundle;
import android.os.Message;

import taldato.dianbao.db.WordExtendedRecordStruct;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.state.UserManager;

import java.util.ArrayList;

public class ExtendedGetHistoryWordTask extends BaseAsyncTask {
    ArrayList<WordExtendedRecordStruct> resultArr=new ArrayList<WordExtendedRecordStruct>();
    @Override
    public Long doInBackground(Bundle... queryArr){
        resultArr=DianbaoApplication.wordLibraryHistoryDataSource.GetHistoryExtended(UserManager.getInstance().getCurrentUserName());
        // Returns 1 when the task was cancelled during the load and 0 otherwise; only 0 leads to
        // the message.
        if(isCancelled()){
            return 1l;
        }else {
            return 0l;
        }
    }
    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected void onPostExecute(Long result) {
        if (result.longValue()==0){
            // The result list itself is sent as obj, not a copy.
            Message completeMessage=DianbaoApplication.mainHandler.obtainMessage(112,resultArr);
            completeMessage.sendToTarget();
        }
    }
}
