/*
 * Runs the word features of MainActivity against the shared test backend. These cover search by
 * prefix, library filter and exact word, the history chips, stepping through results on the word
 * page, meaning and pronunciation, the known and favourite marks and their sync, word forms,
 * comments and memory ways, and word lists by status. The tests keep their own activity controller
 * in static fields. start logs out, launches the app and signs a new user in through the
 * third-party login path, waiting until the word data matches the backend's version; restart swaps
 * the activity but keeps the login, to show what was saved. The view helper looks first inside the
 * tab on show, and each test ends with close, which destroys the activity and logs out.
 */
package taldato.dianbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import taldato.dianbao.state.UserManager;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.taldato.MainFragment;
import taldato.dianbao.taldato.SearchAltFragment;
import taldato.dianbao.taldato.WordCommentsAltFragment;
import taldato.dianbao.taldato.WordMainAltFragment;
import taldato.dianbao.bean.SubtitleStruct;
import taldato.dianbao.state.ExtendedSearchParams;
import taldato.dianbao.state.WordPageDataManager;

/** The word search, the word page and the word lists, from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WordsTest extends AppTest {
    /**
     * Static so the static helpers can reach them; start and restart set both, and close clears
     * the controller.
     */
    static ActivityController<MainActivity> controller;
    static MainActivity activity;

    /** A new MainActivity in place of the one that is closed; the login is kept. */
    static void restart() {
        // The old activity goes through pause, stop and destroy before the new one starts; the
        // login survives because nothing logs out here.
        controller.pause().stop().destroy();
        activity = TestBackend.launch();
        controller = TestBackend.running;
        // Two seconds of looper time let the new activity's splash pass.
        TestBackend.idleFor(2000);
    }

    /** Starts the app, registers the user and waits for the main tabs and the word-clip data. */
    static MainActivity start(String name) throws Exception {
        TestBackend.get();
        // A test that calls start twice, as when a second user reads the comments, closes the
        // first app here.
        if (controller != null)
            close();
        UserManager.getInstance().LogoutUser();
        activity = TestBackend.launch();
        controller = TestBackend.running;
        TestBackend.idleFor(2000);
        Bundle user = new Bundle();
        user.putString("name", name);
        user.putString("nickName", "nick_" + name);
        user.putString("password", "pw");
        user.putString("inviteCode", "");
        // Signs in through the app's QQ, WeChat and Weibo login path with the details in the
        // bundle; for a new name this also registers the account.
        activity.QQWXWBlogin(user);
        // Besides the main tabs, the wait needs the app's data version to equal the backend's word
        // data version, so word lookups have their data.
        TestBackend.waitFor(() -> current() instanceof MainFragment
                && DianbaoApplication.getCurrentAppDataVersion() == TestBackend.get().words.version);
        return activity;
    }

    static Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The view with this id on the screen shown: on the main tabs, in the tab on show (the pager keeps its neighbours too). */
    static <T extends View> T view(int id) {
        if (current() instanceof MainFragment) {
            // The pager keeps the neighbouring tabs' views, which carry the same ids, so a plain
            // search of the activity could return a view in a tab off screen.
            ViewPager pager = (ViewPager) current().getView().findViewById(R.id.pager);
            // instantiateItem at the current position answers the fragment the adapter already
            // holds for it, and its view is searched first.
            View tab = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
            if (tab != null && tab.findViewById(id) != null)
                return (T) tab.findViewById(id);
        }
        // Off the main tabs, or when the tab on show lacks the id, the whole activity is searched.
        return (T) activity.findViewById(id);
    }

    static void click(int id) {
        view(id).performClick();
        // 10 ms of looper time also lets tasks the tap posted with a short delay run.
        TestBackend.idleFor(10);
    }

    /** The search tab, with the query typed in. */
    static void search(String query) throws Exception {
        // The query is only typed, not sent; typing alone starts a prefix search, as the first
        // test gets results without pressing search.
        click(R.id.rb_navigationTabView);
        TestBackend.waitFor(() -> MainActivity.searchAltFragment != null);
        ((TextView) view(R.id.searchEditText)).setText(query);
    }

    static String rows(AbsListView list) {
        StringBuilder sb = new StringBuilder();
        // Reads every row from the adapter rather than the rows on screen, so rows scrolled out of
        // view count too; each row adds its texts in the form "a | b | ".
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            sb.append(AppStartTest.texts(list.getAdapter().getView(i, null, list)));
        return sb.toString();
    }

    @After
    public void closeApp() {
        close();
    }

    static void close() {
        controller.pause().stop().destroy();
        // A null controller tells start there is nothing left to close.
        controller = null;
        UserManager.getInstance().LogoutUser();
    }

    @Test
    public void searchByPrefixByWordAndInOneLibrary() throws Exception {
        start("search@example.com");
        search("b");
        ListView list = view(R.id.listView);
        // The prefix b matches four words, listed alphabetically with library and meaning in each
        // row.
        TestBackend.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 4);
        assertEquals("believe | [初中] v. 相信 | benefit | [高中] n. 好处 | book | [小学] n. 书 | brilliant | [CET4] adj. 灿烂的 | ", rows(list));

        click(R.id.settingsButton);
        // The settings button shows the library filters; the junior filter leaves one word and
        // puts the library's label in the filter text.
        click(R.id.filterJuniorImageButton);
        TestBackend.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("believe | [初中] v. 相信 | ", rows(list));
        assertEquals("[初中]", ((TextView) view(R.id.filterTextView)).getText().toString());

        ((TextView) view(R.id.searchEditText)).setText("book");
        // With the full word and the search button the list shows book alone, though book is in
        // another library than the junior filter chosen before.
        click(R.id.searchButton);
        TestBackend.waitFor(() -> rows(list).equals("book | [小学] n. 书 | "));

        ((TextView) view(R.id.searchEditText)).setText("");
        click(R.id.searchButton);
        // An empty query is refused with a dialog instead of a search; the dialog is read right
        // after the click, with no wait.
        assertEquals("请输入要查找的单词", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Opens the word at this row of the search results and waits for its page to load. */
    static void openRow(int position) throws Exception {
        // Clicks through the shadow so the list's item listener runs with this position;
        // WordClipLoaded tells that the page's data is in.
        shadowOf((ListView) view(R.id.listView)).performItemClick(position);
        TestBackend.waitFor(() -> current() instanceof WordMainAltFragment && WordPageDataManager.getInstance().WordClipLoaded());
    }

    static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static int image(int id) {
        // The resource id the drawable was made from tells which icon the button shows, for
        // instance yes against yes_sel for the known mark.
        return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void historyChipsReopenWordsAndClear() throws Exception {
        start("history@example.com");
        search("boo");
        // As a prefix, boo matches only book.
        TestBackend.waitFor(() -> ((ListView) view(R.id.listView)).getAdapter().getCount() == 1);
        openRow(0);
        activity.onBackPressed();
        TestBackend.waitFor(() -> MainActivity.searchAltFragment != null);
        // The clear button empties the search field, after which the history chips show, one for
        // the word opened.
        click(R.id.clearButton);
        ScrollView chips = view(R.id.histosyword_scrollview);
        TestBackend.waitFor(() -> chips.getChildCount() == 1 && AppStartTest.texts(chips).equals("book | "));

        ((ViewGroup) chips.getChildAt(0)).getChildAt(0).performClick();
        TestBackend.waitFor(() -> current() instanceof WordMainAltFragment);
        TestBackend.waitFor(() -> WordPageDataManager.getInstance().WordClipLoaded());
        assertEquals("book", text(R.id.titleTextView));
        assertEquals(R.drawable.no, image(R.id.setNotKnownImageButton)); // no status yet
        activity.onBackPressed();
        TestBackend.waitFor(() -> MainActivity.searchAltFragment != null);
        click(R.id.delete_history_button);
        // The chips go at once, but the local history store empties asynchronously, hence the
        // wait.
        assertEquals(0, ((ScrollView) view(R.id.histosyword_scrollview)).getChildCount());
        TestBackend.waitFor(() -> DianbaoApplication.wordLibraryHistoryDataSource.GetHistoryExtended("history@example.com").isEmpty());
    }

    @Test
    public void wordPageStepsThroughTheResults() throws Exception {
        start("steps@example.com");
        search("b");
        TestBackend.waitFor(() -> ((ListView) view(R.id.listView)).getAdapter().getCount() == 4);
        // Row 1 of the four b words is benefit; the previous button leads to believe, the first
        // row, where that button hides.
        openRow(1);
        assertEquals("benefit", text(R.id.titleTextView));
        click(R.id.navigationPrevMovieImageButton);
        TestBackend.waitFor(() -> WordPageDataManager.getInstance().WordClipLoaded());
        assertEquals("believe", text(R.id.titleTextView));
        assertEquals(View.GONE, view(R.id.navigationPrevMovieImageButton).getVisibility());
        // Two taps with no wait between them still land on book, row 2.
        click(R.id.navigationNextMovieImageButton);
        click(R.id.navigationNextMovieImageButton);
        TestBackend.waitFor(() -> WordPageDataManager.getInstance().WordClipLoaded());
        assertEquals("book", text(R.id.titleTextView));
        assertEquals("book", text(R.id.wordTextView));
    }

    @Test
    public void meaningAndPronunciation() throws Exception {
        start("meaning@example.com");
        // The pronunciation URL the app is expected to play, built from the backend's address, the
        // American voice and the word's first letter.
        String american = TestBackend.get().url + "/media/pronunciation/American/B/book.mp3";
        // Robolectric's media player only plays sources registered beforehand; this one lasts 300
        // ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(american), new ShadowMediaPlayer.MediaInfo(300, 0));
        ArrayList<MediaPlayer> players = new ArrayList<>();
        // Collects each player the app creates, so the test can find the one that started on the
        // American URL.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        search("book");
        click(R.id.searchButton);
        TestBackend.waitFor(() -> ((ListView) view(R.id.listView)).getAdapter().getCount() == 1);
        openRow(0);
        assertEquals("book | [primary] | n. 书 | ", text(R.id.wordTextView) + " | " + text(R.id.library_TextView) + " | " + text(R.id.meaningTextView) + " | ");

        click(R.id.americanVoiceButton);
        TestBackend.waitFor(() -> players.stream().anyMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED
                && shadowOf(p).getDataSource().equals(DataSource.toDataSource(american))));
    }

    /** The search tab, the exact word, and its page. */
    static void openWord(String word) throws Exception {
        search(word);
        click(R.id.searchButton);
        TestBackend.waitFor(() -> ((ListView) view(R.id.listView)).getAdapter().getCount() == 1);
        openRow(0);
    }

    @Test
    public void statusIsKeptAndQueuedForSync() throws Exception {
        start("status@example.com");
        openWord("book");
        // A word with no status shows the plain yes icon.
        assertEquals(R.drawable.yes, image(R.id.setKnownImageButton));
        click(R.id.setKnownImageButton);
        // Waits for the mark to reach this user's map in the backend's learn status as value 1;
        // getOrDefault keeps the condition false rather than throwing while the user has no map
        // yet.
        TestBackend.waitFor(() -> Integer.valueOf(1).equals(TestBackend.get().words.learnStatus.getOrDefault("status@example.com", new HashMap<>()).get(2)));

        restart();
        openWord("book");
        // After the restart the page must show the selected icon, so the known mark was kept.
        assertEquals(R.drawable.yes_sel, image(R.id.setKnownImageButton));
    }

    @Test
    public void favouriteAddedAndRemoved() throws Exception {
        start("favourite@example.com");
        openWord("cat");
        CheckBox favourite = view(R.id.favoritesCheckBox);
        favourite.performClick();
        // Ticking the box must reach both the backend's favourites for this user and the local
        // favourites store, each under id 3.
        TestBackend.waitFor(() -> TestBackend.get().words.favorites.containsKey("favourite@example.com")
                && TestBackend.get().words.favorites.get("favourite@example.com").contains(3));
        assertTrue(DianbaoApplication.wordFavoritesDataSource.WordIsInFavorites("favourite@example.com", 3));

        // opened again, the word's box is ticked once its page is made again with the word's answer; one tap removes it
        restart();
        openWord("cat");
        // The page is made anew, so the test waits until the data manager has the word's favourite
        // status and fetches the box again rather than using the old view.
        TestBackend.waitFor(() -> WordPageDataManager.getInstance().GetCurrentWordFavoritesStatus());
        favourite = view(R.id.favoritesCheckBox);
        assertTrue(favourite.isChecked());
        favourite.performClick();
        // Unticking empties the backend's list for this user and removes the word locally.
        TestBackend.waitFor(() -> TestBackend.get().words.favorites.get("favourite@example.com").isEmpty());
        assertFalse(DianbaoApplication.wordFavoritesDataSource.WordIsInFavorites("favourite@example.com", 3));
    }

    @Test
    public void wordForms() throws Exception {
        start("forms@example.com");
        openWord("happy");
        // The second sub-tab shows the word forms as one text: part of speech, comparative and
        // superlative.
        click(R.id.subTab2ImageButton);
        assertEquals("happy\n词性：adj.\n比较级：happier\n最高级：happiest", text(R.id.formsTextView));
    }

    /** The word page's comments (0) or memory ways (1) page. */
    static View commentsPage(int commentType) {
        // The word page holds its comment pages as child fragments; the two are told apart by the
        // commentType argument, and only a page with a view counts.
        for (Fragment page : activity.wordMainAltFragment.getChildFragmentManager().getFragments())
            if (page instanceof WordCommentsAltFragment && page.getArguments().getInt("commentType") == commentType && page.getView() != null)
                return page.getView();
        // Thrown inside a waitFor condition, this error ends the wait at once rather than being
        // retried.
        throw new AssertionError("no page");
    }

    static void post(int commentType, String text) throws Exception {
        View page = commentsPage(commentType);
        ListView list = page.findViewById(R.id.listView);
        // The row count before sending; the wait ends when the list holds one row more.
        int count = list.getAdapter().getCount();
        ((TextView) page.findViewById(R.id.commentEditText)).setText(text);
        page.findViewById(R.id.sendButton).performClick();
        // Looks the page up again on each poll, since the list may be rebuilt after the send.
        TestBackend.waitFor(() -> ((ListView) commentsPage(commentType).findViewById(R.id.listView)).getAdapter().getCount() == count + 1);
    }

    @Test
    public void commentsAndMemoryWaysShowForOtherUsers() throws Exception {
        start("writer@example.com");
        openWord("apple");
        // Comments are sub-tab 0; the second sub-tab holds the memory ways.
        click(R.id.tabCommentsImageButton);
        post(0, "I eat one every day.");
        click(R.id.subTab2ImageButton);
        post(1, "An apple a day keeps the doctor away.");

        // Starting again closes this app and signs in a second user, who must see the writer's
        // posts.
        start("reader@example.com");
        openWord("apple");
        click(R.id.tabCommentsImageButton);
        // A row begins with the writer's nickname and an empty field and ends with the text; the
        // wait covers the comments loading.
        TestBackend.waitFor(() -> rows(commentsPage(0).findViewById(R.id.listView)).startsWith("nick_writer@example.com |  | "));
        assertTrue(rows(commentsPage(0).findViewById(R.id.listView)).endsWith(" | I eat one every day. | "));
        assertTrue(rows(commentsPage(1).findViewById(R.id.listView)).endsWith(" | An apple a day keeps the doctor away. | "));
    }

    @Test
    public void myMemoryWays() throws Exception {
        start("memory@example.com");
        openWord("cat");
        click(R.id.tabCommentsImageButton);
        click(R.id.subTab2ImageButton);
        post(1, "A cat has nine lives.");
        // Opens the memory-way list of the signed-in user by its user id.
        activity.OpenWordMemoryListFragment(UserManager.getInstance().userProfileStruct.userId);
        TestBackend.waitFor(() -> view(R.id.lv_comment) != null && ((ListView) view(R.id.lv_comment)).getAdapter() != null);
        String row = rows(view(R.id.lv_comment));
        // Each row of that list names the writer and the word and ends with the text.
        assertTrue(row, row.startsWith("nick_memory@example.com | cat | ") && row.endsWith(" | A cat has nine lives. | "));
        assertEquals("发表助记法", text(R.id.titleTextView));
    }

    @Test
    public void wordsListedByStatus() throws Exception {
        start("lists@example.com");
        // Unlocks a unit of the primary library for this user in the local store before the lists
        // are opened.
        DianbaoApplication.unlockedUnitDataSource.UnlockUnit("lists@example.com", "primary", 1, 1, new Date(), 1);
        openWord("apple");
        click(R.id.setKnownImageButton);
        activity.onBackPressed();
        // Nine flags, all set; the rows depend on the third argument, and with 1 the list holds
        // apple, just marked known.
        boolean[] all = {true, true, true, true, true, true, true, true, true};
        activity.OpenExtendedSearchListFragment(new ExtendedSearchParams("", all, 1, 1), false);
        TestBackend.waitFor(() -> ((ListView) view(R.id.listView)).getAdapter() != null && ((ListView) view(R.id.listView)).getAdapter().getCount() == 1);
        ListView known = view(R.id.listView);
        assertTrue(rows(known).startsWith("apple | "));
        // The row view is built fresh from the adapter; tapping its lamp switches it to the
        // word_list_no icon.
        ImageButton lamp = known.getAdapter().getView(0, null, known).findViewById(R.id.knownImageButton);
        lamp.performClick();
        assertEquals(R.drawable.word_list_no, shadowOf(lamp.getDrawable()).getCreatedFromResId());

        activity.onBackPressed();
        // With 2 the list holds apple again, now not known, as the selected not-known icon on its
        // page shows.
        activity.OpenExtendedSearchListFragment(new ExtendedSearchParams("", all, 2, 1), false);
        TestBackend.waitFor(() -> ((ListView) view(R.id.listView)).getAdapter() != null && ((ListView) view(R.id.listView)).getAdapter().getCount() == 1);
        shadowOf((ListView) view(R.id.listView)).performItemClick(0);
        TestBackend.waitFor(() -> current() instanceof WordMainAltFragment && WordPageDataManager.getInstance().WordClipLoaded());
        assertEquals("apple", text(R.id.titleTextView));
        assertEquals(R.drawable.no_sel, image(R.id.setNotKnownImageButton));
        activity.onBackPressed(); // the list again
        TestBackend.idleFor(10);
        // Back from the word page, the list still starts with apple.
        assertTrue(rows(view(R.id.listView)).startsWith("apple | "));
    }

    @Test
    public void totalListAddsTheMovieWords() throws Exception {
        start("total@example.com");
        // MediaWord is an inner class, so it needs a SubtitleStruct instance to be created.
        SubtitleStruct.MediaWord movieWord = new SubtitleStruct().new MediaWord();
        movieWord.word = "cat";
        movieWord.library = "primary";
        movieWord.movieId = "1";
        // Records cat in the local store as learned from a movie for this user.
        DianbaoApplication.wordLearnDataSource.updateMovieWordLearnData(movieWord, "Sample Movie", "total@example.com", new Date());
        boolean[] all = {true, true, true, true, true, true, true, true, true};
        // With 0 as the third argument and true as the last, the list includes the word learned
        // from the movie.
        activity.OpenExtendedSearchListFragment(new ExtendedSearchParams("", all, 0, 1), true);
        TestBackend.waitFor(() -> ((ListView) view(R.id.listView)).getAdapter().getCount() == 1);
        assertTrue(rows(view(R.id.listView)).startsWith("cat | "));
    }
}
