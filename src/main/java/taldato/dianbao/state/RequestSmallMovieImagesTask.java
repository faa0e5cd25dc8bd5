/*
 * Downloads each listed image that is missing from the web cache, using the URL with its "small_"
 * and "decoded_" prefixes removed. It does not load any bitmaps. The response map only gathers the
 * original URLs as keys with null values. It posts code 110 to the main handler after each
 * download, and 111 when the loop ends without cancellation.
 */
package taldato.dianbao.state;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import taldato.dianbao.network.BaseAsyncTask;

import java.util.HashMap;

public class RequestSmallMovieImagesTask extends  BaseAsyncTask{
    public static class RequestImagesTaskResponse
    {
        String requester = "";
        HashMap<String, Bitmap> imageMap = new HashMap<String, Bitmap>();
    }
    HashMap<String, Bitmap> hashMap = null;


    public RequestImagesTaskResponse response = new RequestImagesTaskResponse();
    public RequestImagesTaskResponse totalResponse = new RequestImagesTaskResponse();
    @Override
    public Long doInBackground(Bundle... task) {
        String requester = task[0].getString("requester");
        String[] imageUrlArr = task[0].getStringArray("imageUrlArr");
        boolean mustBeStoredEncrypted = task[0].getBoolean("mustBeStoredEncrypted", true);
        boolean originallyEncrypted = task[0].getBoolean("originallyEncrypted", true);

        response.requester = requester;

        for (int i = 0; i < imageUrlArr.length; i++) {
            // The cache check uses the name as given, prefixes included, while the download uses
            // the stripped name.
            if (WebCacheManager.getInstance().ResourceAlreadyExist(imageUrlArr[i]) == false) {
                String realImageUrl = imageUrlArr[i];
                if (realImageUrl.startsWith("small_"))
                    realImageUrl = realImageUrl.substring("small_".length());
                if (realImageUrl.startsWith("decoded_"))
                    realImageUrl = realImageUrl.substring("decoded_".length());
                DownloadResourceTask.DownloadImageFromUrl(realImageUrl, "",  mustBeStoredEncrypted, originallyEncrypted);

                Log.e("WordPageddDataManager",  " 3");
                // The map is changed in place, so each progress message lists the URLs handled so
                // far and shares its map with earlier messages.
                response.imageMap.put(imageUrlArr[i], null);
                if (response.imageMap != null)
                    publishProgress(i);
            }

            // Returning 1 skips the final pass and, through onPostExecute, the code 111 message.
            if (this.isCancelled())
                return 1L;
        }
        // Adds already cached URLs that the loop skipped, so the map ends with every requested URL
        // as a key. Duplicate URLs merge into one key.
        for (int i = 0; i < imageUrlArr.length; i++) {
            Log.e("WordPageddDataManager",  " 4");
            response.imageMap.put(imageUrlArr[i], null);
        }
        return 0L;
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {
        Log.e("WordPageddDataManager",  " 5");
        Message completeMessage =
                WebCacheManager.mainHandler.obtainMessage(110, response);
        completeMessage.sendToTarget();
    }

    @Override
    protected void onPostExecute(Long result) {
        if(result == 0) {
            Message completeMessage =
                    WebCacheManager.mainHandler.obtainMessage(111, response);
            completeMessage.sendToTarget();
        }
    }

}
