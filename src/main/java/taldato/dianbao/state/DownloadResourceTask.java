/*
 * Downloads remote resources into the app's private file storage, one download at a time across
 * all callers, and for images also writes a downscaled copy. doInBackground walks parallel URL and
 * hash arrays from its Bundle and calls DownloadResourceFromUrl for each one, checking for
 * cancellation between items. Each download is skipped when WebCacheManager already holds a
 * matching hash, is either decrypted or kept encrypted depending on two flags, and is saved under
 * a file name derived from its URL. Progress and completion are posted to mHandler as messages
 * with codes 104 and 105.
 */
package taldato.dianbao.state;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import taldato.dianbao.bean.Constant;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.network.BaseAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Semaphore;

// 下载文件
public class DownloadResourceTask extends BaseAsyncTask {

    /**
     * Receives the progress and completion messages; it must be assigned before the task runs,
     * because onProgressUpdate and onPostExecute use it without a null check.
     */
    public Handler mHandler;

    // 信号量，同一时间只允许一个下载
    public static final Semaphore mutex = new Semaphore(1, true);

    @Override
    public Long doInBackground(Bundle... params) {

        // Both arrays come from the first Bundle only and must be non-null, and the hash array
        // must be at least as long as the URL array, because index i is read from both.
        String[] resourceUrlArr = params[0].getStringArray("resourceUrlArr");
        String[] resourceHashArr = params[0].getStringArray("resourceHashArr");

        // Both flags default to true when their key is absent, so a caller that sets neither keeps
        // the downloaded bytes encrypted on disk.
        boolean mustBeStoredEncrypted = params[0].getBoolean("mustBeStoredEncrypted", true);
        boolean originallyEncrypted = params[0].getBoolean("originallyEncrypted", true);

        for(int i=0; i<resourceUrlArr.length; i++) {

            DownloadResourceFromUrl(resourceUrlArr[i], resourceHashArr[i], mustBeStoredEncrypted, originallyEncrypted);

            // Cancellation is checked only after an item finishes, so a download already in
            // progress always runs to the end first.
            if(isCancelled()) {
                return 0l;
            }
        }

        // The result is always 0 whether or not anything was downloaded; onPostExecute passes this
        // value on unchanged.
        return 0l;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

        // The whole progress array becomes the message object under code 104.
        Message msg = mHandler.obtainMessage(104, progress);
        msg.sendToTarget();
    }

    @Override
    protected void onPostExecute(Long totalResultCount) {
        Message msg = mHandler.obtainMessage(105, totalResultCount);
        msg.sendToTarget();
    }

    //  返回小图
    public static HashMap DownloadResourceFromUrl(String url, String newHash, boolean mustBeStoredEncrypted, boolean originallyEncrypted) {

        // 如果下载的文件版本跟本地一致，则不重新下载
        if(newHash.length() > 0 && newHash.equals(WebCacheManager.getInstance().getResourceHash(url))){
            // Both early exits return null, which lets callers tell a skipped download from one
            // that ran and returned a map, possibly an empty one. An empty newHash never skips
            // here, so only the next check can stop it.
            return null;
        }

        // 如果本地已经下载，则根据不覆盖设置判断是否不再下载
        if(WebCacheManager.neverDownloadExistingFiles && WebCacheManager.getInstance().getResourceHash(url).length()>0) {
            // With neverDownloadExistingFiles set, any non-empty stored hash blocks a new download
            // even when newHash differs.
            return null;
        }

        String imageName = WebCacheManager.ResourceUrlToFileName(url);
        FileOutputStream out = null;
        HashMap imageMaps = new HashMap();

        try {
            // The semaphore is static, with one permit and fair ordering, so concurrent tasks and
            // direct callers wait in arrival order. If acquire is interrupted, the inner try is
            // never entered and no permit is released.
            mutex.acquire();

            try {
                // 下载文件
                String imgUrl = url;
                if(!imgUrl.startsWith("http://")) {
                    imgUrl = "http://" + imgUrl;
                }
                InputStream is = new URL(Constant.media(imgUrl)).openConnection().getInputStream();
                byte[] buffer = new byte[1024];
                int count = -1;
                ByteArrayOutputStream bufferOutput = new ByteArrayOutputStream();
                // Reads the whole response into memory in 1 KB chunks, because the complete byte
                // array is needed later for decryption and bitmap decoding.
                while ((count = is.read(buffer)) != -1) {
                    bufferOutput.write(buffer, 0, count);
                    bufferOutput.flush();
                }
                buffer = bufferOutput.toByteArray();
                bufferOutput.close();
                is.close();
                // Decrypts before writing only when the source is encrypted and the stored copy
                // must not be. In every other case the bytes are written exactly as received.
                if(originallyEncrypted && !mustBeStoredEncrypted){
                    byte[] refinedImageRawData = WebCacheManager.getInstance().decodeDes(buffer);
                    buffer = refinedImageRawData;
                }

                // MODE_PRIVATE replaces any existing file of the same name, so a newer version
                // overwrites the old one.
                out = DianbaoApplication.getContext().openFileOutput(imageName, Context.MODE_PRIVATE);
                out.write(buffer);

                // 如果是MP4文件，则顺便复制一份解密后的副本
                if(imageName.toLowerCase(Locale.ENGLISH).endsWith(".mp4")) {
                    // An MP4 file is also handed to WebCacheManager.CopyDecodedResource, together
                    // with the full buffer and the prefixed URL.
                    WebCacheManager.getInstance().CopyDecodedResource(buffer, imgUrl);
                }

                // 如果是图片，则保存一份缩小尺寸的副本
                if(imageName.toLowerCase(Locale.ENGLISH).endsWith(".jpg")
                        ||imageName.toLowerCase(Locale.ENGLISH).endsWith(".jpeg")
                        ||imageName.toLowerCase(Locale.ENGLISH).endsWith(".png")
                   ) {

                    // 如果原图是加密过的，则原图下载到内存后，需要先解密
                    if(originallyEncrypted && mustBeStoredEncrypted) {
                        // When the file was kept encrypted on disk, the in-memory buffer is
                        // decrypted here so BitmapFactory gets plain image data; the file already
                        // written does not change.
                        byte[] refinedImageRawData = WebCacheManager.getInstance().decodeDes(buffer);
                        buffer = refinedImageRawData;
                    }
                    ByteArrayInputStream bm = new ByteArrayInputStream(buffer);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = false;
                    // A sample size of 4 keeps every fourth pixel in each direction, so a
                    // 1600x1200 image decodes to a 400x300 bitmap.
                    opts.inSampleSize = 4;
                    Bitmap mBitmap = BitmapFactory.decodeStream(bm, null, opts);
                    String smallImgUrl = "small_" + imgUrl;
                    String smallImageName = WebCacheManager.ResourceUrlToFileName(smallImgUrl);
                    // decodeStream returns null for data it cannot decode, and that null is stored
                    // in the map too.
                    imageMaps.put(smallImgUrl, mBitmap);

                    if(imageName.toLowerCase(Locale.ENGLISH).endsWith(".jpg")
                            || imageName.toLowerCase(Locale.ENGLISH).endsWith(".jpeg")) {
                        // JPEG and PNG copies are re-encoded in their own format under a name
                        // derived from "small_" plus the prefixed URL.
                        saveBitmapJpg(mBitmap, smallImageName, mustBeStoredEncrypted);
                    }
                    if(imageName.toLowerCase(Locale.ENGLISH).endsWith(".png")) {
                        saveBitmapPng(mBitmap, smallImageName, mustBeStoredEncrypted);
                    }

                    bm.close();
                }
            } finally {
                // Released in this inner finally so that any failure after a successful acquire
                // still frees the permit for the next download.
                mutex.release();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Network, file and decryption failures are only logged, and the method still returns
            // whatever map it has built so far.
            e.printStackTrace();
        } finally {
            if(out!=null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return imageMaps;
    }

    /**
     * Writes the whole downloaded file, not a downscaled bitmap, under the "small_" file name, and
     * returns nothing, using the same skip checks and semaphore as DownloadResourceFromUrl.
     */
    public static void DownloadImageFromUrl(String url, String newHash, boolean mustBeStoredEncrypted, boolean originallyEncrypted) {

        // 如果下载的文件版本跟本地一致，则不重新下载
        if(newHash.length() > 0 && newHash.equals(WebCacheManager.getInstance().getResourceHash(url))){
            return;
        }

        // 如果本地已经下载，则根据不覆盖设置判断是否不再下载
        if(WebCacheManager.neverDownloadExistingFiles && WebCacheManager.getInstance().getResourceHash(url).length()>0) {
            return;
        }

        String imageName = WebCacheManager.ResourceUrlToFileName("small_" + url);
        FileOutputStream out = null;

        try {
            mutex.acquire();

            try {
                String imgUrl = url;
                if(!imgUrl.startsWith("http://")) {
                    imgUrl = "http://" + imgUrl;
                }
                URL u = new URL(Constant.media(imgUrl));
                InputStream is = u.openConnection().getInputStream();
                byte[] buffer = new byte[1024];
                int count = -1;
                ByteArrayOutputStream bufferOutput = new ByteArrayOutputStream();

                while ((count = is.read(buffer)) != -1) {
                    bufferOutput.write(buffer, 0, count);
                    bufferOutput.flush();
                }
                buffer = bufferOutput.toByteArray();
                bufferOutput.close();
                is.close();

                // 如果原图是加密的，则在解密后再存成小图
                if(originallyEncrypted) {
                    // An encrypted source is always decrypted here, so this file is stored in
                    // plain form whenever the source was encrypted.
                    buffer = WebCacheManager.getInstance().decodeDes(buffer);
                }

                out = DianbaoApplication.getContext().openFileOutput(imageName, Context.MODE_PRIVATE);
                out.write(buffer);
            } finally {
                mutex.release();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(out!=null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Re-encodes the bitmap as JPEG at quality 95 and writes it to private storage; any failure is
     * only logged.
     */
    private static void saveBitmapJpg(Bitmap bm, String imageName, boolean mustBeStoredEncrypted){
        FileOutputStream out = null;
        try {
            out = DianbaoApplication.getContext().openFileOutput(imageName, Context.MODE_PRIVATE);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 95, baos);
            byte[] buffer = baos.toByteArray();
            out.write(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(out!=null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Re-encodes the bitmap as lossless PNG, where the quality value of 100 has no effect. When
     * mustBeStoredEncrypted is set, the bytes are encrypted through WebCacheManager before they
     * are written.
     */
    private static void saveBitmapPng(Bitmap bm, String imageName, boolean mustBeStoredEncrypted){
        FileOutputStream out = null;
        try {
            out = DianbaoApplication.getContext().openFileOutput(imageName, Context.MODE_PRIVATE);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] buffer = baos.toByteArray();
            if(mustBeStoredEncrypted) {
                buffer = WebCacheManager.getInstance().encodeDes(buffer);
            }
            out.write(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(out!=null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
