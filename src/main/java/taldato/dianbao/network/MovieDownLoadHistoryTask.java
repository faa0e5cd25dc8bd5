/*
 * Reads all stored movie download records on a background thread and, unless cancelled, posts the
 * list to the main handler with message code 114.
 */
package taldato.dianbao.network;

import android.os.Bundle;
import android.os.Message;

import taldato.dianbao.bean.MovieDownLoadTask;
import taldato.dianbao.taldato.DianbaoApplication;

import java.util.ArrayList;

public class MovieDownLoadHistoryTask extends BaseAsyncTask {
    /**
     * The initial empty list is replaced by whatever queryAllMovieDB returns.
     */
    ArrayList<MovieDownLoadTask> resultArr = new ArrayList<>();
    @Override
    public Long doInBackground(Bundle... args)
    {
        resultArr = DianbaoApplication.movieDownLoadDataSource.queryAllMovieDB();
        // A result of 1 marks cancellation and makes onPostExecute skip the post.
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
            Message completeMessage = DianbaoApplication.mainHandler.obtainMessage(114, resultArr);
            completeMessage.sendToTarget();
        }
    }
}
