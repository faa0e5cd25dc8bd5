/*
 * Drives the app under Robolectric, through the WordsTest helpers and the TestBackend server, to
 * cover a word's movie clips. The tests open a word and list its clips, then play one and check
 * the decoded file and the subtitles. They also check the clip settings popup and settings page,
 * and the word-clip data that arrives as one or more zips. The page, video and subtitles helpers
 * all read from the fragment at the movie pager's current position, so they follow whatever clip
 * the pager shows. Each test starts the app for its own account, and closeApp closes it again
 * afterwards.
 */
package taldato.dianbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taldato.dianbao.WordsTest.activity;
import static taldato.dianbao.WordsTest.click;
import static taldato.dianbao.WordsTest.openWord;
import static taldato.dianbao.WordsTest.rows;
import static taldato.dianbao.WordsTest.text;
import static taldato.dianbao.WordsTest.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import backend.Backend;

import taldato.dianbao.state.WebCacheManager;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.taldato.WordMainAltFragment;

/** The movie clips of a word, their settings and the word-clip data update. */
@RunWith(RobolectricTestRunner.class)
public class ClipsTest extends AppTest {
    /**
     * Every test here opens the app through WordsTest.start, so WordsTest.close runs after each
     * one whatever the outcome.
     */
    @After
    public void closeApp() {
        WordsTest.close();
    }

    /** The clip page the pager shows. */
    static View page() {
        // The pager's current index picks the fragment out of
        // WordMainAltFragment.preparedSmallMovieFragmentArr, so this relies on that list being in
        // the same order as the pager's positions.
        int position = ((ViewPager) view(R.id.movie_pager)).getCurrentItem();
        return WordMainAltFragment.preparedSmallMovieFragmentArr.get(position).getView();
    }

    /**
     * The shadow of the page's VideoView reports a null video URI until the app has handed the
     * player its source, which is what play waits for.
     */
    static ShadowVideoView video() {
        return shadowOf((VideoView) page().findViewById(R.id.surfaceView));
    }

    /**
     * Both subtitle lines are joined with " | ", the form the assertions compare against, e.g.
     * "Look at that tree. | 看那棵树。".
     */
    static String subtitles() {
        return ((TextView) page().findViewById(R.id.subtitleEnTextView)).getText() + " | "
                + ((TextView) page().findViewById(R.id.subtitleZhTextView)).getText();
    }

    /** Plays the clip shown in the pager and waits for its decoded video to reach the player. */
    static void play() throws Exception {
        // The click returns before the player has a source, so the test must wait for the URI to
        // be set before it asserts on the video.
        click(R.id.smallPlayImageButton);
        TestBackend.waitFor(() -> video().getVideoURIString() != null);
    }

    /**
     * Reads the first 8 bytes of the file behind a file: URI and returns bytes 4 to 7. In an ISO
     * base media (MP4) file those bytes hold the type of the first box, "ftyp", so a match means
     * the stored file is playable video.
     */
    static String head(String path) throws Exception {
        byte[] head = new byte[8];
        try (FileInputStream in = new FileInputStream(Uri.parse(path).getPath())) {
            in.read(head);
        }
        // ISO-8859-1 maps each byte to exactly one char, so the four bytes become four characters
        // with no decoding surprises.
        return new String(head, 4, 4, "ISO-8859-1");
    }

    @Test
    public void wordPageShowsItsClips() throws Exception {
        WordsTest.start("clips@example.com");
        openWord("apple");
        click(R.id.tabMoviesImageButton);
        GridView grid = view(R.id.gridView);
        // rows puts " | " after each grid row, so two movie titles end with a trailing separator.
        assertEquals("示例电影 | 第二部电影 | ", rows(grid));
        // The thumbnail's cache file name comes from WebCacheManager.ResourceUrlToFileName applied
        // to the picture URL with a "small_" prefix. The test waits for that file because it is
        // written after the grid is shown.
        File thumbnail = DianbaoApplication.getContext().getFileStreamPath(WebCacheManager.ResourceUrlToFileName(
                "small_http://cdn.example/media/split-encrypt/Second+Film/1/pic/7.jpg"));
        TestBackend.waitFor(thumbnail::exists);
        byte[] jpeg = new byte[2];
        try (FileInputStream in = new FileInputStream(thumbnail)) {
            in.read(jpeg);
        }
        // 0xFFD8 is the JPEG start-of-image marker. Finding it as the first two bytes shows the
        // cached thumbnail is a plain JPEG.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF); // stored decoded
    }

    @Test
    public void playClipsWithOneOrThreeSentences() throws Exception {
        WordsTest.start("play@example.com");
        openWord("apple");
        play();
        // A file: URI means the player is given the downloaded local copy rather than a network
        // address.
        assertTrue(video().getVideoURIString().startsWith("file:"));
        assertEquals("ftyp", head(video().getVideoURIString())); // the DES-encoded download, decoded
        // Robolectric's VideoView never prepares by itself, so the test fires the prepared
        // listener by hand. The app's response then shows up as the START state.
        video().getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        assertEquals("Take an apple from the basket. | 从篮子里拿个苹果吧。",
                subtitles());

        click(R.id.videoSettings_ImageButton);
        // The sentence-count radio buttons live in a popup window, not the activity, so the button
        // is found through the latest popup's content view. Choosing three sentences stores 1 as
        // the selector value.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sentence3radioButton).performClick();
        assertEquals(1, DianbaoApplication.getCurrentSentenceCountSelector());
        click(R.id.tabMoviesImageButton);
        // Picking the second grid item (index 1) must move the pager to that clip.
        shadowOf((GridView) view(R.id.gridView)).performItemClick(1);
        assertEquals(1, ((ViewPager) view(R.id.movie_pager)).getCurrentItem());
        play();
        video().getOnPreparedListener().onPrepared(new MediaPlayer());
        // With three sentences the clip opens on the sentence before the word's own. The test then
        // waits for the subtitle to move on to the sentence with "apple" in it.
        assertEquals("Look at that tree. | 看那棵树。", subtitles());
        TestBackend.waitFor(() -> subtitles().startsWith("The apple fell on his head. | "));
    }

    @Test
    public void pickedClipIsMarkedAgainWhenTheWordPageComesBack() throws Exception {
        WordsTest.start("back@example.com");
        openWord("apple");
        click(R.id.tabMoviesImageButton);
        shadowOf((GridView) view(R.id.gridView)).performItemClick(1);
        // Opens the video length settings over the word page and comes back. idleFor(10) lets each
        // fragment change settle before the pager position is checked.
        activity.OpenVideoLengthSetFragment();
        TestBackend.idleFor(10);
        activity.onBackPressed();
        TestBackend.idleFor(10);
        assertEquals(1, ((ViewPager) view(R.id.movie_pager)).getCurrentItem());
        // the bar under the clips marks the second of the two
        Bitmap bar = ((BitmapDrawable) ((ImageView) view(R.id.movieListProgressImageView)).getDrawable()).getBitmap();
        // With two clips the bar's left half stands for the first clip and the right half for the
        // second. Sampling at a quarter and three quarters of the width checks that only the
        // second half carries the marking colour.
        assertEquals(Color.BLACK, bar.getPixel(bar.getWidth() / 4, 0));
        assertEquals(Color.rgb(0, 213, 229), bar.getPixel(bar.getWidth() * 3 / 4, 0));
    }

    @Test
    public void clipSettingsAreKeptAndUsed() throws Exception {
        WordsTest.start("settings@example.com");
        activity.OpenVideoLengthSetFragment();
        TestBackend.idleFor(10);
        click(R.id.longsentence_button);
        click(R.id.circle_checkbox);
        SeekBar speed = view(R.id.sb_setting_progerss);
        // Progress 70 is expected to show as 1.25 times speed. setProgress does not end a touch,
        // so the stop-tracking callback that applies the value is called by hand.
        speed.setProgress(70);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals("当前速度：1.25倍", text(R.id.tv_speed));
        activity.onBackPressed();

        openWord("book");
        play();
        // The URI is passed as the failure message, so a mismatch shows which file was handed to
        // the player.
        assertTrue(video().getVideoURIString(), head(video().getVideoURIString()).equals("ftyp"));
        float[] played = {0};
        // The anonymous MediaPlayer captures the speed the app sets in its prepared handler. The
        // one-element array lets the inner class write to it.
        video().getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public void setPlaybackParams(PlaybackParams params) {
                played[0] = params.getSpeed();
            }
        });
        assertEquals(1.25f, played[0], 0);
        // With the loop checkbox set, completion is expected to restart the clip, seen as the
        // state going back to START.
        video().getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState()); // looped
    }

    @Test
    public void clipDataInSeveralZipsIsAllUsed() throws Exception {
        Backend backend = TestBackend.get();
        // This splits the backend's word-clip data into two zips. It is put back to one in the
        // finally block whatever the outcome.
        backend.words.zips = 2; // apple's clips come in the first, book's in the second
        try {
            WordsTest.start("zips@example.com");
            openWord("apple");
            assertEquals(2, ((ViewPager) view(R.id.movie_pager)).getAdapter().getCount());
            activity.onBackPressed();
            openWord("book");
            assertEquals(1, ((ViewPager) view(R.id.movie_pager)).getAdapter().getCount());

            // a newer version whose second zip does not come: the data stays as it was, and is asked for again
            int version = ++backend.words.version;
            String second = "/media/update/wordclip-" + version + "-1.zip";
            AtomicBoolean asked = new AtomicBoolean();
            backend.route(second, r -> {
                asked.set(true);
                return null;
            });
            WordsTest.restart();
            TestBackend.waitFor(asked::get);
            // After the request is seen, the app gets half a second to deal with the missing zip,
            // and idleFor(0) runs what is pending. The stored data version must still be the old
            // one.
            Thread.sleep(500);
            TestBackend.idleFor(0);
            assertEquals(version - 1, DianbaoApplication.getCurrentAppDataVersion());
            // Removing the route lets the second zip through. The next restart must then reach the
            // new version, and "book" must still have its single clip from the second zip.
            backend.route(second, null);
            WordsTest.restart();
            TestBackend.waitFor(() -> DianbaoApplication.getCurrentAppDataVersion() == version);
            openWord("book");
            assertEquals(1, ((ViewPager) view(R.id.movie_pager)).getAdapter().getCount());
        } finally {
            backend.words.zips = 1;
        }
    }

    @Test
    public void newClipDataIsDownloadedAndUsed() throws Exception {
        WordsTest.start("update@example.com");
        openWord("cat");
        assertEquals(0, ((ViewPager) view(R.id.movie_pager)).getAdapter().getCount());
        // The backend adds a three-sentence clip for "cat". The word's sentence, "The cat is on
        // the roof.", is the one the page shows first.
        TestBackend.get().words.addClip("cat", "Third Movie", "第三部电影", 2, new String[][]{{"Where is it?", "它在哪儿？"},
                {"The cat is on the roof.", "猫在屋顶上。"}, {"Get it down.", "把它弄下来。"}});

        // Starting again with the same account makes the app pick up the new clip data, so the
        // word that had no clips now has one.
        WordsTest.start("update@example.com");
        openWord("cat");
        assertEquals(1, ((ViewPager) view(R.id.movie_pager)).getAdapter().getCount());
        assertEquals("The cat is on the roof. | 猫在屋顶上。", subtitles());
    }
}
