/*
 * Downloads a version's update files, which are zip archives, extracts the JSON entry from each
 * one and merges their "wordClips" objects into one JSON object. For each URL it saves the zip to
 * app storage, extracts the matching .json entry, reads it, and then deletes both files. When
 * done, it sends the merged object to the caller-set mHandler with code 201. After any zip or JSON
 * error it sends null instead.
 */
package taldato.dianbao.state;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import taldato.dianbao.bean.Constant;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.network.BaseAsyncTask;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDataTask extends BaseAsyncTask{
    /**
     * Must be set before execution, because onPostExecute sends the result through it.
     */
    public Handler mHandler;

    /**
     * Gathers clips across files; the first parsed file's object becomes the base that later files
     * are merged into.
     */
    JSONObject wordClipJson = null;

    @Override
    public Long doInBackground(Bundle... task) {

        String[] updateFileUrlArr = task[0].getStringArray("updateFileUrlArr");
        int version = task[0].getInt("version");

        for (int i = 0; i < updateFileUrlArr.length; i++) {
            // Download errors are only printed, so a failed download surfaces when the archive is
            // read below.
            DownloadResourceFromUrl(updateFileUrlArr[i]);

            // The same name DownloadResourceFromUrl wrote the file under, so the zip is opened
            // from where it was saved.
            String zipFileName =  WebCacheManager.getInstance().ResourceUrlToFileName(updateFileUrlArr[i]);
            try {
                ZipFile zipFile = new ZipFile(DianbaoApplication.getContext().getFilesDir().getAbsolutePath() +"/" +zipFileName);
                if(zipFile.isEncrypted())
                    zipFile.setPassword("DianBAO2015");


                // the archive holds a .json entry named like the downloaded .zip
                String shortFileName = Uri.parse(updateFileUrlArr[i]).getLastPathSegment();
                // Swaps the last three characters for "json", e.g. "clips_3.zip" becomes
                // "clips_3." plus "json", giving "clips_3.json".
                shortFileName = shortFileName.substring(0, shortFileName.length() - 3) + "json";
                zipFile.extractFile(shortFileName,
                        DianbaoApplication.getContext().getFilesDir().getAbsolutePath() +"/");


                File deleteZipFileName = DianbaoApplication.getContext().getFileStreamPath(zipFileName);
                if (deleteZipFileName.exists())
                    deleteZipFileName.delete();

                // each file holds the clips of its words: together they are the version's data
                JSONObject fileJson = LoadWordClipJsonFromFile(shortFileName);
                // Later files overwrite duplicate words, e.g. {a,b} then {b,c} gives a, the second
                // file's b, and c. A null fileJson is skipped.
                if (this.wordClipJson == null)
                    this.wordClipJson = fileJson;
                else if (fileJson != null)
                    for (Iterator<String> words = fileJson.getJSONObject("wordClips").keys(); words.hasNext(); ) {
                        String word = words.next();
                        this.wordClipJson.getJSONObject("wordClips").put(word, fileJson.getJSONObject("wordClips").get(word));
                    }

                // The extracted JSON is deleted once parsed, so only the merged in-memory object
                // remains.
                File deleteShortFileName = DianbaoApplication.getContext().getFileStreamPath(shortFileName);
                if (deleteShortFileName.exists())
                    deleteShortFileName.delete();

                // Set on each pass that reaches this point, before any later file is handled.
                DianbaoApplication.nextVersion = version;

            } catch (ZipException | JSONException e) {
                e.printStackTrace();
                this.wordClipJson = null; // a file missing: none of the version's data is kept, to be asked for again
                return 0L;
            }

            // A cancelled run stops after the current file; every path returns 0.
            if (this.isCancelled())
                return 0L;
        }

        return 0L;
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected void onPostExecute(Long result) {
        // The object is null if an error cleared it or no file could be parsed.
        Message completeMessage =
                mHandler.obtainMessage(201, this.wordClipJson);
        completeMessage.sendToTarget();
    }

    /**
     * Reads the whole response into memory, then writes it to a private app file whose name
     * ResourceUrlToFileName derives from the URL. Constant.media builds the address that is
     * fetched. Any exception is printed and swallowed, so callers see a failure only when they
     * read the file.
     */
    public static void DownloadResourceFromUrl(String imageUrl) {
        URL url;
        FileOutputStream out = null;
        InputStream is = null;
        String fileName = WebCacheManager.ResourceUrlToFileName(imageUrl);

        try {
            url = new URL(Constant.media(imageUrl));
            is = url.openConnection().getInputStream();
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
            int read = 0;
            while ((read = is.read(buffer)) != -1) {
                outStream.write(buffer, 0, read);
            }
            byte[] bytes = outStream.toByteArray();

            out = DianbaoApplication.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(bytes);
            out.close();
            // Cleared after closing so the finally block does not close the stream a second time.
            out = null;

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole file from app storage as UTF-8 and parses it. It returns null for a missing
     * file, a read error or bad JSON, and the merge step skips a null result.
     */
    public JSONObject LoadWordClipJsonFromFile(String fileName) {
        FileInputStream wordClipFile = null;
        try {

            File file = new File(DianbaoApplication.getContext().getFilesDir(), fileName);
            wordClipFile = new FileInputStream(file);

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
            int read = 0;
            while ((read = wordClipFile.read(buffer)) != -1) {
                outStream.write(buffer, 0, read);
            }
            String wordclipJsonStr = outStream.toString("UTF-8");

            JSONObject jsonData = new JSONObject(wordclipJsonStr);

            return jsonData;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (wordClipFile != null) {
                try {
                    wordClipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
}
