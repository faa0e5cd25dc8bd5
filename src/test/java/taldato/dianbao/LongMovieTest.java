/*
 * Robolectric tests for the movie library: each test launches MainActivity on the shared backend,
 * logIn registers an account through QQWXWBlogin and opens the library tab, and tests then drive
 * the carousel, grid, full-screen player, comments and download list. Download tests wire
 * DownLoadService by hand: the service is created with setupService, bound through the shadow
 * application where the download list needs it, and handed each started-service intent through
 * onStartCommand. Local HttpServer instances stand in as media host through the dianbao.media
 * system property, which each finally block sets back to backend.url. The user is logged out after
 * every test.
 */
package taldato.dianbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taldato.dianbao.TestBackend.waitFor;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import io.vov.vitamio.widget.VideoView;
import taldato.dianbao.service.DownLoadService;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.taldato.FilmDownloadFragment;
import taldato.dianbao.taldato.FullScreenPlayerFragment;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.taldato.MainFragment;
import taldato.dianbao.taldato.MovieCommentsFragment;

/** Long movies: browse, play with subtitles, comments, downloads; against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LongMovieTest extends AppTest {
    private Backend backend;
    private MainActivity activity;

    @Before
    public void startApp() {
        backend = TestBackend.get();
        // Launches without logging in; tests call logIn themselves, and the comment test does so
        // twice, as two users.
        activity = TestBackend.launch();
    }

    @After
    public void logOut() {
        UserManager.getInstance().LogoutUser();
    }

    // Registers (or logs in) through the app and opens the movie tab once its lists have landed
    private int logIn(String nickName, String name) throws Exception {
        Bundle user = new Bundle();
        user.putString("name", name);
        user.putString("nickName", nickName);
        user.putString("password", "secret");
        user.putString("inviteCode", "");
        activity.QQWXWBlogin(user);
        // Waits for both the main fragment and its grid view before switching to the library tab.
        waitFor(() -> screen() instanceof MainFragment && activity.findViewById(R.id.allgridView) != null);
        click(R.id.rb_libraryTabView);
        // The grid only gets an adapter once the movie lists have loaded, so the tests can read it
        // from here on.
        waitFor(() -> grid().getAdapter() != null);
        return UserManager.getInstance().getUser().userId;
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private AdapterView<?> grid() {
        return (AdapterView<?>) activity.findViewById(R.id.allgridView);
    }

    // The carousel's first page: the first top movie
    private void openTopMovie() throws Exception {
        // Carousel pages exist only once the pager has created its children.
        waitFor(() -> ((ViewPager) activity.findViewById(R.id.viewpager)).getChildCount() > 0);
        ((ViewPager) activity.findViewById(R.id.viewpager)).getChildAt(0).performClick();
        waitFor(() -> activity.findViewById(R.id.bt_movie_play) != null);
    }

    // Taps until the page's subtitles and file have landed and the tap opens the screen
    private void tapUntil(int id, Class<? extends Fragment> opened) throws Exception {
        waitFor(() -> {
            // Clicks only while the target screen is not shown, so a tap after it opened never
            // lands on the new screen.
            if (!opened.isInstance(screen()))
                click(id);
            return opened.isInstance(screen());
        });
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the main-looper tasks already due, so the click's immediate effects are visible to
        // the next line.
        TestBackend.idleFor(0);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private ShadowVideoView video() {
        return shadowOf((VideoView) activity.findViewById(R.id.surface_view));
    }

    // The video (a shadow under the host) plays on to the position: the player shows these subtitles
    private void showsAt(int position, String english, String chinese) throws Exception {
        ((VideoView) activity.findViewById(R.id.surface_view)).seekTo(position);
        View screen = activity.getWindow().getDecorView();
        // Both subtitle lines must match at once, since the English and Chinese views may update
        // separately.
        waitFor(() -> english.equals(text(screen, R.id.english_subtitle_textview)) && chinese.equals(text(screen, R.id.chinese_subtitle_textview)));
    }

    // Taps "download" once the page has its movie file, and lets the service have the request as the system would
    private void startDownload(DownLoadService service) throws Exception {
        // Clears earlier starts so a stale intent cannot satisfy the check below.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        waitFor(() -> {
            // Clicks again on each poll until a service start is recorded.
            click(R.id.bt_movie_download);
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
        });
        // Delivers the start intent itself with start id 1, since the service was built by hand.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
    }

    private ListView downloadList() throws Exception {
        // Opens the download screen directly instead of through the menu.
        activity.openFilmDownloadFragment();
        waitFor(() -> screen() instanceof FilmDownloadFragment);
        return (ListView) activity.findViewById(R.id.listview);
    }

    @Test
    public void browseMoviesAndATapRecordsTheWatch() throws Exception {
        int me = logIn("Tom", "tom" + System.nanoTime() + "@example.com");
        assertEquals("老友记", text(activity.getWindow().getDecorView(), R.id.top_chinese_textview));
        assertEquals("16个单词 / 4个句子 / 22'10\"", text(activity.getWindow().getDecorView(), R.id.top_english_textview));
        // The carousel holds four top movies.
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());

        // the grid holds the films after the four top ones
        assertEquals(2, grid().getCount());
        View tile = grid().getAdapter().getView(0, null, grid());
        assertEquals("寻梦环游记", text(tile, R.id.chineseTextView));
        ImageView cover = (ImageView) tile.findViewById(R.id.imageView);
        // Waits until the tile's image is a bitmap 160 pixels wide, the loaded cover rather than
        // its placeholder.
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 160);

        // Six covers: the four top movies plus the two grid films.
        waitFor(() -> activity.longMovieImages.size() == 6); // the covers DownloadImageTask fetched, at half size
        grid().performItemClick(tile, 0, 0);
        waitFor(() -> activity.findViewById(R.id.tv_movie_title) != null);
        assertEquals("寻梦环游记", text(activity.getWindow().getDecorView(), R.id.tv_movie_title));
        // The details page shows the same cover at 80 pixels, half the grid's 160.
        assertEquals(80, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_movie_cover)).getDrawable()).getBitmap().getWidth());
        waitFor(() -> backend.movies.watched.containsKey(me));
        // The grid's first film has id M5, and the tap records it as the user's first watch.
        assertEquals("M5", backend.movies.watched.get(me).get(0));
    }

    @Test
    public void playFullScreenWithSubtitlesAndKeepThePosition() throws Exception {
        logIn("Ann", "ann" + System.nanoTime() + "@example.com");
        openTopMovie();
        tapUntil(R.id.bt_movie_play, FullScreenPlayerFragment.class);
        // The video address is the backend URL plus the movie's media path.
        assertEquals(backend.url + "/media/movie/video/Friends.S01E01.mp4", video().getVideoURIString());
        android.media.MediaPlayer.OnSeekCompleteListener[] seekDone = {null};
        // A stub player captures the seek-complete listener the app registers on prepare, so the
        // test can fire it later.
        video().getOnPreparedListener().onPrepared(new android.media.MediaPlayer() {
            @Override
            public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
                seekDone[0] = listener;
            }
        });
        // Subtitles change every 2000 ms: at 500, 2500, 4500 and 6500.
        showsAt(500, "Where have you been?", "你去哪儿了？");
        showsAt(2500, "I was at the library.", "我在图书馆。");
        showsAt(4500, "Did you find the book?", "你找到那本书了吗？");
        showsAt(6500, "Yes, finally.", "找到了，终于。"); // the last two lines too
        ((VideoView) activity.findViewById(R.id.surface_view)).seekTo(4500); // a seek back into them
        // The shadow video view does not report seek completion, so the captured listener is
        // called by hand.
        seekDone[0].onSeekComplete(null);
        showsAt(4500, "Did you find the book?", "你找到那本书了吗？");

        activity.onBackPressed();
        click(R.id.bt_movie_play);
        video().getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
        // Playing again seeks on prepare to the 4500 ms kept from the last session.
        assertEquals(4500, ((VideoView) activity.findViewById(R.id.surface_view)).getCurrentPosition());
    }

    @Test
    public void commentOnAMovieAndAnotherUserSeesIt() throws Exception {
        logIn("小明", "ming" + System.nanoTime() + "@example.com");
        openTopMovie();
        click(R.id.bt_movie_comments);
        assertTrue(screen() instanceof MovieCommentsFragment);
        ListView list = (ListView) activity.findViewById(R.id.lv_moviecomment);
        waitFor(() -> list.getAdapter() != null);
        // Comments may remain from other tests, so counts are compared against this starting
        // value.
        int before = list.getCount();
        ((EditText) activity.findViewById(R.id.et_moviecomment)).setText("Great episode!");
        click(R.id.ib_moviecomment_send);
        waitFor(() -> list.getCount() == before + 1);
        // Sending clears the input.
        assertEquals("", ((EditText) activity.findViewById(R.id.et_moviecomment)).getText().toString());

        // Logs in as a second user without logging out first.
        logIn("小红", "hong" + System.nanoTime() + "@example.com");
        openTopMovie();
        click(R.id.bt_movie_comments);
        ListView other = (ListView) activity.findViewById(R.id.lv_moviecomment);
        waitFor(() -> other.getAdapter() != null && other.getCount() == before + 1);
        View row = other.getAdapter().getView(before, null, other);
        assertEquals("小明:", text(row, R.id.tv_moviecomment_name));
        assertEquals("Great episode!", text(row, R.id.tv_moviecomment_content));
        // View type 1 is the layout for another user's comment.
        assertEquals(1, other.getAdapter().getItemViewType(before)); // someone else's
    }

    @Test
    public void downloadStopGoOnPlayOfflineAndDelete() throws Exception {
        // the system's part: the service runs, and binds to the download list
        DownLoadService service = Robolectric.setupService(DownLoadService.class);
        // Binding to the service returns its own binder, so the download list talks to the same
        // instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, DownLoadService.class), service.onBind(null));
        // a media host that sends a movie in quarters, the second and third each once the test lets it
        CountDownLatch[] gates = {new CountDownLatch(1), new CountDownLatch(1)};
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().endsWith(".mp4")) { // covers: none here
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Declares 200000 bytes: 50000 sent, then 50000 more after gates[0], then the last
            // 100000 after gates[1].
            exchange.sendResponseHeaders(200, 200000);
            OutputStream out = exchange.getResponseBody();
            try {
                for (CountDownLatch gate : gates) {
                    out.write(new byte[50000]);
                    out.flush();
                    gate.await();
                }
            } catch (InterruptedException e) {
                // The handler cannot throw the checked interruption, so it is wrapped.
                throw new IllegalStateException(e);
            }
            out.write(new byte[100000]);
            out.close();
        });
        // A cached pool keeps one blocked exchange from stalling other requests.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        File dir = new File(activity.getFilesDir(), "movie/download");
        try {
            logIn("Lee", "lee" + System.nanoTime() + "@example.com");
            // Set after logIn, so movie files requested from here on come from the slow host.
            System.setProperty("dianbao.media", "http://127.0.0.1:" + slow.getAddress().getPort());
            openTopMovie();
            startDownload(service);

            ListView list = downloadList();
            waitFor(() -> {
                TestBackend.idleFor(1); // lets the list get its row from the database and lay it out
                return list.getChildCount() == 1;
            });
            // Releases the second quarter: 100000 of 200000 bytes, hence 50%.
            gates[0].countDown();
            waitFor(() -> "50%".equals(text(list.getChildAt(0), R.id.current_progress_tv)));
            View row = list.getChildAt(0);
            assertEquals("老友记", text(row, R.id.moviename_textview));

            row.findViewById(R.id.cache_successing_tv).performClick(); // stop
            TestBackend.idleFor(0);
            gates[1].countDown();
            // State "1" is the stopped state; the partial file M1.temp stays on disk.
            waitFor(() -> "1".equals(UserManager.getInstance().getMovieDownLoad().get(0).getState()));
            assertTrue(new File(dir, "M1.temp").exists());
            row.findViewById(R.id.cache_pause_tv).performClick(); // go on
            // Going on completes the file at its full 200000 bytes.
            waitFor(() -> row.findViewById(R.id.cache_succeed_tv).getVisibility() == View.VISIBLE);
            assertEquals(200000, new File(dir, "M1.mp4").length());

            activity.onBackPressed();
            tapUntil(R.id.bt_movie_play, FullScreenPlayerFragment.class);
            // A downloaded movie plays from its local file.
            assertEquals("file://" + new File(dir, "M1.mp4").getPath(), video().getVideoURIString());
        } finally {
            System.setProperty("dianbao.media", backend.url);
            // Releasing both gates lets blocked handler threads finish so the server can stop.
            gates[0].countDown();
            gates[1].countDown();
            slow.stop(0);
        }
        // a second movie, then delete one and then all
        activity.onBackPressed();
        // Two backs return from the player and details to the grid.
        activity.onBackPressed();
        waitFor(() -> grid().getAdapter() != null);
        // Grid item 0 is M5.
        grid().performItemClick(null, 0, 0);
        startDownload(service);
        // State "3" marks a finished download; both movies must reach it.
        waitFor(() -> DianbaoApplication.movieDownLoadDataSource.queryAllMovieDB().stream().filter(m -> m.getState().equals("3")).count() == 2);
        ListView list = downloadList();
        waitFor(() -> list.getChildCount() == 2);
        click(R.id.ll_movie_del);
        // In delete mode, selects the first row, M1, as the file checks below show.
        list.getChildAt(0).findViewById(R.id.ll_movie_container).performClick();
        click(R.id.tv_movie_del);
        confirm();
        waitFor(() -> list.getChildCount() == 1);
        assertFalse(new File(dir, "M1.mp4").exists());
        assertTrue(new File(dir, "M5.mp4").exists());

        click(R.id.tv_movie_delall);
        confirm();
        waitFor(() -> activity.findViewById(R.id.tv_no_moviedata).getVisibility() == View.VISIBLE);
        assertFalse(new File(dir, "M5.mp4").exists());
        assertTrue(DianbaoApplication.movieDownLoadDataSource.queryAllMovieDB().isEmpty());
    }

    @Test
    public void aMovieStoppedAndStartedAgainWhileItDownloadsEndsDownloaded() throws Exception {
        DownLoadService service = Robolectric.setupService(DownLoadService.class);
        // a media host that sends the first download a quarter of the movie, and the rest once the test lets it
        byte[] movie = new byte[200000];
        for (int i = 0; i < movie.length; i++)
            movie[i] = (byte) (i / 1000);
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger asked = new AtomicInteger(), sent = new AtomicInteger();
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, movie.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int from = 0;
                // Only the first request stops after 50000 of 200000 bytes, which is the 25%
                // waited for below.
                if (asked.getAndIncrement() == 0) {
                    out.write(movie, 0, from = 50000);
                    out.flush();
                    gate.await();
                }
                out.write(movie, from, movie.length - from);
            } catch (InterruptedException | IOException e) {
                // the app read no further
            } finally {
                // Counts every finished exchange, failed or not.
                sent.incrementAndGet();
            }
        });
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        File dir = new File(activity.getFilesDir(), "movie/download");
        try {
            logIn("Max", "max" + System.nanoTime() + "@example.com");
            System.setProperty("dianbao.media", "http://127.0.0.1:" + slow.getAddress().getPort());
            openTopMovie();
            startDownload(service);
            waitFor(() -> UserManager.getInstance().getMovieDownLoad().get(0).getProgress() == 25);
            // A stop intent for M1 with start id 2, followed at once by a new start.
            service.onStartCommand(new Intent().putExtra("isstop", "stop").putExtra("movieId", "M1"), 0, 2);
            startDownload(service); // and at once again
            Thread.sleep(1000); // time for a download beside the first, if there were one
            gate.countDown();
            // Two finished exchanges means both requests have ended.
            waitFor(() -> sent.get() == 2 && new File(dir, "M1.mp4").exists());
            Thread.sleep(500);
            TestBackend.idleFor(0);
            assertEquals("3", UserManager.getInstance().getMovieDownLoad().get(0).getState());
            // The whole file must match byte for byte.
            assertTrue(Arrays.equals(movie, Files.readAllBytes(new File(dir, "M1.mp4").toPath())));
        } finally {
            System.setProperty("dianbao.media", backend.url);
            gate.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void theDownloadsComeBackAfterAnotherScreen() throws Exception {
        DownLoadService service = Robolectric.setupService(DownLoadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, DownLoadService.class), service.onBind(null));
        logIn("Kim", "kim" + System.nanoTime() + "@example.com");
        downloadList();
        // Opens the download screen a second time while it is already shown; going back must still
        // leave a download screen.
        activity.openFilmDownloadFragment();
        TestBackend.idleFor(0);
        activity.onBackPressed();
        TestBackend.idleFor(0);
        assertTrue(screen() instanceof FilmDownloadFragment);
    }

    private void confirm() {
        // Accepts the most recent dialog, the delete confirmation.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_dialog_ok).performClick();
        TestBackend.idleFor(0);
    }
}
