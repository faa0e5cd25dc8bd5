/*
 * Downloads poster images for a list of movies in the background, caching each file on disk and
 * decoding it at half size. After every image it hands a snapshot of all images so far to
 * MainActivity on the main thread. Cancellation is checked before each image and, for text
 * requests, after each line read. getMoveDetails fetches a URL through PerformHttpGetRequest and
 * maps its "detailMovie" value to a MoveDetails with Gson, on whatever thread calls it.
 */
package taldato.dianbao.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import taldato.dianbao.bean.MoveDetails;
import taldato.dianbao.bean.MovieUrl;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台下载长视频的缩略图、基本信息
 */
public class DownloadImageTask extends AsyncTask<ArrayList<MovieUrl>, HashMap<String,?>, Long> {

    /**
     * Maps image URL to decoded bitmap; it is cleared at the start of each run and filled on the
     * background thread.
     */
    HashMap<String, Bitmap> bitmapHashMap = new HashMap<>();
    private MoveDetails moveDetails;
    HashMap<String, MoveDetails> moveDetailsHashMap = new HashMap<>();

      @Override
    protected Long doInBackground(ArrayList<MovieUrl>... params) {
        ArrayList<MovieUrl> movieUrl = new ArrayList<>();
        // Only the first list passed to execute is processed.
        movieUrl = params[0];
          bitmapHashMap.clear();
          moveDetailsHashMap.clear();


        for (int i = 0; i < movieUrl.size(); i++){
            // Checked before each image, so a cancelled task stops between downloads;
            // onPostExecute is then not called.
            if (isCancelled()) {
                return null;
            }
            Bitmap bitmap = dowmloadImage(movieUrl.get(i).getImageUrl());
            // A failed download still stores a null entry under its URL.
            bitmapHashMap.put(movieUrl.get(i).getImageUrl(), bitmap);
            // A copy is published because the main thread reads the map later while this loop
            // keeps adding to it.
            publishProgress(new HashMap<String, Bitmap>(bitmapHashMap));

          }
        return null;
    }


    @Override
    protected void onProgressUpdate(HashMap<String,?>... values) {
        super.onProgressUpdate(values);
        //更新进度 (not once the movie tab has cancelled the task: the screen may be gone)
        if (!isCancelled())
            MainActivity.getInstance().longMovieUpdateImage((HashMap<String , Bitmap>)(values[0]));
    }

    /**
     * Returns the image from the disk cache, downloading it first if the cache file is missing, or
     * null if any I/O step fails. Example: a URL ending in /img/p1.jpg is cached as the cache
     * directory followed by /p1.jpg, so two URLs with the same last segment share one file.
     */
    public Bitmap dowmloadImage(String imageUrl){
        String cacheDir = FileUtils.getDiskCacheDir(MainActivity.getInstance());
        String cashFile = cacheDir+imageUrl.substring(imageUrl.lastIndexOf("/"));
        String fileName = imageUrl.substring(imageUrl.lastIndexOf("/"));
        final File file = new File(cashFile);
        Bitmap bitmap;

        try{

            // 先根据图片路径创建Option
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;//加载bitmap到内存中
            options.inSampleSize = 2;//2代表加载的图片宽高都为原来的一半，以此类推 解析出来的扫描图片会小
            if(!file.exists()){
                URL url = new URL(imageUrl);
                InputStream is = url.openConnection().getInputStream();
                OutputStream os = null;
                // done becomes true only after the whole body is written; otherwise the partial
                // file is deleted, so a later call downloads again instead of decoding a truncated
                // cache file.
                boolean done = false;
                try {
                    os = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len=is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                        os.flush();
                    }
                    os.close();
                    done = true;
                } finally {
                    // Nested finally blocks close the output, delete an incomplete file and close
                    // the network stream, even when an earlier close throws.
                    try {
                        if (os != null) os.close();
                    } finally {
                        if (!done) file.delete();
                        is.close();
                    }
                }
            }
            FileInputStream fis = new FileInputStream(file);
            try {
                // decodeStream returns null when the file is not a decodable image, and that null
                // is returned like a failure.
                bitmap = BitmapFactory.decodeStream(fis, null, options);// 预览
            } finally {
                fis.close();
            }
        } catch (IOException e){
            e.printStackTrace();
            Log.e("mkdir", "异常"+e.getMessage());
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Returns the parsed details, or a new empty MoveDetails when the response is empty, is not
     * JSON or lacks detailMovie; any other Throwable is swallowed the same way.
     */
    public MoveDetails getMoveDetails(String moveidUrl) {

        String result = PerformHttpGetRequest(moveidUrl, this);
        MoveDetails moveDetails = new MoveDetails();
        try {

            JSONObject jsonObj = null;

            try {
                jsonObj = new JSONObject(result);

                // The detailMovie value is taken as text and parsed a second time, by Gson, into
                // MoveDetails.
                String jsonString = jsonObj.getString("detailMovie");

                Gson gson = new Gson();
                Type type = new TypeToken<MoveDetails>(){}.getType();
                moveDetails = gson.fromJson(jsonString, type);

                Log.i("movieDetails",moveDetails.toString());

                return moveDetails;

            }catch (JSONException e) {
                e.printStackTrace();
            }



        } catch (Throwable e) {

        }
        return moveDetails;
    }

    /**
     * Returns the response body with its line breaks removed, or an empty string when the URL is
     * malformed, an I/O error occurs or the task is cancelled during reading.
     */
    private String PerformHttpGetRequest(String urlString, DownloadImageTask task)
    {
        String result = "";
        URL url = null;

        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (url != null)
        {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder resultBuilder = new StringBuilder();

                    String inputLine;
                    while ((inputLine = in.readLine()) != null)
                    {
                        resultBuilder.append(inputLine);
                        // Checked after each line, so a cancel stops a long response without
                        // finishing the read.
                        if (task.isCancelled() == true)
                        {
                            result = "";
                            return result;
                        }
                    }

                    result = resultBuilder.toString();

                    in.close();

                } finally
                {
                    // disconnect runs on every path, including the early return on cancel.
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
