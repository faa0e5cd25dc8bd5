/*
 * Stores a word's new learning status with the date of the change, then posts message code 108 to
 * the main handler. Movie words and library words go to different data source methods, and only
 * library words are also passed to the server sync manager.
 */
package taldato.dianbao.network;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import taldato.dianbao.db.WordExtendedRecordStruct;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.state.ServerSyncManager;

import java.util.Date;

public class ChangeWordStatusTask extends BaseAsyncTask {
    final String userName;
    int wordId;
    int newStatus;
    java.util.Date statusChangeDate;
    boolean isMovie;
    WordExtendedRecordStruct wordStruct;
    public ChangeWordStatusTask(String userName,WordExtendedRecordStruct wordStruct,int newStatus,Date statusChangeDate,boolean isMovie){
        this.userName=userName;
        this.newStatus=newStatus;
        this.statusChangeDate=statusChangeDate;
        this.isMovie=isMovie;
        this.wordStruct=wordStruct;
    }

    @Override
    public Long doInBackground(Bundle... queryArr){
        // Movie words are stored with the whole struct and library words by wordStruct.id; only
        // the movie branch logs the word text.
        if(isMovie){
            Log.e("tablewordlearn",isMovie+"     "+
                    wordStruct.word);
            DianbaoApplication.wordLearnDataSource.setMovieWordStatusDate(userName, wordStruct, newStatus, statusChangeDate);
        }else {
            DianbaoApplication.wordLearnDataSource.setWordStatusDate(userName, wordStruct.id, newStatus, statusChangeDate);
            // Sync receives the same id, status and date as the local write just made.
            ServerSyncManager.getInstance().ActionLearnStatusChange(wordStruct.id, newStatus, statusChangeDate);
        }
        return 0l;
    }
    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected void onPostExecute(Long result) {
        if (result.longValue()==0){
            // Sent with a boxed Integer 0 as obj, after a result that is always 0.
            Message completeMessage=DianbaoApplication.mainHandler.obtainMessage(108,0);
            completeMessage.sendToTarget();
        }
    }
}
