/*
 * Robolectric tests that drive the lamp tab of MainActivity end to end against the in-process
 * Backend HTTP server, reading results back from views, the chart's render parameters or the app's
 * word data source. Each test registers a fresh user in logIn and then moves through the library,
 * movie and total pages by clicking, with the shared activity, backend and name fields used by
 * every helper. Answers arrive asynchronously, so most helpers either idle the main looper for 100
 * ms or poll with waitFor until a view, count or table row changes. Order matters: counts stay at
 * zero until movie words have been met and the primary book unlocked.
 */
package taldato.dianbao.taldato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taldato.dianbao.TestBackend.idleFor;
import static taldato.dianbao.TestBackend.waitFor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import backend.Backend;
import taldato.dianbao.R;
import taldato.dianbao.AppTest;
import taldato.dianbao.TestBackend;
import taldato.dianbao.state.ExtendedSearchParams;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.state.WordPageDataManager;

/** The lamp (tab 2): counts, word lists, charts, libraries, books and units, unlocking and choosing units. */
@RunWith(RobolectricTestRunner.class)
public class LampTest extends AppTest {
    /**
     * Shared with TestBackend; tests write into its users map directly, for example to set a
     * user's coins.
     */
    private Backend backend;
    private MainActivity activity;
    /**
     * Unique per test, so it serves both as the key into backend.users.users and as the user
     * argument of the wordLibraryDataSource queries.
     */
    private String name;

    // Registers and logs in through the app, then shows the lamp tab (its library page first)
    @Before
    public void logIn() throws Exception {
        backend = TestBackend.get();
        activity = TestBackend.startApp();
        // The nanoTime suffix makes every test register a new user, so marks, unlocks and coins
        // from earlier tests on the same backend do not carry over.
        name = "lamp" + System.nanoTime() + "@example.com";
        Bundle user = new Bundle();
        user.putString("name", name);
        user.putString("nickName", "小灯");
        user.putString("password", "secret");
        user.putString("inviteCode", "");
        // Login goes through the app and finishes asynchronously; waiting for MainFragment keeps
        // the tab click below from landing on the login screen.
        activity.QQWXWBlogin(user);
        waitFor(() -> screen() instanceof MainFragment);
        activity.findViewById(R.id.rb_lampTabView).performClick();
        // Helpers reach the library page through activity.lampLexicomFragment, so it must be set
        // before any test step runs.
        waitFor(() -> activity.lampLexicomFragment != null);
    }

    @After
    public void logOut() {
        // Clears the UserManager singleton so the next test's login starts with no user.
        UserManager.getInstance().LogoutUser();
    }

    /**
     * Looked up again on every call, because each navigation replaces the fragment in
     * fragment_container.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        // Lets the looper run posted work such as fragment transactions before the next lookup.
        idleFor(100);
    }

    private void back() {
        activity.onBackPressed();
        idleFor(100);
    }

    // The page's five counts once they have come: all, yes, no, maybe, unknown
    private static String counts(Fragment page) throws Exception {
        // "..." is shown until the count query answers, and getView is null before the view
        // exists. The other four texts carry their label, so the result reads like "4 会 0 不会 0 可能会
        // 0 不认识 4".
        waitFor(() -> page.getView() != null && !text(page, R.id.wordsAllTextView).equals("..."));
        return text(page, R.id.wordsAllTextView) + " " + text(page, R.id.wordsYesTextView) + " " + text(page, R.id.wordsNoTextView)
                + " " + text(page, R.id.wordsMaybeTextView) + " " + text(page, R.id.wordsUnknownTextView);
    }

    private ListView list() {
        return (ListView) screen().getView().findViewById(R.id.listView);
    }

    // The rows of the list on screen, through its adapter: the given text view of each
    private List<String> rows(int id) {
        List<String> rows = new ArrayList<>();
        // Each row is built fresh through the adapter, so the result does not depend on which rows
        // the ListView has laid out.
        for (int i = 0; i < list().getCount(); i++)
            rows.add(((TextView) list().getAdapter().getView(i, null, list()).findViewById(id)).getText().toString());
        return rows;
    }

    private List<String> words() throws Exception {
        // Waits until the list holds exactly the search result's size and at least one row, so a
        // stale or partly filled list is not read; an empty result never satisfies this.
        waitFor(() -> WordPageDataManager.getInstance().getSearchResultSize() == list().getCount() && list().getCount() > 0);
        return rows(R.id.wordTextView);
    }

    private static String dialogMessage() {
        // The latest dialog may be one already dismissed; null then keeps the waitFor in
        // openPrimaryBook polling.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    // From the library page: library list -> primary; its book row asks the server to unlock the book: the answer shows
    private void openPrimaryBook(String answer) throws Exception {
        click(activity.lampLexicomFragment, R.id.libraryListButton);
        click(screen(), R.id.primaryLibraryImageButton);
        assertTrue(screen() instanceof UnitListFragment);
        waitFor(() -> answer.equals(dialogMessage()));
        // Dismissed so a later dialogMessage check cannot match this dialog again.
        ShadowDialog.getLatestDialog().dismiss();
    }

    private void backToLamp() throws Exception {
        while (!(screen() instanceof MainFragment))
            back();
        waitFor(() -> activity.lampLexicomFragment != null);
    }

    // Pays the primary library's book and comes back to the lamp
    private void unlockPrimaryBook() throws Exception {
        // Written straight into the server's user record; unlocking costs 50 coins (80 leaves 30
        // in unlockIsPaidWithCoinsAndRefusedWithout), so 100 is enough.
        backend.users.users.get(name).addProperty("coins", 100);
        openPrimaryBook("解锁成功");
        backToLamp();
    }

    private void clickRow(int row) {
        list().performItemClick(list().getAdapter().getView(row, null, list()), row, 0);
        idleFor(100);
    }

    // A unit or book row's lamp: choose it for study, or not; waits for the server's answer to reach the app's table
    private void clickRowLamp(int row, int unit, int selected) throws Exception {
        list().getAdapter().getView(row, null, list()).findViewById(R.id.lampImageButton).performClick();
        // unit is 1-based: unit 2 reads index 1 of GetUnitList. The local table is polled rather
        // than the view, because the server's answer is written there asynchronously.
        waitFor(() -> DianbaoApplication.wordLibraryDataSource.GetUnitList(name, 0, 1).get(unit - 1).selectedStatus == selected);
    }

    // Movie words met in a film: from the movie tab (tab 1), 疯狂动物城's page (its words believe, junior, and benefit,
    // senior) and its play, once the page has the subtitles; back on the lamp once the movie words count `unknown` 不认识
    private void meetMovieWords(int unknown) throws Exception {
        activity.findViewById(R.id.rb_libraryTabView).performClick();
        // Waits for both films in the grid; the film opened is the item at position 1.
        waitFor(() -> activity.findViewById(R.id.allgridView) != null && ((AdapterView<?>) activity.findViewById(R.id.allgridView)).getCount() == 2);
        ((AdapterView<?>) activity.findViewById(R.id.allgridView)).performItemClick(null, 1, 0);
        // The play button may not work on the first tries while the page is still loading, so each
        // poll clicks it again until the player fragment is on screen.
        waitFor(() -> {
            if (!(screen() instanceof FullScreenPlayerFragment))
                click(screen(), R.id.bt_movie_play);
            return screen() instanceof FullScreenPlayerFragment;
        });
        // Meeting the film adds unknown movie words: 2 on a first viewing. A second viewing in
        // movieWordChartAndList expects 1, since an already known word stays known and no row is
        // added twice.
        waitFor(() -> DianbaoApplication.wordLibraryDataSource.movieCountUnlockedWords(new ExtendedSearchParams(), "").unknownCount == unknown);
        while (!(screen() instanceof MainFragment))
            back();
        // The lamp tab is selected again, and its library page is awaited as in logIn.
        activity.findViewById(R.id.rb_lampTabView).performClick();
        waitFor(() -> activity.lampLexicomFragment != null);
    }

    // Known words of this user, library and movie words
    private int known() {
        ExtendedSearchParams all = new ExtendedSearchParams();
        // Library and movie known counts are summed, so markKnown works on either kind of list.
        return DianbaoApplication.wordLibraryDataSource.CountUnlockedWords(all, name).knownCount
                + DianbaoApplication.wordLibraryDataSource.movieCountUnlockedWords(all, name).knownCount;
    }

    // The list row's lamp: 0 -> 1 (known)
    private void markKnown(int row) throws Exception {
        // Waits for exactly one more known word, so tapping a word that is already known would
        // never satisfy the wait.
        int known = known();
        list().getAdapter().getView(row, null, list()).findViewById(R.id.knownImageButton).performClick();
        waitFor(() -> known() == known + 1);
    }

    // The chart's points (bucket:count) once its query has landed
    private String points() throws Exception {
        Fragment chart = screen();
        if (chart instanceof ChartMainFragment) {
            ChartMainFragment.RenderParams p = ((ChartMainFragment) chart).renderParams;
            waitFor(() -> !p.loading);
            // Gives "" for no points; otherwise the first point as x:y, plus " ..." if there are
            // more. "0:3" means bucket 0 (today) with count 3.
            return p.pointArrayList.isEmpty() ? "" : p.pointArrayList.get(0).x + ":" + p.pointArrayList.get(0).y + (p.pointArrayList.size() > 1 ? " ..." : "");
        }
        // Any screen that is not ChartMainFragment is taken as the movie chart; both types have a
        // RenderParams with the same fields.
        ChartMainMovieFragment.RenderParams p = ((ChartMainMovieFragment) chart).renderParams;
        waitFor(() -> !p.loading);
        return p.pointArrayList.isEmpty() ? "" : p.pointArrayList.get(0).x + ":" + p.pointArrayList.get(0).y + (p.pointArrayList.size() > 1 ? " ..." : "");
    }

    // The chart's surface comes up (its draw thread starts and the first query runs) or goes
    private void surface(boolean created) {
        SurfaceView view = (SurfaceView) screen().getView().findViewById(R.id.surfaceView);
        // Robolectric's fake holder creates no real surface, so each registered callback is called
        // by hand.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            if (created)
                callback.surfaceCreated(view.getHolder());
            else
                callback.surfaceDestroyed(view.getHolder());
    }

    // Taps the lamp of the chart's point (bucket x, count y, y step): pan 0, 60 px cells, 70 px margins
    private void tapPoint(int x, int y, int yStep) {
        SurfaceView view = (SurfaceView) screen().getView().findViewById(R.id.surfaceView);
        // The 60f keeps the division fractional. For x = 0, y = 3 and yStep = 1: px = 70 and py =
        // height - 70 - 180 = height - 250.
        float px = 70 + 60 * x, py = view.getHeight() - 70 - 60f * y / yStep;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 50 ms apart make a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
        idleFor(100);
    }

    // The date picker the button opens: a day, or "clear"
    private void pickDate(int id, Calendar day) {
        click(screen(), id);
        // Assumes the button's click has just shown a DatePickerDialog.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        if (day != null) {
            dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            // The neutral button clears the date; the start button then reads "从 -".
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        }
        idleFor(100);
    }

    @Test
    public void countsFollowTheLibraryToggles() throws Exception {
        // A new user starts at zero on every count.
        assertEquals("0 会 0 不会 0 可能会 0 不认识 0", counts(activity.lampLexicomFragment));
        meetMovieWords(2);
        unlockPrimaryBook();
        LampLexicomFragment library = activity.lampLexicomFragment;
        // The primary book holds 4 words, all unknown; toggling the primary filter takes them out
        // of the count.
        assertEquals("4 会 0 不会 0 可能会 0 不认识 4", counts(library));
        click(library, R.id.primaryFilterImageButton);
        assertEquals("0 会 0 不会 0 可能会 0 不认识 0", counts(library));

        click(activity.lampFragment, R.id.movie_imagebutton);
        waitFor(() -> activity.lampMovieFragment != null);
        assertEquals("2 会 0 不会 0 可能会 0 不认识 2", counts(activity.lampMovieFragment));

        click(activity.lampFragment, R.id.total_imagebutton);
        waitFor(() -> activity.lampTotalFragment != null);
        LampTotalFragment total = activity.lampTotalFragment;
        // 6 = 4 library words + 2 movie words; the senior filter toggle takes one word out,
        // leaving 5.
        assertEquals("6 会 0 不会 0 可能会 0 不认识 6", counts(total));
        click(total, R.id.seniorFilterImageButton);
        assertEquals("5 会 0 不会 0 可能会 0 不认识 5", counts(total));
    }

    @Test
    public void countOpensItsWords() throws Exception {
        meetMovieWords(2);
        unlockPrimaryBook();
        click(activity.lampLexicomFragment, R.id.wordsUnknownImageButton);
        assertEquals(Arrays.asList("apple", "book", "cat", "happy"), words());
        // Marks apple, the first row, so yes becomes 1 and unknown becomes 3.
        markKnown(0);
        back();
        waitFor(() -> activity.lampLexicomFragment != null);
        assertEquals("4 会 1 不会 0 可能会 0 不认识 3", counts(activity.lampLexicomFragment));
        click(activity.lampLexicomFragment, R.id.wordsYesImageButton);
        assertEquals(Arrays.asList("apple"), words());
        back();

        // the total's lists hold the movie words too
        click(activity.lampFragment, R.id.total_imagebutton);
        waitFor(() -> activity.lampTotalFragment != null);
        click(activity.lampTotalFragment, R.id.wordsUnknownImageButton);
        // Apple is known, so the unknown list holds the other 3 library words plus the 2 movie
        // words.
        assertEquals(Arrays.asList("book", "cat", "happy", "believe", "benefit"), words());
    }

    @Test
    public void chartOfLibraryWordsAndOfTheTotal() throws Exception {
        meetMovieWords(2);
        unlockPrimaryBook();
        click(activity.lampLexicomFragment, R.id.wordsUnknownImageButton);
        words();
        // Row 1 is book, so apple, cat and happy stay unknown.
        markKnown(1);
        back();
        waitFor(() -> activity.lampLexicomFragment != null);
        click(activity.lampLexicomFragment, R.id.chartImageButton);
        assertTrue(screen() instanceof ChartMainFragment);
        surface(true);
        ChartMainFragment chart = (ChartMainFragment) screen();
        assertEquals("0:1", points()); // known words, by day: today's one
        click(chart, R.id.unknownFilterImageButton);
        // The unknown filter gives the 3 unknown words, all in today's bucket.
        assertEquals("0:3", points());
        click(chart, R.id.yearScaleImageButton);
        assertEquals("0:3", points());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(R.id.dateTimeStartButton, tomorrow);
        assertEquals("", points());
        assertTrue(text(chart, R.id.dateTimeStartButton).startsWith("从 " + tomorrow.get(Calendar.YEAR)));
        pickDate(R.id.dateTimeStartButton, null);
        assertEquals("从 -", text(chart, R.id.dateTimeStartButton));
        assertEquals("0:3", points());

        // The point (0, 3) opens the list of its words: the three unknown ones, with book left
        // out.
        tapPoint(0, 3, chart.renderParams.yAxisSegmentValue);
        assertEquals(Arrays.asList("apple", "cat", "happy"), words());
        back();

        // the total chart: library and movie words; a from-date after them leaves none
        back();
        click(activity.lampFragment, R.id.total_imagebutton);
        waitFor(() -> activity.lampTotalFragment != null);
        click(activity.lampTotalFragment, R.id.chartImageButton);
        surface(true);
        // The total chart counts book as its one known word; unknown is 5 = 3 library + 2 movie.
        assertEquals("0:1", points());
        click(screen(), R.id.unknownFilterImageButton);
        assertEquals("0:5", points());
        pickDate(R.id.dateTimeStartButton, tomorrow);
        assertEquals("", points());
        // Runs the destroy callbacks, which end the chart's draw thread.
        surface(false);
    }

    @Test
    public void aDatePickerOpenWhenTheScreenIsMadeAgainCloses() throws Exception {
        click(activity.lampLexicomFragment, R.id.chartImageButton);
        click(screen(), R.id.dateTimeStartButton);
        activity = TestBackend.running.recreate().get(); // e.g. the screen turned
        idleFor(100);
        assertTrue(screen() instanceof ChartMainFragment);
        // the chart that asked is gone with its listener: a date picked in this dialog would go nowhere
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog from before the recreate no longer shows.
        assertFalse(dialog.isShowing());
        // A picker opened from the new chart does work: clearing sets its button text.
        pickDate(R.id.dateTimeStartButton, null);
        assertEquals("从 -", text(screen(), R.id.dateTimeStartButton));
    }

    @Test
    public void movieWordChartAndList() throws Exception {
        meetMovieWords(2);
        click(activity.lampFragment, R.id.movie_imagebutton);
        waitFor(() -> activity.lampMovieFragment != null);
        click(activity.lampMovieFragment, R.id.wordsAllImageButton);
        assertEquals(Arrays.asList("believe", "benefit"), words());
        markKnown(0);
        back();

        click(activity.lampMovieFragment, R.id.chartImageButton);
        assertTrue(screen() instanceof ChartMainMovieFragment);
        surface(true);
        // Believe, marked above, is the one known movie word; benefit is the one unknown.
        assertEquals("0:1", points());
        click(screen(), R.id.unknownFilterImageButton);
        assertEquals("0:1", points());
        tapPoint(0, 1, ((ChartMainMovieFragment) screen()).renderParams.yAxisSegmentValue);
        assertTrue(screen() instanceof MovieWordLearnedFragment);
        assertEquals(Arrays.asList("benefit"), words());
        // Tapping the point replaces the chart, and the activity no longer keeps it.
        assertTrue(activity.chartMainMovieFragment == null);

        // the same film again: no second row for a word; the counts keep the mark
        backToLamp();
        meetMovieWords(1);
        click(activity.lampFragment, R.id.movie_imagebutton);
        waitFor(() -> activity.lampMovieFragment != null);
        // Still 2 words after the second viewing, with believe still counted as known.
        assertEquals("2 会 1 不会 0 可能会 0 不认识 1", counts(activity.lampMovieFragment));
    }

    @Test
    public void librariesBooksAndUnits() throws Exception {
        unlockPrimaryBook();
        click(activity.lampLexicomFragment, R.id.libraryListButton);
        click(screen(), R.id.primaryLibraryImageButton);
        assertEquals("小学", text(screen(), R.id.titleTextView));
        waitFor(() -> list().getCount() == 1);
        assertEquals(Arrays.asList("第一册"), rows(R.id.unitTitleTextView));
        // The book's 4 words are its two units of 2.
        assertEquals(Arrays.asList("4"), rows(R.id.wordCountTextView));
        clickRow(0);
        waitFor(() -> list().getCount() == 2);
        assertEquals(Arrays.asList("第一单元", "第二单元"), rows(R.id.unitTitleTextView));
        assertEquals(Arrays.asList("2", "2"), rows(R.id.wordCountTextView));
        clickRow(0);
        assertEquals(Arrays.asList("apple", "book"), words());
        markKnown(1);
        back();
        // Book, the second word of unit 1, was marked, so unit 1 shows 1 learned and 1 left.
        waitFor(() -> list().getCount() == 2 && rows(R.id.wordLearnedTextView).equals(Arrays.asList("1", "0")));
        assertEquals(Arrays.asList("1", "2"), rows(R.id.wordLeftTextView));
    }

    @Test
    public void unlockIsPaidWithCoinsAndRefusedWithout() throws Exception {
        // The new user has too few coins, so the server refuses.
        openPrimaryBook("金币不足，解锁一本书需要50金币");
        backToLamp();
        backend.users.users.get(name).addProperty("coins", 80);
        openPrimaryBook("解锁成功");
        // 80 - 50 = 30.
        assertEquals(30, backend.users.users.get(name).get("coins").getAsInt()); // paid once, though each drawing of the row asked
        backToLamp();
        assertEquals("4 会 0 不会 0 可能会 0 不认识 4", counts(activity.lampLexicomFragment));
    }

    @Test
    public void chooseUnitsAndBooksToStudy() throws Exception {
        unlockPrimaryBook();
        click(activity.lampLexicomFragment, R.id.libraryListButton);
        click(screen(), R.id.primaryLibraryImageButton);
        waitFor(() -> list().getCount() == 1);
        clickRow(0);
        waitFor(() -> list().getCount() == 2);
        // Row 1 is unit 2; unselecting it takes its 2 words out of the counts.
        clickRowLamp(1, 2, 0);
        backToLamp();
        assertEquals("2 会 0 不会 0 可能会 0 不认识 2", counts(activity.lampLexicomFragment));

        click(activity.lampLexicomFragment, R.id.libraryListButton);
        click(screen(), R.id.primaryLibraryImageButton);
        waitFor(() -> list().getCount() == 1);
        // Unit 2 is checked, and selected again, after the click on the book row.
        clickRowLamp(0, 2, 1); // the book: all its units
        backToLamp();
        assertEquals("4 会 0 不会 0 可能会 0 不认识 4", counts(activity.lampLexicomFragment));
    }
}
