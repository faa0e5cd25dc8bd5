/*
 * Caches downloaded images and videos as files in the app's files directory, each named by
 * ResourceUrlToFileName. A Request or Register call starts a download task with a new token,
 * stores its callback and task under that token and returns the token; the finishing message
 * reaches mainHandler on the main looper, and OnTaskMessage removes the token's entries and calls
 * its callback once. Removing a callback through CancelRequest or UnregisterVideoDownloadCallback
 * makes a later result go unreported. Encrypted content is read back with the DES helpers, which
 * use one fixed key for both encoding and decoding.
 */
package taldato.dianbao.state;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import taldato.dianbao.network.BaseAsyncTask;
import taldato.dianbao.taldato.DianbaoApplication;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// 图片与视频缓存: 文件保存在应用的files目录, 文件名由资源地址得出.
// 服务器上的片段图片和视频是DES加密的; 视频另存一份解密后的副本给播放器.
public class WebCacheManager {
    /**
     * DES takes exactly 8 key bytes; files already cached were encoded with this key, so changing
     * it leaves them unreadable.
     */
    private static final byte[] DES_KEY = {'D', 'i', 'a', 'n', 'B', 'A', 'O', '8'};
    private static WebCacheManager instance = null;

    public static boolean neverDownloadExistingFiles = false;

    // 下载任务的结果 (106/107 图片, 110/111 片段图片, 108/109 视频); 与DianbaoApplication.mainHandler的编号重叠, 所以单独一个
    public static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            getInstance().OnTaskMessage(msg);
        }
    };

    /**
     * Holds only video tasks; each is removed when its finishing message 109 arrives.
     */
    public HashSet<RequestResourcesTask> taskCollection = new HashSet<>();
    private final HashMap<String, ImagePopulateCallback> imageCallbacks = new HashMap<>();
    private final HashMap<String, NotifyResourceReadyCallback> videoCallbacks = new HashMap<>();
    /**
     * One token map serves image and video tasks alike, which is why the single counter below
     * keeps tokens unique across both.
     */
    private final HashMap<String, BaseAsyncTask> tasks = new HashMap<>();
    /**
     * Each StartTask increments it first, so tokens run "1", "2" and so on.
     */
    private int lastToken = 0;

    public static synchronized WebCacheManager getInstance() {
        if (instance == null)
            instance = new WebCacheManager();
        return instance;
    }

    // md5 of the address, keeping the file extension
    public static String ResourceUrlToFileName(String url) {
        // The hash is 32 lowercase hex characters; a URL ending in "/clip.mp4" gets ".mp4"
        // appended. When the last dot is followed by more than four characters or by a slash, as
        // with a dot only in the host, no extension is kept. Prefixed keys such as "decoded_" +
        // url hash the whole string, so such copies get unrelated names on disk.
        String name = hex(md5(url.getBytes()));
        int dot = url.lastIndexOf('.');
        if (dot > 0 && url.substring(dot + 1).matches("[A-Za-z0-9]{1,4}"))
            name += url.substring(dot);
        return name;
    }

    private static File file(String url) {
        return DianbaoApplication.getContext().getFileStreamPath(ResourceUrlToFileName(url));
    }

    public String getResourceHash(String url) {
        File f = file(url);
        // The hash covers the bytes as stored, encrypted or not; a missing file gives an empty
        // string.
        return f.exists() ? hex(md5(read(f))) : "";
    }

    public boolean ResourceAlreadyExist(String url) {
        // Checks only the plain name, not the "small_" copy that LoadLocalImage also tries.
        return file(url).exists();
    }

    // An image downloaded by DownloadResourceTask is kept as its "small_" copy
    public Bitmap LoadLocalImage(String url, boolean encrypted) {
        File f = file(url);
        if (!f.exists())
            f = file("small_" + url);
        if (!f.exists())
            return null;
        // Undecodable DES input throws IllegalStateException from des, and bytes that are not an
        // image make decodeByteArray return null.
        byte[] data = encrypted ? decodeDes(read(f)) : read(f);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public byte[] decodeDes(byte[] data) {
        return des(Cipher.DECRYPT_MODE, data);
    }

    public byte[] encodeDes(byte[] data) {
        return des(Cipher.ENCRYPT_MODE, data);
    }

    // The downloaded video, still encoded, is decoded into the copy that the player opens
    public void CopyDecodedResource(byte[] data, String url) {
        // Overwrites any earlier decoded copy; a decoding failure escapes as IllegalStateException
        // because only IOException is caught here.
        try (FileOutputStream out = new FileOutputStream(file("decoded_" + url))) {
            out.write(decodeDes(data));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Uri requestDecodedVideoUriByUrl(String url) {
        File f = file("decoded_" + url);
        // Null until CopyDecodedResource has written the copy, and again after DeleteVideoTempFile
        // removes it.
        return f.exists() ? Uri.fromFile(f) : null;
    }

    public void DeleteVideoTempFile(String url) {
        // The return value of delete is ignored, so a missing copy is no error.
        file("decoded_" + url).delete();
    }

    public String RequestPopulateImage(ImagePopulateCallback callback, ArrayList<String> imageUrlArr, boolean mustBeStoredEncrypted, boolean originallyEncrypted) {
        // Both image requests share imageCallbacks; the two flags travel to the task in its
        // Bundle.
        return StartTask(new RequestImagesTask(), "imageUrlArr", imageUrlArr, mustBeStoredEncrypted, originallyEncrypted, callback, imageCallbacks);
    }

    public String RequestPopulateSmallImage(ImagePopulateCallback callback, ArrayList<String> imageUrlArr, boolean mustBeStoredEncrypted, boolean originallyEncrypted) {
        return StartTask(new RequestSmallMovieImagesTask(), "imageUrlArr", imageUrlArr, mustBeStoredEncrypted, originallyEncrypted, callback, imageCallbacks);
    }

    public String RegisterVideoDownloadCallback(NotifyResourceReadyCallback callback, ArrayList<String> videoUrlArr) {
        RequestResourcesTask task = new RequestResourcesTask();
        // Only the video task is handed mainHandler here, and only it is kept in taskCollection.
        task.mHandler = mainHandler;
        taskCollection.add(task);
        return StartTask(task, "resourceUrlArr", videoUrlArr, true, true, callback, videoCallbacks);
    }

    public void CancelRequest(String token) {
        // cancel(false) does not interrupt a download already running; with the callback removed,
        // its late result finds nothing to call.
        imageCallbacks.remove(token);
        BaseAsyncTask task = tasks.remove(token);
        if (task != null)
            task.cancel(false);
    }

    // The download goes on, so that the video is there next time
    public void UnregisterVideoDownloadCallback(String token) {
        videoCallbacks.remove(token);
        // The task is not cancelled and stays in taskCollection until its 109 message.
        tasks.remove(token);
    }

    private <T> String StartTask(BaseAsyncTask task, String urlKey, ArrayList<String> urls, boolean mustBeStoredEncrypted,
                                 boolean originallyEncrypted, T callback, HashMap<String, T> callbacks) {
        String token = Integer.toString(++lastToken);
        Bundle bundle = new Bundle();
        bundle.putString("requester", token);
        // Image tasks read their URLs under "imageUrlArr", video tasks under "resourceUrlArr".
        bundle.putStringArray(urlKey, urls.toArray(new String[urls.size()]));
        bundle.putBoolean("mustBeStoredEncrypted", mustBeStoredEncrypted);
        bundle.putBoolean("originallyEncrypted", originallyEncrypted);
        // Callback and task are stored before execution so that the result message always finds
        // its token.
        callbacks.put(token, callback);
        tasks.put(token, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);
        return token;
    }

    private void OnTaskMessage(Message msg) {
        // Only the codes 107, 111 and 109 are acted on here; any other code is ignored.
        if (msg.what == 107) {
            RequestImagesTask.RequestImagesTaskResponse response = (RequestImagesTask.RequestImagesTaskResponse) msg.obj;
            OnImagesReady(response.requester, response.imageMap);
        } else if (msg.what == 111) {
            RequestSmallMovieImagesTask.RequestImagesTaskResponse response = (RequestSmallMovieImagesTask.RequestImagesTaskResponse) msg.obj;
            OnImagesReady(response.requester, response.imageMap);
        } else if (msg.what == 109) {
            String token = ((RequestResourcesTask.RequestResourcesTaskResponse) msg.obj).requester;
            // If the token was unregistered, tasks.remove gives null and nothing is removed from
            // taskCollection.
            taskCollection.remove(tasks.remove(token));
            NotifyResourceReadyCallback callback = videoCallbacks.remove(token);
            // Null after UnregisterVideoDownloadCallback: the file is downloaded but no one is
            // told.
            if (callback != null)
                callback.NotifyResourceReady();
        }
    }

    private void OnImagesReady(String token, HashMap<String, Bitmap> imageMap) {
        tasks.remove(token);
        ImagePopulateCallback callback = imageCallbacks.remove(token);
        if (callback != null)
            callback.UpdateResourceMap(new HashMap<>(imageMap));
    }

    private static byte[] des(int mode, byte[] data) {
        try {
            // ECB encodes each 8-byte block on its own; decoding input with wrong padding throws,
            // wrapped as an unchecked IllegalStateException.
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(DES_KEY, "DES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static byte[] read(File f) {
        // The whole file is read into memory, in one array sized by its length.
        byte[] data = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }
}
