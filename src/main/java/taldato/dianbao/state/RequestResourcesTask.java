/*
 * Makes sure each listed resource is on disk, downloading any whose "decoded_" copy is not in the
 * cache. It reports to the caller-set mHandler instead of the shared main handler, with code 108
 * on each progress update and 109 when every resource is handled without cancellation. The
 * response carries only the requester tag.
 */
package taldato.dianbao.state;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import taldato.dianbao.network.BaseAsyncTask;

public class RequestResourcesTask extends  BaseAsyncTask {

    public static class RequestResourcesTaskResponse
    {
        String requester = "";

    }

    /**
     * Must be set before the task runs, because every progress and completion message is sent
     * through it.
     */
    public Handler mHandler;
    RequestResourcesTask.RequestResourcesTaskResponse response = new RequestResourcesTask.RequestResourcesTaskResponse();

    @Override
    public Long doInBackground(Bundle... task) {

        String requester = task[0].getString("requester");
        String[] resourceUrlArr = task[0].getStringArray("resourceUrlArr");
        boolean mustBeStoredEncrypted = task[0].getBoolean("mustBeStoredEncrypted", true);
        boolean originallyEncrypted = task[0].getBoolean("originallyEncrypted", true);

        response.requester = requester;

        int currentMoviePos = 0;
        while (currentMoviePos < resourceUrlArr.length) {
            Log.e("currentMoviePos:"," 第几次 *******  "+ currentMoviePos);
            // The cache is checked under the "decoded_" name, but the download uses the plain URL.
            if (WebCacheManager.getInstance().ResourceAlreadyExist("decoded_" + resourceUrlArr[currentMoviePos]) == false) {
                Log.e("currentMoviePos:"," 第几次下载 *******  "+ currentMoviePos);
                DownloadResourceTask.DownloadResourceFromUrl(resourceUrlArr[currentMoviePos], "", mustBeStoredEncrypted, originallyEncrypted);
            }

            if (this.isCancelled())
                return 1L;

            // Progress is the share of items handled before this one, e.g. index 2 of 4 gives 2/4
            // = 0.5. The float cast keeps integer division from giving 0.
            this.OuterPublishProgress((float)currentMoviePos/resourceUrlArr.length);

            currentMoviePos++;
        }
        return 0L;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        Log.e("video:","66__*************************************************");
        Message completeMessage =
                mHandler.obtainMessage(108, response);
        completeMessage.sendToTarget();
    }

    @Override
    protected void onPostExecute(Long result) {
        // A cancelled run returns 1, so code 109 is sent only after every item was handled.
        if(result == 0) {
            Log.e("video:","77__*************************************************");
            Message completeMessage =
                    mHandler.obtainMessage(109, response);
            completeMessage.sendToTarget();
        }
    }
}
