/*
 * Deletes movie download records from the database and their files on disk, then posts message
 * code 115 to the main handler unless cancelled. With isal set, it empties both download folders
 * whatever the list holds. Otherwise it removes only the .mp4 and .temp files named after each
 * listed movie id. Both the app files directory and external storage are searched under the same
 * relative movie/download path.
 */
package taldato.dianbao.network;

import android.os.Bundle;
import android.os.Message;

import taldato.dianbao.bean.MovieDownLoadTask;
import taldato.dianbao.taldato.DianbaoApplication;

import java.io.File;
import java.util.ArrayList;

public class MovieHistoryDelTask extends BaseAsyncTask {
    @Override
    public Long doInBackground(Bundle... args) {
        // Unchecked cast: the bundle must hold a list of MovieDownLoadTask under moviedel. The
        // database delete runs before any file is touched.
        ArrayList<MovieDownLoadTask> movieDownLoadTask = (ArrayList<MovieDownLoadTask>) args[0].get("moviedel");
        // An absent isal reads as false, which selects per-movie deletion.
        boolean isal = args[0].getBoolean("isal");
        DianbaoApplication.movieDownLoadDataSource.delMovieDB(movieDownLoadTask);
        if (isal){
            DelAllDataMovie();
        }else{
            DelLocalMovie(movieDownLoadTask);
        }
        return isCancelled()?1L:0L;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
    }

    @Override
    protected void onPostExecute(Long result)
    {
        if(result == 0) {
            Message completeMessage = DianbaoApplication.mainHandler.obtainMessage(115, 0);
            completeMessage.sendToTarget();
        }
    }

    //删除本地数据
    private void DelLocalMovie(ArrayList<MovieDownLoadTask> movieDownLoadTask){
        // Both roots end in /movie/download/ so that file names can be appended directly.
        String app = DianbaoApplication.getContext().getFilesDir() + "/movie/download/";
        String  sdk = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/movie/download/";
        for (int i = 0 ; i < movieDownLoadTask.size() ; i++){
            String movieId    = movieDownLoadTask.get(i).getMovieId();
            // For example, movie id abc gives abc.mp4 and abc.temp in each of the two folders,
            // four candidate files in all.
            String appurl     = app + movieId + ".mp4";
            String apptemp    = app + movieId + ".temp";
            String sdkurl     = sdk + movieId + ".mp4";
            String sdktemp    = sdk + movieId + ".temp";
            File   appcach    = new File(appurl);
            File   sdkcach    = new File(sdkurl);
            File   apptempcach = new File(apptemp);
            File   sdktempcach = new File(sdktemp);
            // Each file is checked separately, so a missing one does not stop the others from
            // being deleted.
            if (appcach.exists()){
                appcach.delete();
            }
            if (apptempcach.exists()){
                apptempcach.delete();
            }
            if (sdkcach.exists()){
                sdkcach.delete();
            }
            if (sdktempcach.exists()){
                sdktempcach.delete();
            }
        }
    }

    //删除全部磁盘数据
    private void DelAllDataMovie(){
        String app = DianbaoApplication.getContext().getFilesDir() + "/movie/download/";
        String  sdk = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/movie/download/";
        File   appfile    = new File(app);
        File   sdkfile    = new File(sdk);
        // The folders themselves are kept; only their contents are removed.
        if (appfile.exists()){
            delFile(appfile);
        }
        if (sdkfile.exists()){
            delFile(sdkfile);
        }
    }

    private void delFile(File file){
        // listFiles returns null when the path is not a readable directory, which is handled like
        // an empty one.
        File[] childFile = file.listFiles();
        if (childFile == null || childFile.length == 0 ){
            return;
        }else{
            for (File f : childFile){
                // Only direct children are deleted, and File.delete fails on a non-empty
                // subfolder; the results are not checked.
                f.delete();
            }
        }
    }
}
