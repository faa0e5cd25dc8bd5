/*
 * Inserts or updates one movie download record on a background thread, then posts message code 113
 * to the main handler unless the task was cancelled.
 */
package taldato.dianbao.network;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import taldato.dianbao.bean.MovieDownLoadTask;
import taldato.dianbao.taldato.DianbaoApplication;

public class MovieDownLoadQuery extends BaseAsyncTask {
    @Override
    public Long doInBackground(Bundle... args){
        // The bundle must carry a MovieDownLoadTask under movieDownLoad, and it must not be null,
        // since the log line below calls toString on it.
        MovieDownLoadTask  movieDownLoadTask= (MovieDownLoadTask) args[0].get("movieDownLoad");
        Log.e("MovieDownLoadTask..",movieDownLoadTask.toString());
        DianbaoApplication.movieDownLoadDataSource.InsertOrUpdataDB(movieDownLoadTask);
        return isCancelled()?1L:0L;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
    }

    // Use main handler to dispatch messages to target fragment
    @Override
    protected void onPostExecute(Long result)
    {
        if(result == 0) {
            // obtainMessage(int, Object) boxes this 0 as the message object; it is not arg1.
            Message completeMessage = DianbaoApplication.mainHandler.obtainMessage(113, 0);
            completeMessage.sendToTarget();
        }
    }
}
