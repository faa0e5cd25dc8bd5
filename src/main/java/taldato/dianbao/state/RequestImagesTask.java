/*
 * Downloads each listed image that is not yet in the web cache, then loads every listed image from
 * local storage into a map keyed by the URLs as given. The request Bundle supplies the requester
 * tag, the URL array and two encryption flags, both of which default to true. After each download
 * it posts the partial map to the main handler with code 106. If the loop finishes without
 * cancellation, it posts the final map with code 107.
 */
package taldato.dianbao.state;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import taldato.dianbao.network.BaseAsyncTask;

import java.util.HashMap;

public class RequestImagesTask extends BaseAsyncTask {
    public static class RequestImagesTaskResponse
    {
        String requester = "";
        /**
         * Volatile so the main thread reads the newest map reference, because each update replaces
         * the map instead of changing it.
         */
        volatile HashMap<String, Bitmap> imageMap = new HashMap<String, Bitmap>();
    }

    public RequestImagesTaskResponse response = new RequestImagesTaskResponse();
    public RequestImagesTaskResponse totalResponse = new RequestImagesTaskResponse();

    HashMap<String, Bitmap> hashMap = null;

    @Override
    public Long doInBackground(Bundle... task) {

        String requester = task[0].getString("requester");
        String[] imageUrlArr = task[0].getStringArray("imageUrlArr");
        boolean mustBeStoredEncrypted = task[0].getBoolean("mustBeStoredEncrypted", true);
        boolean originallyEncrypted = task[0].getBoolean("originallyEncrypted", true);

        response.requester = requester;

        for (int i = 0; i < imageUrlArr.length; i++) {
            String realImageUrl = imageUrlArr[i];
            // Only URLs missing from the cache are downloaded. The prefixes are then stripped in
            // order, so "small_decoded_a.jpg" becomes "decoded_a.jpg" and then "a.jpg".
            if (WebCacheManager.getInstance().ResourceAlreadyExist(realImageUrl) == false) {

                if (realImageUrl.startsWith("small_"))
                    realImageUrl = realImageUrl.substring("small_".length());

                if (realImageUrl.startsWith("decoded_"))
                    realImageUrl = realImageUrl.substring("decoded_".length());

                hashMap = DownloadResourceTask.DownloadResourceFromUrl(realImageUrl, "",  mustBeStoredEncrypted, originallyEncrypted);

                if (response.imageMap != null && response != null) {
                    // A new copy is built and swapped in, so a map the main thread already took
                    // from the response does not change while it is being read.
                    HashMap<String, Bitmap> updatedMap = new HashMap<String, Bitmap>(response.imageMap);
                    updatedMap.putAll(hashMap);
                    response.imageMap = updatedMap;
                    publishProgress(i);
                }
            }

            // Returning 1 skips the final load, and onPostExecute then sends no completion
            // message.
            if (this.isCancelled())
                return 1L;
         }

        // Every URL, whether cached or just downloaded, is loaded locally and stored under its
        // original key, so prefixed names keep their prefix in the map.
        HashMap<String, Bitmap> finalMap = new HashMap<String, Bitmap>(response.imageMap);
        for (int i = 0; i < imageUrlArr.length; i++) {
            finalMap.put(imageUrlArr[i], WebCacheManager.getInstance().LoadLocalImage(imageUrlArr[i], mustBeStoredEncrypted));
        }
        response.imageMap = finalMap;

        return 0L;
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {
        Message completeMessage =
                WebCacheManager.mainHandler.obtainMessage(106, response);
        completeMessage.sendToTarget();
    }

    @Override
    protected void onPostExecute(Long result) {
        // Only a normal finish (0) sends code 107.
        if(result == 0) {
            Message completeMessage =
                    WebCacheManager.mainHandler.obtainMessage(107, response);
            completeMessage.sendToTarget();
        }
    }
}
