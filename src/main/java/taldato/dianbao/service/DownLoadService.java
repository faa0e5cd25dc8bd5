/*
 * Downloads movies on one thread per movie and reports each step back on the main thread. Commands
 * arrive at the receiver, either as a broadcast or through onStartCommand. start reuses or adds
 * the movie's record in UserManager's list, maps the movie id to a new thread and starts it. The
 * thread streams into a temp file, checking at each read that the map still names it. report
 * updates the record, stores it when the state changes and broadcasts state and progress.
 */
package taldato.dianbao.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import taldato.dianbao.bean.MovieDownLoadTask;
import taldato.dianbao.network.MovieDownLoadQuery;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.taldato.DianbaoApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 电影缓存服务: downloads a movie into files/movie/download/<movieId>.temp, renamed <movieId>.mp4 when done.
 * Started, or told through the broadcast dianbao.service.DownLoadService (from this app: senders need its permission
 * <package>.permission.RECEIVE_MSG), with isstop "start" (movieurl, moviename, imageurl, movieId) or "stop" (movieId).
 * Tells FilmDownloadFragment through the broadcast dianbao.FilmDownloadFragmetn (state "0" with progress, "1" paused,
 * "2" failed, "3" done) and keeps each movie in UserManager's list and the database.
 */
public class DownLoadService extends Service {

    public class DownLoadDes extends Binder {
        public DownLoadService getDownloadService() {
            return DownLoadService.this;
        }
    }

    // each movie's download thread; a thread that is no longer its movie's (stopped, or started again) ends at its next read
    private final Map<String, Thread> downloads = Collections.synchronizedMap(new HashMap<String, Thread>());

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String movieId = intent.getStringExtra("movieId");
            // Stopping only drops the map entry; the running thread notices at its next read and
            // ends with state 1.
            if ("stop".equals(intent.getStringExtra("isstop")))
                downloads.remove(movieId);
            else if ("start".equals(intent.getStringExtra("isstop")))
                start(movieId, intent.getStringExtra("moviename"), intent.getStringExtra("imageurl"), intent.getStringExtra("movieurl"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter("dianbao.service.DownLoadService"), getPackageName() + ".permission.RECEIVE_MSG", null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart under START_STICKY can deliver a null intent, so only a real intent is handled
        // like a broadcast.
        if (intent != null)
            receiver.onReceive(this, intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownLoadDes();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void start(String movieId, String name, String imageUrl, String movieUrl) {
        ArrayList<MovieDownLoadTask> movies = UserManager.getInstance().getMovieDownLoad();
        MovieDownLoadTask task = new MovieDownLoadTask();
        task.setMovieId(movieId);
        // equals compares movieId only, so a second start of the same movie reuses its record
        // instead of adding a duplicate.
        if (movies.contains(task))
            task = movies.get(movies.indexOf(task));
        else
            movies.add(task);
        task.setName(name);
        task.setImageUrl(imageUrl);
        task.setMovieUrl(movieUrl);
        // Reports state 0 at progress 0 before the thread starts, so the list shows the movie as
        // caching at once.
        report(task, "0", 0);
        final MovieDownLoadTask movie = task;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (movie) { // a download of this movie still running (stopped or not) ends first
                    download(movie);
                }
            }
        });
        // Put before start, so the new thread finds itself current at its first check.
        downloads.put(movieId, thread);
        thread.start();
    }

    // on the download's thread
    private void download(MovieDownLoadTask task) {
        File dir = new File(getFilesDir(), "movie/download");
        // getName keeps only the last path element of the id, so an id with slashes still names a
        // file inside dir.
        String name = new File(task.getMovieId()).getName();
        File temp = new File(dir, name + ".temp");
        // state starts as done (3) and is lowered to 1 on a stop or 2 on an error; progress keeps
        // the last reported percent.
        String state = "3";
        int progress = 0;
        try {
            dir.mkdirs();
            URLConnection connection = new URL(task.getMovieUrl()).openConnection();
            // getContentLength gives -1 when the length is unknown; then no progress is reported
            // before the end.
            long length = connection.getContentLength(), done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (downloads.get(task.getMovieId()) != Thread.currentThread()) {
                    state = "1";
                    break;
                }
                out.write(buffer, 0, n);
                done += n;
                // Reports only when the whole percent changes. For example, with length 1000000
                // and done 15000, 15000*100/1000000 is 1, so one report goes out when progress
                // moves from 0 to 1, not one for every 8192-byte buffer.
                if (length > 0 && done * 100 / length != progress)
                    report(task, "0", progress = (int) (done * 100 / length));
            }
            in.close();
            out.close();
            // Only a complete download is renamed to .mp4, and a failed rename counts as failed; a
            // stopped one keeps its .temp file.
            if (state.equals("3") && !temp.renameTo(new File(dir, name + ".mp4")))
                state = "2";
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException, whether from connecting, reading or writing, ends with state 2 and
            // the last reported progress.
            state = "2";
        }
        report(task, state, progress);
    }

    // On the main thread: the movie's row in the list and the database, and the broadcast to the download list
    private void report(final MovieDownLoadTask task, final String state, final int progress) {
        DianbaoApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only a state change writes the record through MovieDownLoadQuery, on the serial
                // executor so writes stay in order; a progress-only update is just broadcast.
                boolean changed = !state.equals(task.getState());
                task.setState(state);
                task.setProgress(progress);
                if (changed) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("movieDownLoad", task);
                    new MovieDownLoadQuery().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, bundle);
                }
                Intent intent = new Intent("dianbao.FilmDownloadFragmetn");
                intent.putExtra("state", state);
                intent.putExtra("progress", progress);
                intent.putExtra("movieId", task.getMovieId());
                sendBroadcast(intent);
            }
        });
    }
}
