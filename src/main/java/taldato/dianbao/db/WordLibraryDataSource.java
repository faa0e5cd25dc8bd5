/*
 * Reads the SQLite word library and the per-user learning, unlock and movie-word tables, and turns
 * the rows into lists and counts for word search, learning review, unit and book progress, and
 * movie-word statistics. Each public method gets a database from dbHelper, runs one or more
 * queries, maps cursor rows into structs by column position, and closes dbHelper in a finally
 * block. Simple lookups use SQLiteDatabase.query or rawQuery with bound arguments. The review and
 * progress queries are SQL strings built by the private CreateSelectQuery_* methods. These nest:
 * CreateSelectQuery_SearchExtended builds the base word-plus-status join, the favorites builder
 * may wrap it, and the selected-status and only-unlocked builders wrap that result in joins on
 * table_unlocked_unit_list. The VIP flag from UserManager decides which wrapper a public method
 * uses, and user strings go into the templates through EscapeSqlString.
 */
package taldato.dianbao.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import taldato.dianbao.R;
import taldato.dianbao.bean.MovieWordLearnStruct;
import taldato.dianbao.bean.SubtitleStruct;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.state.ExtendedSearchParams;
import taldato.dianbao.state.UserManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class WordLibraryDataSource {
    /**
     * Each public method opens its database from this helper and calls dbHelper.close() in
     * finally, so no database stays open between calls. Callers must not expect a connection to
     * outlive a single method call.
     */
    private MainDbSqliteHelper dbHelper = null;

    /**
     * Only the helper is kept. The Context argument is not stored.
     */
    public WordLibraryDataSource(Context context, MainDbSqliteHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * The array index is the library id used throughout this class. The names are the exact,
     * case-sensitive values stored in the library column. For example, id 3 selects rows where
     * library='cet4'.
     */
    public static final String[] CONST_LIBRARY_NAME = new String[]{"primary", "junior", "senior", "cet4", "cet6", "TOEIC", "TOEFL", "IELTS", "GRE"};
    /**
     * String resource ids in the same order as CONST_LIBRARY_NAME, so index i gives the display
     * title of library i.
     */
    public static final int[] CONST_LIBRARY_TITLE = new int[]{
            R.string.primary,
            R.string.junior,
            R.string.senior,
            R.string.cet4,
            R.string.cet6,
            R.string.toeic,
            R.string.toefl,
            R.string.ielts,
            R.string.gre
    };

    /**
     * Equals the length of both library arrays. SearchWord uses it as the upper bound for a valid
     * library id.
     */
    public static final int CONST_LIBRARY_COUNT = 9;

    /**
     * Fair semaphore with a single permit: at most one holder at a time, and waiting threads
     * receive it in arrival order.
     */
    public final Semaphore mutex = new Semaphore(1, true);

    /**
     * Linear, case-sensitive lookup in CONST_LIBRARY_NAME. For example, "cet4" gives 3, while
     * "gre" gives -1 because the stored entry is "GRE". A null argument throws
     * NullPointerException at equals.
     */
    public static int LibraryNameToId(String libraryName) {
        for (int j = 0; j < CONST_LIBRARY_NAME.length; ++j) {
            if (libraryName.equals(CONST_LIBRARY_NAME[j])) return j;
        }
        return -1;
    }

    // 转义SQL字符串常量中的单引号
    private static String EscapeSqlString(String value) {
        // Doubles every single quote so the value can sit inside a '...' SQL literal; for example,
        // O'Neil becomes O''Neil. Null is returned unchanged, and String.replace then throws
        // NullPointerException if that null is used as a replacement in a template.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * One row of GetUnitList: the unit's total word count, its known (status 1) word count,
     * whether it is unlocked, and its selectedStatus value as read from table_unlocked_unit_list.
     */
    public static class UnitStruct {
        public int wordCount = 0;
        public int knownWordCount = 0;  // 已知单词数量
        public boolean unlocked = false;
        public int selectedStatus = 0;  // 选中状态
        public UnitStruct()
        {

        }
        public UnitStruct(int wordCount, int knownWordCount, boolean unlocked, int selectedStatus)
        {
            this.wordCount = wordCount;
            this.knownWordCount = knownWordCount;
            this.unlocked = unlocked;
            this.selectedStatus = selectedStatus;
        }
    };

    /**
     * One row of GetBookList, summed over the book's units. unlocked defaults to true, and
     * GetBookList always passes true.
     */
    public static class BookStruct {
        public int unitCount = 0;
        public int wordCount = 0;
        public boolean unlocked = true;
        public String title = "";
        public int unlockedUnitCount = 0;
        public int selectedUnitCount = 0;
        public int knownWordCount = 0;
        public BookStruct()
        {

        }
        public BookStruct(int unitCount, int wordCount, boolean unlocked, String title, int unlockedUnitCount, int selectedUnitCount, int knownWordCount)
        {
            this.unitCount = unitCount;
            this.wordCount = wordCount;
            this.unlocked = unlocked;
            this.title = title;
            this.unlockedUnitCount = unlockedUnitCount;
            this.selectedUnitCount = selectedUnitCount;
            this.knownWordCount = knownWordCount;
        }
    };


    /**
     * Looks up a word by primary key with a bound argument. If no row matches, or the database is
     * null, it returns the default-constructed record, never null. The 17 projected columns are
     * passed to the constructor in projection order. Exceptions from the query propagate, but the
     * finally block still closes dbHelper.
     */
    public WordLibraryRecordStruct GetWordById(int id)
    {
        WordLibraryRecordStruct wordRecord = new WordLibraryRecordStruct();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try
        {
            if (db != null)
            {
                // The projection order fixes the cursor indexes used below: id is at 0, the
                // strings are at 1 to 13, and frequencyRank, unit and book are at 14 to 16.
                Cursor cr = db.query("wordlibrary",
                        new String[] { "id", "word", "meaning", "meaning2", "library", "wordClass", "plural",
                                "thirdPers", "pastSimple", "presentParticiple", "pastParticiple", "comparative",
                                "superlative", "pronuciation", "frequencyRank", "unit", "book" },
                        "id=?", new String[] { Integer.toString(id) }, null, null, null, null);
                if (cr != null)
                {
                    if (cr.moveToFirst())
                    {
                        wordRecord = new WordLibraryRecordStruct(
                                cr.getInt(0), cr.getString(1), cr.getString(2), cr.getString(3),
                                cr.getString(4), cr.getString(5), cr.getString(6), cr.getString(7),
                                cr.getString(8), cr.getString(9), cr.getString(10), cr.getString(11),
                                cr.getString(12), cr.getString(13), cr.getInt(14), cr.getInt(15), cr.getInt(16));
                    }
                    cr.close();
                }
            }
        }
        finally
        {
            dbHelper.close();
        }
        return wordRecord;
    }

    /**
     * An id outside 0..CONST_LIBRARY_COUNT-1 means no library limit. For example, -1 searches
     * every library, while 4 searches only "cet6".
     */
    public ArrayList<WordLibraryRecordStruct> SearchWord(String query, int libraryId)
    {
        // 没有限制
        if (libraryId < 0 || libraryId > CONST_LIBRARY_COUNT - 1)
        {
            return InnerSearchWord(query);
        }
        else
            // 限制了library
        {
            return InnerSearchWordInLibrary(query, CONST_LIBRARY_NAME[libraryId]);
        }
    }

    /**
     * Prefix match: the bound argument becomes query + "%", so "ab" matches "about" and "abroad".
     * Because the value is bound, quotes need no escaping, but % and _ typed by the user still act
     * as LIKE wildcards. At most 40 rows are returned.
     */
    private Cursor CreateCursor_SearchInLibrary(SQLiteDatabase db, String query, String library)
    {
        Cursor cr = db.query("wordlibrary",
                new String[] { "id", "word", "meaning", "meaning2", "library", "wordClass", "plural",
                        "thirdPers", "pastSimple", "presentParticiple", "pastParticiple", "comparative",
                        "superlative", "pronuciation", "frequencyRank", "unit", "book" },
                "word LIKE ? AND library=?", new String[] { query + "%", library }, null, null, null, "40");
        return cr;
    }

    /**
     * Same prefix search and 40-row limit as the library variant, but without the library
     * condition.
     */
    private Cursor CreateCursor_Search(SQLiteDatabase db, String query)
    {
        Cursor cr = db.query("wordlibrary",
                new String[] { "id", "word", "meaning", "meaning2", "library", "wordClass", "plural",
                        "thirdPers", "pastSimple", "presentParticiple", "pastParticiple", "comparative",
                        "superlative", "pronuciation", "frequencyRank", "unit", "book" },
                "word LIKE ?", new String[] { query + "%" }, null, null, null, "40");
        return cr;
    }

    /**
     * SearchByCursor closes the cursor. The finally block closes dbHelper even if the query
     * throws, and the exception then propagates to the caller.
     */
    private ArrayList<WordLibraryRecordStruct> InnerSearchWord(String query)
    {
        ArrayList<WordLibraryRecordStruct> wordList = new ArrayList<>();
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cr = CreateCursor_Search(db, query);
            wordList = SearchByCursor(cr);
        }
        finally
        {
            dbHelper.close();
        }
        return wordList;
    }

    /**
     * Expects the 17-column layout of the search cursors above. A null or empty cursor gives an
     * empty list. This method closes the cursor itself, so callers must not reuse it.
     */
    private ArrayList<WordLibraryRecordStruct> SearchByCursor(Cursor cr)
    {
        ArrayList<WordLibraryRecordStruct> wordList = new ArrayList<WordLibraryRecordStruct>();
        if (cr != null)
        {
            if (cr.moveToFirst())
            {
                do
                {
                    WordLibraryRecordStruct wordRecord = new WordLibraryRecordStruct(
                            cr.getInt(0),  cr.getString(1), cr.getString(2), cr.getString(3),
                            cr.getString(4), cr.getString(5), cr.getString(6), cr.getString(7),
                            cr.getString(8), cr.getString(9), cr.getString(10), cr.getString(11),
                            cr.getString(12), cr.getString(13), cr.getInt(14), cr.getInt(15), cr.getInt(16));
                    wordList.add(wordRecord);
                }
                while (cr.moveToNext());
            }
            cr.close();
        }
        return wordList;
    }

    /**
     * Expects the 19-column layout from CreateSelectQuery_SearchExtended, where positions 0 to 16
     * are word columns and 17 is the ifnull'd learning status. Joined variants append their
     * columns after these, so position 17 still holds the status. Closes the cursor when done.
     */
    private ArrayList<WordExtendedRecordStruct> SearchByCursorExtended(Cursor cr)
    {
        ArrayList<WordExtendedRecordStruct> wordList = new ArrayList<WordExtendedRecordStruct>();
        if (cr != null)
        {
            if (cr.moveToFirst())
            {
                do
                {
                    WordLibraryRecordStruct wordRecord = new WordLibraryRecordStruct(
                            cr.getInt(0), cr.getString(1), cr.getString(2), cr.getString(3),
                            cr.getString(4), cr.getString(5), cr.getString(6), cr.getString(7),
                            cr.getString(8), cr.getString(9), cr.getString(10), cr.getString(11),
                            cr.getString(12), cr.getString(13), cr.getInt(14), cr.getInt(15), cr.getInt(16));
                    wordList.add(new WordExtendedRecordStruct(wordRecord, cr.getInt(17)));
                }
                while (cr.moveToNext());
            }
            cr.close();
        }
        return wordList;
    }

    // 按单词精确查询时的结果解析
    private ArrayList<WordExtendedRecordStruct> SearchLimitWord(Cursor cr)
    {
        ArrayList<WordExtendedRecordStruct> wordList = new ArrayList<WordExtendedRecordStruct>();
        if (cr != null)
        {
            if (cr.moveToFirst())
            {
                do
                {
                    WordLibraryRecordStruct wordRecord = new WordLibraryRecordStruct(
                            cr.getInt(1), cr.getString(2), cr.getString(3), cr.getString(6),
                            cr.getString(4), cr.getString(7), cr.getString(8), cr.getString(9),
                            cr.getString(10), cr.getString(11), cr.getString(12), cr.getString(13),
                            cr.getString(14), cr.getString(15), cr.getInt(16), cr.getInt(17), cr.getInt(18));
                    wordList.add(new WordExtendedRecordStruct(wordRecord, cr.getInt(20)));
                }
                while (cr.moveToNext());
            }
            cr.close();
        }
        return wordList;
    }

    /**
     * Same open, query and close pattern as InnerSearchWord, with the library name added as a
     * bound argument.
     */
    private ArrayList<WordLibraryRecordStruct> InnerSearchWordInLibrary(String query, String library)
    {
        ArrayList<WordLibraryRecordStruct> wordList = new ArrayList<>();
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor cr = CreateCursor_SearchInLibrary(db, query, library);
            wordList = SearchByCursor(cr);
        }
        finally
        {
            dbHelper.close();
        }
        return wordList;
    }

    /**
     * Word counts per learning status, filled by SearchByCursorCount: status 0 goes to
     * unknownCount, 1 to knownCount, 2 to notKnownCount and 3 to maybeKnownCount. A status with no
     * rows leaves its field at 0.
     */
    public static class GroupedCountStruct
    {
        public int unknownCount = 0;
        public int knownCount = 0;
        public int notKnownCount = 0;
        public int maybeKnownCount = 0;

        @Override
        public String toString() {
            return "GroupedCountStruct{" +
                    "unknownCount=" + unknownCount +
                    ", knownCount=" + knownCount +
                    ", notKnownCount=" + notKnownCount +
                    ", maybeKnownCount=" + maybeKnownCount +
                    '}';
        }
    };


    /**
     * For VIP users the branch is chosen as follows. With library "0" and isWord false, it runs
     * the selected-status query. With isWord true, it runs the exact-word query. Otherwise it runs
     * the prefix search limited to the given library; isSearch is ignored for VIP users. For other
     * users, isSearch false runs the only-unlocked query, and isSearch true runs the exact-word or
     * library search. Any exception is printed, and the empty list is returned.
     */
    public ArrayList<WordExtendedRecordStruct> SearchWordExtended(boolean isSearch,ExtendedSearchParams extendedSearchParams, String userName,String library,boolean isWord)
    {
        ArrayList<WordExtendedRecordStruct> wordList = new ArrayList<>();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cr = null;


            if (UserManager.getInstance().userIsVip()) {
                if ("0".equals(library)&&!isWord) {
                    cr = CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatus(db, extendedSearchParams, userName);
                } else if(isWord) {
                    // Exact equality on word, with userName and the query text bound as arguments.
                    // The left join keeps words the user has never studied; their status column is
                    // null.
                    String SELECT_WORDS = "select * from wordlibrary left join (select wordId, status from table_word_learn where userName=?) as T2 on wordlibrary.id=T2.wordId where word=?";
                    cr = db.rawQuery(SELECT_WORDS, new String[]{userName, extendedSearchParams.query});
                }else{
                    cr = CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatusOnlyUnlockedSearch(db, extendedSearchParams, userName,library);
                }
            } else {

                if(isSearch) {
                    if (isWord)
                    {
                        String SELECT_WORDS = "select * from wordlibrary left join (select wordId, status from table_word_learn where userName=?) as T2 on wordlibrary.id=T2.wordId where word=?";
                        cr = db.rawQuery(SELECT_WORDS, new String[]{userName, extendedSearchParams.query});
                    }
                    else{
                        cr = CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatusOnlyUnlockedSearch(db, extendedSearchParams, userName,library);
                    }
                }
                else {
                    cr = CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatusOnlyUnlocked(db, extendedSearchParams, userName);
                }
            }
            // The exact-word query returns select * columns in a different layout from the built
            // queries, so it needs its own parser.
            if (isWord) {
                wordList = SearchLimitWord(cr);
            } else {
                wordList = SearchByCursorExtended(cr);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            dbHelper.close();
        }
        Log.e("lamofragments", "查询单个分类单词查询结果长度  5   " + wordList.size());
        return wordList;
    }




    /**
     * Builds WordLearnStruct rows of user, word id at position 0 and status at position 17. VIP
     * users get the selected-status query and other users get the only-unlocked query. Any
     * exception, including a date that fails to parse, ends the loop, and the rows collected so
     * far are returned.
     */
    public ArrayList<WordLearnStruct> SearchWordLearnExtended(ExtendedSearchParams extendedSearchParams, String userName)
    {
        ArrayList<WordLearnStruct> wordList = new ArrayList<WordLearnStruct>();
        Cursor cr = null;
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();


            if (UserManager.getInstance().userIsVip())
            {
                // vip用户全参数查询
                cr = CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatus(db, extendedSearchParams, userName);
            }
            else
            {
                // 非vip用户只查询已解锁单元
                cr = CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatusOnlyUnlocked(db, extendedSearchParams, userName);
            }
            if (cr != null)
            {
                if (cr.moveToFirst())
                {
                    do
                    {
                        // Position 18 is T2.learnDateTime from the base query. It is null when the
                        // word has no learning row for this user, and the date is then left null
                        // instead of being parsed.
                        WordLearnStruct w = new WordLearnStruct(
                                userName, cr.getInt(0),
                                cr.getInt(17),
                                cr.isNull(18) ? null : DianbaoApplication.RemoteDateTimeFormat.parse(cr.getString(18)));
                        wordList.add(w);
                    }
                    while (cr.moveToNext());
                }
                cr.close();
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            dbHelper.close();
        }
        return wordList;
    }



    /**
     * Always delegates to the non-VIP variant, whatever the user's membership.
     */
    public ArrayList<WordLearnStruct> SearchWordUnknownExtended(ExtendedSearchParams extendedSearchParams, String userName)
    {
        return SearchWordUnknownExtended_NoVip(extendedSearchParams, userName);
    }


    /**
     * Filters table_movieword_learn by the library set, the status and the learnDateTime range.
     * The bounds are compared as text. A missing start becomes "", which any stored string is >=
     * to. A missing end becomes "~", which sorts after every digit in character order, so a value
     * beginning with a digit passes <= "~". This method uses the writable database.
     */
    public ArrayList<MovieWordLearnStruct> SearchMovieWordUnknownExtended(ExtendedSearchParams extendedSearchParams, String userName )
    {
        String sqlSelectWords = extendedSearchParams.GenerateLibrarySqlSet();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // GenerateLibrarySqlSet output is pasted into IN (...) as literal SQL. Only status and the
        // two dates are bound.
        final String SELECT_WORDS = "select table_movieword_learn.* from table_movieword_learn where firstLibrary IN (%%) and status=? and learnDateTime >= ? and learnDateTime <= ?"
                .replace("%%", sqlSelectWords);
        Cursor cr = db.rawQuery(SELECT_WORDS, new String[]{Integer.toString(extendedSearchParams.wordKnownStatus),
                extendedSearchParams.learnDateTimeStart == null ? "" : DianbaoApplication.IsoDateFormat.format(extendedSearchParams.learnDateTimeStart),
                extendedSearchParams.learnDateTimeEnd == null ? "~" : DianbaoApplication.IsoDateFormat.format(extendedSearchParams.learnDateTimeEnd)});

        ArrayList<MovieWordLearnStruct> wordList = new ArrayList<MovieWordLearnStruct>();
        try
        {
            if (cr != null) {
                if (cr.moveToFirst()) {
                    do {
                        // Reads positions 0, 1, 4, 6, 10 and 11 of table_movieword_learn.*;
                        // position 11 is parsed as an ISO date. A ParseException ends the loop,
                        // and the rows read so far are returned.
                        MovieWordLearnStruct w = new MovieWordLearnStruct(
                                cr.getInt(0), cr.getString(1), cr.getString(4), cr.getString(6), cr.getInt(10), DianbaoApplication.IsoDateFormat.parse(cr.getString(11)));
                        wordList.add(w);
                    }
                    while (cr.moveToNext());
                }
                cr.close();
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        finally
        {
            dbHelper.close();
        }
        return wordList;
    }



    /**
     * Uses only the only-unlocked query. Without the favorites filter, the using-join places SEL's
     * 19 columns first, followed by UNL's userName and unlockDateTime. Position 20 is therefore
     * the unit's unlock time, not the word's learn time.
     */
    public ArrayList<WordLearnStruct> SearchWordUnknownExtended_NoVip(ExtendedSearchParams extendedSearchParams, String userName)
    {
        ArrayList<WordLearnStruct> wordList = new ArrayList<WordLearnStruct>();
        Cursor cr = null;
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            cr = CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatusOnlyUnlocked(db, extendedSearchParams, userName);
            if (cr != null)
            {
                if (cr.moveToFirst())
                {
                    do
                    {
                        WordLearnStruct w = new WordLearnStruct(
                                userName, cr.getInt(0),
                                cr.getInt(17),
                                DianbaoApplication.IsoDateFormat.parse(cr.getString(20)));
                        wordList.add(w);
                    }
                    while (cr.moveToNext());
                }
                cr.close();
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            dbHelper.close();
        }
        return wordList;
    }


    /**
     * Runs the selected-status query, which does not require units to be unlocked. Position 18 is
     * learnDateTime, parsed with IsoDateFormat, whereas SearchWordLearnExtended uses
     * RemoteDateTimeFormat for the same column. Every exception is printed and the partial list is
     * returned.
     */
    public ArrayList<WordLearnStruct> SearchWordUnknownExtended_Vip(ExtendedSearchParams extendedSearchParams, String userName)
    {
        ArrayList<WordLearnStruct> wordList = new ArrayList<WordLearnStruct>();
        Cursor cr = null;
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            {
                // vip用户全参数查询
                cr = CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatus(db, extendedSearchParams, userName);
            }
            if (cr != null) {
                if (cr.moveToFirst()) {
                    do {
                        WordLearnStruct w = new WordLearnStruct(
                                userName, cr.getInt(0),
                                cr.getInt(17),
                                cr.isNull(18) ? null : DianbaoApplication.IsoDateFormat.parse(cr.getString(18)));
                        wordList.add(w);
                    }
                    while (cr.moveToNext());
                }
                cr.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            dbHelper.close();
        }
        return wordList;
    }
    /**
     * Counts words per learning status. VIP users are counted over the selected-status query, and
     * other users only over unlocked units. If the query fails, the fresh struct with all counts
     * at 0 is returned.
     */
    public GroupedCountStruct CountUnlockedWords(ExtendedSearchParams extendedSearchParams, String userName) {
        Cursor cr = null;
        GroupedCountStruct result = new GroupedCountStruct();
        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();

            if (UserManager.getInstance().userIsVip()) {
                cr = CreateCursor_CountAllWordsNew(db, extendedSearchParams, userName);
            } else {
                cr = CreateCursor_CountUnlockedWordsNew(db, extendedSearchParams, userName);
            }

            // SearchByCursorCount does not close the cursor, so the cursor is closed here.
            result = SearchByCursorCount(cr);

            cr.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
        }
        return result;
    }



    /**
     * Counts table_movieword_learn rows per status, limited to the libraries in
     * GenerateLibrarySqlSet. Exceptions leave all counts at 0.
     */
    public GroupedCountStruct movieCountUnlockedWords(ExtendedSearchParams extendedSearchParams, String userName) {
        Cursor cr = null;

        GroupedCountStruct result = new GroupedCountStruct();

        String sqlSelectWords = extendedSearchParams.GenerateLibrarySqlSet();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            final String sql = "select status,count(status) as counts from table_movieword_learn where firstLibrary IN (%%) group by status".replace("%%",sqlSelectWords);
            cr = db.rawQuery(sql, new String[]{});

            if ( cr.moveToFirst()) {
                do {
                }
                while (cr.moveToNext());
            }

            // SearchByCursorCount rewinds with moveToFirst, so the pass over the cursor above does
            // not change the result.
            result = SearchByCursorCount(cr);
            cr.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
        }
        return result;
    }



    /**
     * Counts per library. The map is filled first, keyed by the exact library strings, and
     * restoreDataFromMao then copies it into the named fields and into libraryCountArray.
     */
    public static class LibraryCountStruct {
        public int primaryCount;
        public int juniorCount;
        public int seniorCount;
        public int cet4Count;
        public int cet6Count;
        public int toeicCount;
        public int toeflCount;
        public int ieltsCount;
        public int greCount;
        public int[] libraryCountArray;
        public HashMap<String,Integer> libraryCountMap = new HashMap<>();

        //原始map数据 还原为 指定字段数据
        public void restoreDataFromMao()
        {
            // containsKey guards each lookup, so an absent library gives 0 instead of unboxing a
            // null Integer. For example, a map holding only {"cet4": 12} gives cet4Count 12 and 0
            // for every other library. Keys are case-sensitive, so "gre" would not fill greCount.
            primaryCount = libraryCountMap.containsKey("primary") ? libraryCountMap.get("primary") : 0;
            juniorCount = libraryCountMap.containsKey("junior")  ? libraryCountMap.get("junior") : 0;
            seniorCount = libraryCountMap.containsKey("senior") ? libraryCountMap.get("senior") : 0;
            cet4Count = libraryCountMap.containsKey("cet4") ? libraryCountMap.get("cet4") : 0;
            cet6Count = libraryCountMap.containsKey("cet6") ? libraryCountMap.get("cet6") : 0;
            toeicCount = libraryCountMap.containsKey("TOEIC") ? libraryCountMap.get("TOEIC") : 0;
            toeflCount = libraryCountMap.containsKey("TOEFL") ? libraryCountMap.get("TOEFL") : 0;
            ieltsCount = libraryCountMap.containsKey("IELTS") ? libraryCountMap.get("IELTS") : 0;
            greCount = libraryCountMap.containsKey("GRE") ? libraryCountMap.get("GRE") : 0;

            // Uses the same order as CONST_LIBRARY_NAME, so libraryCountArray[id] is the count for
            // library id; for example, index 3 is cet4.
            libraryCountArray = new int[] {
                    primaryCount,
                    juniorCount,
                    seniorCount,
                    cet4Count,
                    cet6Count,
                    toeicCount,
                    toeflCount,
                    ieltsCount,
                    greCount };
        }

        @Override
        public String toString() {
            return "LibraryCountStruct{" +
                    "primaryCount=" + primaryCount +
                    ", juniorCount=" + juniorCount +
                    ", seniorCount=" + seniorCount +
                    ", cet4Count=" + cet4Count +
                    ", cet6Count=" + cet6Count +
                    ", toeicCount=" + toeicCount +
                    ", toeflCount=" + toeflCount +
                    ", ieltsCount=" + ieltsCount +
                    ", greCount=" + greCount +
                    '}';
        }
    };

    /**
     * Groups movie words by firstLibrary. Returns null if the database or cursor is null, if the
     * cursor is closed, or if a query throws. Otherwise it returns a struct, which has all zeros
     * when the table is empty.
     */
    public LibraryCountStruct requestMovieLibraryCount()
    {
        final String sql = "select firstLibrary ,count(firstLibrary) as counts from table_movieword_learn group by firstLibrary";
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if(db == null) return null;
            Cursor cr = db.rawQuery(sql, null);

            if(cr == null) return null;
            LibraryCountStruct libraryCountStruct = new LibraryCountStruct();
            if(cr.isClosed())return null;
            if (cr.moveToFirst())
            {
                do
                {
                   Log.e("moveToFirstvvv", cr.getString(0)+"     "+ cr.getInt(1));

                    // group by gives each firstLibrary value one row, so each map key is written
                    // once. Values outside the nine names stay in the map but are not copied by
                    // restoreDataFromMao.
                    libraryCountStruct.libraryCountMap.put(cr.getString(0),cr.getInt(1));
                }
                while (cr.moveToNext());
            }
            cr.close();
            libraryCountStruct.restoreDataFromMao();
            Log.e("moveToFirstvvv333", "  "+libraryCountStruct.toString());

            return libraryCountStruct;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            dbHelper.close();
        }
        return null;
    }
    /**
     * 返回电影单词表中尚不存在的单词
     */

    public  ArrayList<SubtitleStruct.MediaWord>  requestOnlyMovieWord (ArrayList<SubtitleStruct.MediaWord> mMediaWordList )
    {
        // Keeps, in input order, each media word for which an exact word match in
        // table_movieword_learn returns no rows. Nothing is inserted, so duplicate input words are
        // all kept if absent. Returns an empty list when the database is null, and null on any
        // exception, including a null input list.
        ArrayList<SubtitleStruct.MediaWord> mOnlyMediaWordList = new ArrayList<SubtitleStruct.MediaWord>();

        ArrayList<SubtitleStruct.MediaWord> mediaWordList = mMediaWordList;

        final String sql = "select word,movieName  from table_movieword_learn where word= ?";
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if(db != null ) {

              for (SubtitleStruct.MediaWord mediaWord : mediaWordList)
              {
                  // One bound-argument query per input word, so N words cost N queries. Quotes in
                  // a word need no escaping.
                  Cursor cr = db.rawQuery(sql, new String[]{mediaWord.word});
              if(cr != null && !cr.isClosed())
                {
                    if (cr.moveToFirst())
                    {
                        do
                        {
                            Log.e("moveToFirstvvvdd","长度"+cr.getCount()+"    "+cr.getString(0)+"    "+cr.getString(1));

                        }
                        while (cr.moveToNext());
                    }
                    else
                     {
                        // Only a cursor with no rows adds the word. Any match, whatever its
                        // movieName, excludes it.
                        mOnlyMediaWordList.add(mediaWord);
                      Log.e("moveToFirstvvvdd","size **** ------  "+mOnlyMediaWordList.size());

                    }
                    cr.close();
                    }

              }
            }

            return mOnlyMediaWordList;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            dbHelper.close();
        }
        return null;
    }

    /**
     * Reads the status from column 0 and the count from column 1, matching the "select status,
     * count(...) ... group by status" queries. For example, rows (0,12) and (1,5) give
     * unknownCount 12 and knownCount 5, with 0 elsewhere. Other status values are ignored, a
     * repeated status overwrites the earlier one, and the cursor is left open.
     */
    public GroupedCountStruct SearchByCursorCount(Cursor cr)
    {
        GroupedCountStruct result = new GroupedCountStruct();
        if (cr != null) {
            if (cr.moveToFirst()) {
                do {
                    if(cr.getInt(0)==0)
                    {
                        result.unknownCount = cr.getInt(1);
                    }
                    else if (cr.getInt(0)==1)
                    {
                        result.knownCount = cr.getInt(1);
                    }
                    else if (cr.getInt(0)==2)
                    {
                        result.notKnownCount = cr.getInt(1);
                    }
                    else if (cr.getInt(0)==3)
                    {
                        result.maybeKnownCount = cr.getInt(1);
                    }

                }
                while (cr.moveToNext());
            }

        }
        return result;
    }


    /**
     * 获取单元列表的查询语句
     */
    private String CreateSelectQuery_GetUnitList(String userName, int library /* 总库 */, int book) {
        // Builds the unit list query for one library id and book. The query counts all words per
        // unit, left-joins the count of known (status 1) words, and left-joins the user's unlock
        // row. The final columns are unit, book, library, wordCount, knownWordCount, unlocked and
        // selectedStatus, at positions 0 to 6. The library id must be 0 to 8, otherwise
        // CONST_LIBRARY_NAME throws ArrayIndexOutOfBoundsException.
        final String COLUMN_UNIT = "unit";
        final String COLUMN_BOOK = "book";
        final String COLUMN_LIBRARY = "library";
        final String TABLE_WORDLIBRARY = "wordlibrary";

        /////////////////////////////////////////////////////////////////////////////////
        ////////////////////////////// 查询这本书已学完的单词 /////////////////////////////
        /////////////////////////////////////////////////////////////////////////////////
        ExtendedSearchParams extendedSearchParams = new ExtendedSearchParams();
        // These settings feed CreateSelectQuery_SearchExtended. wordKnownStatus 1 adds
        // "ifnull(T2.status, 0) = 1", and a nonzero book adds "book = <book>", so the subquery
        // returns only this book's known words.
        extendedSearchParams.AssignOnlyOneLibraryFilter(library);
        extendedSearchParams.wordKnownStatus = 1;
        extendedSearchParams.searchInBook = book;

        // A limit of 0 means no LIMIT clause is added, so every known word is counted.
        final String selectOnlyKnownWords = CreateSelectQuery_SearchExtended(extendedSearchParams, userName, 0);

        ///////////////////////////////////////////////////////////////////////////////
        /////////////////// 查询每个单元的全部单词总个数 ///////////////////////////////
        ///////////////////////////////////////////////////////////////////////////////
        final String SELECT_UNITS_ALL_WORDS =
                "select $COLUMN_UNIT$, $COLUMN_BOOK$, $COLUMN_LIBRARY$, count(*) as wordCount from " +
                        "$TABLE_WORDLIBRARY$ where " +
                        "$COLUMN_BOOK$=$SELECTED_BOOK$ and " +
                        "$COLUMN_LIBRARY$='$SELECTED_LIBRARY$' group by $COLUMN_UNIT$";

        // 替换表明和字段名称
        String selectUnitsAllWords = SELECT_UNITS_ALL_WORDS;
        selectUnitsAllWords = selectUnitsAllWords.replace("$COLUMN_UNIT$", COLUMN_UNIT);
        selectUnitsAllWords = selectUnitsAllWords.replace("$COLUMN_BOOK$", COLUMN_BOOK);
        selectUnitsAllWords = selectUnitsAllWords.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY);
        selectUnitsAllWords = selectUnitsAllWords.replace("$TABLE_WORDLIBRARY$", TABLE_WORDLIBRARY);

        // 替换其它参数
        selectUnitsAllWords = selectUnitsAllWords.replace("$SELECTED_BOOK$", Integer.toString(book));
        // The book is inserted as a bare integer and the library as a quoted name, for example
        // book=2 and library='cet4'.
        selectUnitsAllWords = selectUnitsAllWords.replace("$SELECTED_LIBRARY$", CONST_LIBRARY_NAME[library]);

        ///////////////////////////////////////////////////////////////////////////////
        /////////////////// 按照单元 计算单元内已学完的单词个数 /////////////////////////
        ///////////////////////////////////////////////////////////////////////////////
        final String SELECT_UNITS_ONLY_KNOWN_WORDS =
                "select $COLUMN_UNIT$, $COLUMN_BOOK$, $COLUMN_LIBRARY$, count(*) as knownWordCount from (" +
                        "$SELECT_ONLY_KNOWN_WORDS$) as OKW group by $COLUMN_UNIT$";

        // 替换表明和字段名称
        String selectUnitsOnlyKnownWords = SELECT_UNITS_ONLY_KNOWN_WORDS;
        // The known-word subquery keeps the unit, book and library columns, so it can be grouped
        // by unit and joined back on all three.
        selectUnitsOnlyKnownWords = selectUnitsOnlyKnownWords.replace("$COLUMN_UNIT$", COLUMN_UNIT);
        selectUnitsOnlyKnownWords = selectUnitsOnlyKnownWords.replace("$COLUMN_BOOK$", COLUMN_BOOK);
        selectUnitsOnlyKnownWords = selectUnitsOnlyKnownWords.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY);

        // 替换基本查询语句
        selectUnitsOnlyKnownWords = selectUnitsOnlyKnownWords.replace("$SELECT_ONLY_KNOWN_WORDS$", selectOnlyKnownWords);

        ////////////// 汇总大模板，将上面2个子句合并起来 ///////////////
        final String selectUnits =
                "select " +
                "* " +
                "from ($SELECT_UNITS_ALL_WORDS$) " +            // 单元内总共包含的单词数量

                "left join ($SELECT_UNITS_ONLY_KNOWN_WORDS$) " + // 单元内已学完的单词数量
                "using ($COLUMN_UNIT$, $COLUMN_BOOK$, $COLUMN_LIBRARY$)";

        // 替换表明和字段名称
        String selectUnitsStr = selectUnits;
        // The left join keeps units with no known words. Their knownWordCount is null until the
        // final ifnull turns it into 0.
        selectUnitsStr = selectUnitsStr.replace("$COLUMN_UNIT$", COLUMN_UNIT);
        selectUnitsStr = selectUnitsStr.replace("$COLUMN_BOOK$", COLUMN_BOOK);
        selectUnitsStr = selectUnitsStr.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY);

        // 替换基本查询语句
        selectUnitsStr = selectUnitsStr.replace("$SELECT_UNITS_ALL_WORDS$", selectUnitsAllWords);
        selectUnitsStr = selectUnitsStr.replace("$SELECT_UNITS_ONLY_KNOWN_WORDS$", selectUnitsOnlyKnownWords);
        ///////////////////////////////////////////////////////////////////////////////
        ////////////////////////////////查询解锁单元信息////////////////////////
        ///////////////////////////////////////////////////////////////////////////////
        final String TABLE_UNLOCKED_UNIT_LIST = "table_unlocked_unit_list";
        final String COLUMN_USER_NAME = "userName";
        final String COLUMN_UNLOCKED_STATUS = "unlockedStatus";
        final String COLUMN_SELECTED_STATUS = "selectedStatus";

        // 此子句获取解锁信息
        final String selectUnlocked =
                "select $COLUMN_UNIT$, $COLUMN_BOOK$, $COLUMN_LIBRARY$, $COLUMN_UNLOCKED_STATUS$ as unlocked, $COLUMN_SELECTED_STATUS$ from " +
                "$TABLE_UNLOCKED_UNIT_LIST$ where " +
                "$COLUMN_USER_NAME$ = '$USER_NAME$'";
        String selectUnlockedStr = selectUnlocked;
        selectUnlockedStr = selectUnlockedStr.replace("$COLUMN_UNIT$", COLUMN_UNIT); // 单元id
        selectUnlockedStr = selectUnlockedStr.replace("$COLUMN_BOOK$", COLUMN_BOOK); // 书id
        selectUnlockedStr = selectUnlockedStr.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY); // 总库id
        selectUnlockedStr = selectUnlockedStr.replace("$COLUMN_UNLOCKED_STATUS$", COLUMN_UNLOCKED_STATUS); // 解锁状态
        selectUnlockedStr = selectUnlockedStr.replace("$COLUMN_SELECTED_STATUS$", COLUMN_SELECTED_STATUS); // 选中状态
        selectUnlockedStr = selectUnlockedStr.replace("$COLUMN_USER_NAME$", COLUMN_USER_NAME); // 用户名
        selectUnlockedStr = selectUnlockedStr.replace("$TABLE_UNLOCKED_UNIT_LIST$", TABLE_UNLOCKED_UNIT_LIST);
        // The user name goes inside a quoted literal, so its quotes are doubled first.
        selectUnlockedStr = selectUnlockedStr.replace("$USER_NAME$", EscapeSqlString(userName));

        //////////////// 此子句合并了之前的查询结果 ///////////////////////////////////////
        final String selectUnitsUnlocked =
                "select * from " +
                "($SELECT_UNITS$) as WL left join ($SELECT_UNLOCKED$) as UL using ($COLUMN_UNIT$, $COLUMN_BOOK$, $COLUMN_LIBRARY$)";

        // 替换表明和字段
        String selectUnitsUnlockedStr = selectUnitsUnlocked;
        // The left join keeps units the user has no unlock row for; their unlocked and
        // selectedStatus values are null.
        selectUnitsUnlockedStr = selectUnitsUnlockedStr.replace("$COLUMN_UNIT$", COLUMN_UNIT);
        selectUnitsUnlockedStr = selectUnitsUnlockedStr.replace("$COLUMN_BOOK$", COLUMN_BOOK);
        selectUnitsUnlockedStr = selectUnitsUnlockedStr.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY);

        // 替换子句
        selectUnitsUnlockedStr = selectUnitsUnlockedStr.replace("$SELECT_UNITS$", selectUnitsStr);
        selectUnitsUnlockedStr = selectUnitsUnlockedStr.replace("$SELECT_UNLOCKED$", selectUnlockedStr);

        ///////////////////////////////////// 最终的查询结果 /////////////////////////////////
        // 只取最后有用的字段
        final String COLUMN_WORD_COUNT = "wordCount";
        final String COLUMN_KNOWN_WORD_COUNT = "knownWordCount";
        // ifnull makes a missing known count and a missing unlock row read as 0. selectedStatus is
        // passed through unwrapped.
        final String selectPrefix =
                "select $COLUMN_UNIT$, $COLUMN_BOOK$, $COLUMN_LIBRARY$, $COLUMN_WORD_COUNT$, " +
                "ifnull($COLUMN_KNOWN_WORD_COUNT$, 0) as $COLUMN_KNOWN_WORD_COUNT$, " +
                "ifnull(unlocked, 0) as unlocked, $COLUMN_SELECTED_STATUS$ from ($SELECT_UNITS_UNLOCKED$)";

        String selectPrefixStr = selectPrefix;
        selectPrefixStr = selectPrefixStr.replace("$COLUMN_UNIT$", COLUMN_UNIT); // 单元
        selectPrefixStr = selectPrefixStr.replace("$COLUMN_BOOK$", COLUMN_BOOK); // 书
        selectPrefixStr = selectPrefixStr.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY); // 总库
        selectPrefixStr = selectPrefixStr.replace("$COLUMN_WORD_COUNT$", COLUMN_WORD_COUNT); // 单元内单词总数
        selectPrefixStr = selectPrefixStr.replace("$COLUMN_KNOWN_WORD_COUNT$", COLUMN_KNOWN_WORD_COUNT); // 已经学完的单词数量
        selectPrefixStr = selectPrefixStr.replace("$COLUMN_SELECTED_STATUS$", COLUMN_SELECTED_STATUS); // 选中状态

        selectPrefixStr = selectPrefixStr.replace("$SELECT_UNITS_UNLOCKED$", selectUnitsUnlockedStr);

        return selectPrefixStr;
    }


    // 获取书列表的查询语句
    private String CreateSelectQuery_GetBookList(String userName, int library) {
        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //////////////////////// 首先当前用户的全部库已经学完的单词id //////////////////////////////////////////////////////
        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        // 查询所选库的全部单词
        final String COLUMN_ID = "id";
        // Builds the book list query for one library id in five stages. First it takes all of the
        // library's words. Next it left-joins the user's status-1 rows to get a 0/1 knownWord
        // flag. It then groups per book and unit, and left-joins the user's unlock rows with
        // ifnull 0. After that it groups per book, dropping book 0. Finally it inner-joins the
        // books table on idx and library. The result begins with book, library, totalWordCount,
        // unitCount, unlockedCount, selectedCount and totalKnownWordCount, followed by the books
        // table's columns.
        final String COLUMN_UNIT = "unit";
        final String COLUMN_BOOK = "book";
        final String COLUMN_LIBRARY = "library";
        final String TABLE_WORDLIBRARY = "wordlibrary";
        final String SELECT_WORDS =
                "select $COLUMN_ID$, $COLUMN_UNIT$, $COLUMN_BOOK$, $COLUMN_LIBRARY$ from " +
                "$TABLE_WORDLIBRARY$ where " +
                "$COLUMN_LIBRARY$='$SELECTED_LIBRARY$'";

        // 替换表明和字段名称
        String verifiedQuery = SELECT_WORDS;
        verifiedQuery = verifiedQuery.replace("$COLUMN_ID$", COLUMN_ID);
        verifiedQuery = verifiedQuery.replace("$COLUMN_UNIT$", COLUMN_UNIT);
        verifiedQuery = verifiedQuery.replace("$COLUMN_BOOK$", COLUMN_BOOK);
        verifiedQuery = verifiedQuery.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY);
        verifiedQuery = verifiedQuery.replace("$TABLE_WORDLIBRARY$", TABLE_WORDLIBRARY);

        // 替换其它参数
        verifiedQuery = verifiedQuery.replace("$SELECTED_LIBRARY$", CONST_LIBRARY_NAME[library]);
        //////////////////////////////////////////////////////////////////////////////////////
        ///////////////////////////根据wordLearn获取已知的单词
        //////////////////////////////////////////////////////////////////////////////////////
        final String TABLE_WORD_LEARN = "table_word_learn";
        final String COLUMN_STATUS = "status";
        final String COLUMN_USERNAME = "userName";
        final String COLUMN_WORD_ID = "wordId";
        final String USERNAME = userName;
        // knownWord is 1 only for words with a status-1 row for this user, and 0 otherwise, so
        // summing it per unit counts known words. For example, a unit with 3 words, 1 of them
        // known, gives wordCount 3 and knownWordCount 1.
        final String SELECT_KNOWN_WORDS =
                "select $COLUMN_UNIT$, $COLUMN_BOOK$, $COLUMN_LIBRARY$, ifnull(T2.$COLUMN_STATUS$, 0) as knownWord from ($SELECT_WORDS$) as T1 " +
                "left join (select $COLUMN_WORD_ID$, $COLUMN_STATUS$ from $TABLE_WORD_LEARN$ where $COLUMN_USER_NAME$='$USERNAME$' and $COLUMN_STATUS$=1) as T2 " +
                "on T1.$COLUMN_ID$ = T2.$COLUMN_WORD_ID$";

        // 替换表明和字段名称
        String verifiedQueryOK = SELECT_KNOWN_WORDS;
        verifiedQueryOK = verifiedQueryOK.replace("$COLUMN_ID$", COLUMN_ID);
        verifiedQueryOK = verifiedQueryOK.replace("$COLUMN_UNIT$", COLUMN_UNIT);
        verifiedQueryOK = verifiedQueryOK.replace("$COLUMN_BOOK$", COLUMN_BOOK);
        verifiedQueryOK = verifiedQueryOK.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY);
        verifiedQueryOK = verifiedQueryOK.replace("$COLUMN_STATUS$", COLUMN_STATUS);
        verifiedQueryOK = verifiedQueryOK.replace("$COLUMN_WORD_ID$", COLUMN_WORD_ID);
        verifiedQueryOK = verifiedQueryOK.replace("$COLUMN_USER_NAME$", COLUMN_USERNAME);
        verifiedQueryOK = verifiedQueryOK.replace("$TABLE_WORDLIBRARY$", TABLE_WORDLIBRARY);
        verifiedQueryOK = verifiedQueryOK.replace("$TABLE_WORD_LEARN$", TABLE_WORD_LEARN);
        // The user name is escaped before it goes inside the quoted literal.
        verifiedQueryOK = verifiedQueryOK.replace("$USERNAME$", EscapeSqlString(USERNAME));

        // 替换基本查询语句
        verifiedQueryOK = verifiedQueryOK.replace("$SELECT_WORDS$", verifiedQuery);



        ////////////////////////////////////////////////////////////////////////////////
        //////////////////////////////////////获取单元的单词信息
        ////////////////////////////////////////////////////////////////////////////////
        final String SELECT_UNITS =
                "select $COLUMN_UNIT$, $COLUMN_BOOK$, $COLUMN_LIBRARY$, count(*) as wordCount, sum(knownWord) as knownWordCount from ($SELECT_KNOWN_WORDS$) as TX " +
                "where $COLUMN_LIBRARY$='$SELECTED_LIBRARY$' group by $COLUMN_BOOK$, $COLUMN_UNIT$";
        // 替换表明和字段名称
        String verifiedQuery4 = SELECT_UNITS;
        // Groups per book and unit, so each row is one unit. The book stage then counts these rows
        // as units.
        verifiedQuery4 = verifiedQuery4.replace("$COLUMN_UNIT$", COLUMN_UNIT);
        verifiedQuery4 = verifiedQuery4.replace("$COLUMN_BOOK$", COLUMN_BOOK);
        verifiedQuery4 = verifiedQuery4.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY);
        verifiedQuery4 = verifiedQuery4.replace("$TABLE_WORDLIBRARY$", TABLE_WORDLIBRARY);

        // 替换其它参数
        verifiedQuery4 = verifiedQuery4.replace("$SELECTED_LIBRARY$", CONST_LIBRARY_NAME[library]);

        // 查询单元内单词信息
        verifiedQuery4 = verifiedQuery4.replace("$SELECT_KNOWN_WORDS$", verifiedQueryOK);
        ////////////////////////////////////////////////////////////////////////////////
        ///////////////////////////////////////// 将解锁相关信息连接上去
        ////////////////////////////////////////////////////////////////////////////////
        final String TABLE_UNLOCKED_UNIT_LIST = "table_unlocked_unit_list";
        final String COLUMN_UNLOCKED_STATUS = "unlockedStatus";
        final String COLUMN_SELECTED_STATUS = "selectedStatus";
        // ifnull turns a missing unlock row into 0 for both statuses, so the SUMs in the next
        // stage add real values instead of nulls.
        final String SELECT_UNITS1 =
                "select $COLUMN_UNIT$, $COLUMN_BOOK$, $COLUMN_LIBRARY$, wordCount, ifnull($COLUMN_UNLOCKED_STATUS$, 0) as $COLUMN_UNLOCKED_STATUS$, " +
                "ifnull($COLUMN_SELECTED_STATUS$, 0) as $COLUMN_SELECTED_STATUS$, knownWordCount from ($SELECT_UNITS$) " +
                "left join (select * from $TABLE_UNLOCKED_UNIT_LIST$ where $COLUMN_USER_NAME$='$USERNAME$' and $COLUMN_LIBRARY$='$SELECTED_LIBRARY$') using ($COLUMN_UNIT$, $COLUMN_BOOK$, $COLUMN_LIBRARY$)";

        // 替换表明和字段名称
        String verifiedQuery41 = SELECT_UNITS1;
        verifiedQuery41 = verifiedQuery41.replace("$COLUMN_UNIT$", COLUMN_UNIT);
        verifiedQuery41 = verifiedQuery41.replace("$COLUMN_BOOK$", COLUMN_BOOK);
        verifiedQuery41 = verifiedQuery41.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY);
        verifiedQuery41 = verifiedQuery41.replace("$COLUMN_UNLOCKED_STATUS$", COLUMN_UNLOCKED_STATUS);
        verifiedQuery41 = verifiedQuery41.replace("$COLUMN_SELECTED_STATUS$", COLUMN_SELECTED_STATUS);
        verifiedQuery41 = verifiedQuery41.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY);
        verifiedQuery41 = verifiedQuery41.replace("$COLUMN_USER_NAME$", COLUMN_USERNAME);
        verifiedQuery41 = verifiedQuery41.replace("$TABLE_UNLOCKED_UNIT_LIST$", TABLE_UNLOCKED_UNIT_LIST);

        // 查询单元内单词信息
        verifiedQuery41 = verifiedQuery41.replace("$SELECTED_LIBRARY$", CONST_LIBRARY_NAME[library]);
        verifiedQuery41 = verifiedQuery41.replace("$USERNAME$", EscapeSqlString(userName));
        verifiedQuery41 = verifiedQuery41.replace("$SELECT_UNITS$", verifiedQuery4);
        ////////////////////////////////////////////////////////////////////////////////
        ///////////////////////////////////////// 按书汇总单元信息
        ////////////////////////////////////////////////////////////////////////////////
        final String TABLE_BOOKS = "books";
        // Rows here are units, so count(*) per book is its unit count. The SUMs add the stored
        // unlockedStatus and selectedStatus values. For example, a book with 3 units, 2 of them
        // stored as unlocked 1, gives unitCount 3 and unlockedCount 2. Book 0 is excluded by the
        // where clause.
        final String SELECT_BOOKS =
                "select $COLUMN_BOOK$, $COLUMN_LIBRARY$, SUM(wordCount) as totalWordCount, count(*) as unitCount, " +
                "SUM($COLUMN_UNLOCKED_STATUS$) as unlockedCount, " +
                "SUM($COLUMN_SELECTED_STATUS$) as selectedCount, " +
                "SUM(knownWordCount) as totalKnownWordCount from ($SELECT_JOIN_UNITS$) " +
                "where $COLUMN_BOOK$ !=0 " +
                "group by $COLUMN_BOOK$";

        // 替换表明和字段名称
        String verifiedQuery42 = SELECT_BOOKS;
        verifiedQuery42 = verifiedQuery42.replace("$COLUMN_BOOK$", COLUMN_BOOK);
        verifiedQuery42 = verifiedQuery42.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY);
        verifiedQuery42 = verifiedQuery42.replace("$COLUMN_UNLOCKED_STATUS$", COLUMN_UNLOCKED_STATUS);
        verifiedQuery42 = verifiedQuery42.replace("$COLUMN_SELECTED_STATUS$", COLUMN_SELECTED_STATUS);
        // 查询单元内单词信息
        verifiedQuery42 = verifiedQuery42.replace("$SELECT_JOIN_UNITS$", verifiedQuery41);

        ////////////////////////////////////////////////////////////////////////////////
        ///////////////////////////////////////// 连接书表获取书名
        ////////////////////////////////////////////////////////////////////////////////
        final String COLUMN_IDX = "idx";

        // The inner join drops any book that has no matching row in books with the same idx and
        // library.
        final String verifiedQuery43 =
                "select * from " +
                "($SELECT_BOOKS$) as WL inner join $TABLE_BOOKS$ " +
                "on WL.$COLUMN_BOOK$ = $TABLE_BOOKS$.$COLUMN_IDX$ and WL.$COLUMN_LIBRARY$ = $TABLE_BOOKS$.$COLUMN_LIBRARY$";

        String selectBooks = verifiedQuery43;
        selectBooks = selectBooks.replace("$COLUMN_BOOK$", COLUMN_BOOK);
        selectBooks = selectBooks.replace("$COLUMN_IDX$", COLUMN_IDX);
        selectBooks = selectBooks.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY);
        selectBooks = selectBooks.replace("$TABLE_BOOKS$", TABLE_BOOKS);

        // 查询单元内单词信息
        selectBooks = selectBooks.replace("$SELECT_BOOKS$", verifiedQuery42);

        return selectBooks;
    }

    /**
     * Maps each row to UnitStruct using positions 3 to 6: wordCount, knownWordCount, unlocked
     * (true only when the value is exactly 1) and selectedStatus. An exception ends the loop, and
     * the units read so far are returned.
     */
    public ArrayList<UnitStruct> GetUnitList(String userName, int library /* 总库 */, int book)
    {
        ArrayList<UnitStruct> unitList = new ArrayList<UnitStruct>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try
        {
            if (db != null)
            {
                final String query = CreateSelectQuery_GetUnitList(userName, library, book);
                Cursor cr = db.rawQuery(query, null);
                if (cr != null)
                {
                    if (cr.moveToFirst())
                    {
                        do
                        {
                            UnitStruct unitStruct = new UnitStruct(cr.getInt(3), cr.getInt(4), cr.getInt(5) == 1, cr.getInt(6));
                            unitList.add(unitStruct);
                        }
                        while ( cr.moveToNext());
                    }

                    cr.close();
                }

            }
        }
        catch (Exception e)
        {
            e.getLocalizedMessage();
            e.getLocalizedMessage();
        }
        finally
        {
            dbHelper.close();
        }
        return unitList;
    }


    /**
     * Maps each row to BookStruct with unitCount from position 3, wordCount from 2, unlocked
     * always true, and the title from position 10, which lies in the books table part of the row.
     * The unlocked, selected and known totals come from positions 4 to 6. Exceptions are logged
     * and the partial list is returned.
     */
    public ArrayList<BookStruct> GetBookList(String userName, int library /* 总库 */)
    {
        ArrayList<BookStruct> bookList = new ArrayList<BookStruct>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try
        {
            if (db != null)
            {
                final String query = CreateSelectQuery_GetBookList(userName, library);
                 Cursor cr = db.rawQuery(query, null);

                if (cr != null)
                {
                    if (cr.moveToFirst())
                    {
                        do
                        {
                            BookStruct unitStruct = new BookStruct(cr.getInt(3), cr.getInt(2),
                                       true, cr.getString(10), cr.getInt(4), cr.getInt(5), cr.getInt(6));
                            bookList.add(unitStruct);
                        }
                        while ( cr.moveToNext());
                    }

                    cr.close();
                }

            }
        }
        catch (Exception e)
        {
            String m =  e.getLocalizedMessage();
            String lm = e.getLocalizedMessage();
            Log.e("SQLiteDatabase", lm + m);
        }
        finally
        {
            dbHelper.close();
        }
        return bookList;
    }


    // 按库搜索单词
    private String CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatusOnlyUnlockedSerch(ExtendedSearchParams extendedSearchParams, String userName, int learnedCountLimit,String library)
    {
        // Prefix search with an optional library filter: library "0" means every library, and any
        // other value is compared to the library column as text, such as "cet4". The explicit
        // column list gives the same 19 positions as CreateSelectQuery_SearchExtended: word
        // columns, status with null mapped to 0, and learnDateTime. Results are ordered by word,
        // with no LIMIT.
        Log.e("fsdfsadfafsfasafsa","dddddddddddddddd");
        String word = extendedSearchParams.query;
        String qulSelect = "select * from (select T1.id, T1.word, T1.meaning, T1.meaning2, T1.library, T1.wordClass, T1.plural, T1.thirdPers, T1.pastSimple, T1.presentParticiple, T1.pastParticiple, T1.comparative, T1.superlative, T1.pronuciation, T1.frequencyRank, T1.unit, T1.book, ifnull(T2.status, 0) as status, T2.learnDateTime from ";
        String sqllibrary = "";
                if(!library.equals("0"))
                {
                    // The query text and library are escaped for their quoted literals. A % or _
                    // typed in the query still acts as a LIKE wildcard.
                    sqllibrary = "(SELECT * FROM wordlibrary WHERE word LIKE '"+EscapeSqlString(word)+"%"+"' and LIBRARY='"+EscapeSqlString(library)+"')";
                }
                else
                    {
                        sqllibrary = "(SELECT * FROM wordlibrary WHERE word LIKE '"+EscapeSqlString(word)+"%')";}
                // The left join keeps words the user has never studied. The outer select orders
                // the whole result by word.
                String three =  "as T1 left join (SELECT wordId, status, learnDateTime FROM table_word_learn WHERE userName ='"+EscapeSqlString(userName)+"') as T2 on T1.id = T2.wordId) as SEL order by word";

        String sqlSelectWords = qulSelect + sqllibrary + three;
        Log.e("fsdfsadfafsfasafsa",""+sqlSelectWords);

        return sqlSelectWords;
    }

    private Cursor CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatusOnlyUnlockedSearch(SQLiteDatabase db, ExtendedSearchParams extendedSearchParams, String userName,String liabary)
    {

        // The built string runs as raw SQL with no bound arguments, because every value is already
        // inlined.
        return db.rawQuery(CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatusOnlyUnlockedSerch(extendedSearchParams, userName, 100,liabary), null);
    }


    // 只查询当前用户已解锁单元中的单词
    private String CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatusOnlyUnlocked(ExtendedSearchParams extendedSearchParams, String userName, int learnedCountLimit)
    {

        // Keeps only words whose unit, book and library match one of the user's unlock rows with
        // unlockedStatus 1. The inner join's using clause compares all three columns. The base
        // query comes from the favorites builder with limit 0. This method adds filters for
        // selected units and for wordKnownStatus 0.
        final String TABLE_UNLOCKED_UNIT_LIST = "table_unlocked_unit_list";
        final String COLUMN_USER_NAME = "userName";
        final String COLUMN_UNIT = "unit";
        final String COLUMN_BOOK = "book";
        final String COLUMN_LIBRARY = "library";
        final String COLUMN_UNLOCK_DATE_TIME = "unlockDateTime";

        final String COLUMN_UNLOCKED_STATUS = "unlockedStatus";
        final String COLUMN_SELECTED_STATUS = "selectedStatus";

        final String USER_NAME = userName;

        final String TABLE_WORDLIBRARY = "wordlibrary";

        // 已解锁单词
        String SELECT_WORDS = "select * from ($SELECT_EXTENDED$) " +
                "as SEL inner join " +
                "(select $COLUMN_USER_NAME$, $COLUMN_UNIT$, $COLUMN_BOOK$, $COLUMN_LIBRARY$, $COLUMN_UNLOCK_DATE_TIME$, $COLUMN_SELECTED_STATUS$ from $TABLE_UNLOCKED_UNIT_LIST$ where $COLUMN_USER_NAME$ = '$USER_NAME$' and $COLUMN_UNLOCKED_STATUS$ = 1) as UNL " +
                "using ($COLUMN_UNIT$, $COLUMN_BOOK$, $COLUMN_LIBRARY$)";

        // 附加子句
        String whereClausePrefix = " where ";
        // 查找所选单元(优先使用此过滤条件)
        if (extendedSearchParams.searchOnlyInSelected == 1) {
            // The where clause follows the join, so it filters on UNL's columns. whereClausePrefix
            // then switches to " and " so later conditions chain.
            SELECT_WORDS += whereClausePrefix + "UNL.$COLUMN_SELECTED_STATUS$ = 1";
            whereClausePrefix = " and ";
        }


        // For status 0, the date bounds and ordering use the unit's unlockDateTime rather than
        // learnDateTime. The base query applies learn-date bounds only when the status is not 0.
        if (extendedSearchParams.wordKnownStatus == 0) {
            if (extendedSearchParams.learnDateTimeStart != null) {
                SELECT_WORDS += whereClausePrefix + "UNL.$COLUMN_UNLOCK_DATE_TIME$ >= '$TIME_START$'";
                whereClausePrefix = " and ";

                String sqlTimeStart = DianbaoApplication.IsoDateFormat.format(extendedSearchParams.learnDateTimeStart);
                Log.e("Calendarss", sqlTimeStart + "   查询开始时间");
                SELECT_WORDS = SELECT_WORDS.replace("$TIME_START$", sqlTimeStart);
            }
            // The prefix is not switched again, because only the order by clause follows.
            if (extendedSearchParams.learnDateTimeEnd != null) {
                SELECT_WORDS += whereClausePrefix + "UNL.$COLUMN_UNLOCK_DATE_TIME$ <= '$TIME_END$'";

                String sqlTimeEnd = DianbaoApplication.IsoDateFormat.format(extendedSearchParams.learnDateTimeEnd);

                SELECT_WORDS = SELECT_WORDS.replace("$TIME_END$", sqlTimeEnd);
            }
            SELECT_WORDS += " order by UNL.$COLUMN_UNLOCK_DATE_TIME$";//为0的时间排序
        }


        // 替换其它参数
        SELECT_WORDS = SELECT_WORDS.replace("$TABLE_UNLOCKED_UNIT_LIST$", TABLE_UNLOCKED_UNIT_LIST);
        SELECT_WORDS = SELECT_WORDS.replace("$COLUMN_USER_NAME$", COLUMN_USER_NAME);
        // The user name is escaped for the quoted literal in the unlock subquery.
        SELECT_WORDS = SELECT_WORDS.replace("$USER_NAME$", EscapeSqlString(USER_NAME));
        SELECT_WORDS = SELECT_WORDS.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY);
        SELECT_WORDS = SELECT_WORDS.replace("$COLUMN_BOOK$", COLUMN_BOOK);
        SELECT_WORDS = SELECT_WORDS.replace("$COLUMN_UNIT$", COLUMN_UNIT); // 单元
        SELECT_WORDS = SELECT_WORDS.replace("$TABLE_WORDLIBRARY$", TABLE_WORDLIBRARY);
        SELECT_WORDS = SELECT_WORDS.replace("$COLUMN_UNLOCK_DATE_TIME$", COLUMN_UNLOCK_DATE_TIME);
        SELECT_WORDS = SELECT_WORDS.replace("$COLUMN_UNLOCKED_STATUS$", COLUMN_UNLOCKED_STATUS);
        SELECT_WORDS = SELECT_WORDS.replace("$COLUMN_SELECTED_STATUS$", COLUMN_SELECTED_STATUS);


        // The base query is inserted after the other replacements, so those replace calls touch
        // only this template's own placeholders, not the inserted SQL.
        SELECT_WORDS = SELECT_WORDS.replace("$SELECT_EXTENDED$", CreateSelectQuery_SearchExtendedCheckFavorites(extendedSearchParams, userName, 0));

        Log.e("Calendarss", "查询开始时间   " + SELECT_WORDS);
        return SELECT_WORDS;
    }


    /**
     * WordLearn查询, 可限定只查询选中的单元
     */
    private String CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatus(ExtendedSearchParams extendedSearchParams, String userName, int learnedCountLimit) {
        // When searchOnlyInSelected is 0, this returns the favorites query unchanged, with the
        // given limit. Otherwise it inner-joins the base query with the user's units where
        // selectedStatus is 1, whether or not those units are unlocked. In that branch the base
        // query is built with limit 0.
        String resultQuery = null;
        // 如果不启用此功能, 则跳过
        if (extendedSearchParams.searchOnlyInSelected == 0) {
            // 直接使用原结果
            resultQuery = CreateSelectQuery_SearchExtendedCheckFavorites(extendedSearchParams, userName, learnedCountLimit);
        } else
        // 真正执行此查询
        {
            final String COLUMN_UNIT = "unit";
            final String COLUMN_BOOK = "book";
            final String COLUMN_LIBRARY = "library";

            final String TABLE_UNLOCKED_UNIT_LIST = "table_unlocked_unit_list";
            final String COLUMN_USER_NAME = "userName";

            final String COLUMN_SELECTED_STATUS = "selectedStatus";
            final String USER_NAME = userName;

            // 获取所有按下了 选中按钮的单元
            final String SELECT_ONLY_SELECTED_UNITS =
                    "select $COLUMN_UNIT$, $COLUMN_BOOK$, $COLUMN_LIBRARY$ from $TABLE_UNLOCKED_UNIT_LIST$ where $COLUMN_SELECTED_STATUS$ = 1 and $COLUMN_USER_NAME$ = '$USER_NAME$'";
            String verifiedQuery = SELECT_ONLY_SELECTED_UNITS;

            // 替换其它参数
            verifiedQuery = verifiedQuery.replace("$TABLE_UNLOCKED_UNIT_LIST$", TABLE_UNLOCKED_UNIT_LIST);
            verifiedQuery = verifiedQuery.replace("$COLUMN_USER_NAME$", COLUMN_USER_NAME);
            verifiedQuery = verifiedQuery.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY);
            verifiedQuery = verifiedQuery.replace("$COLUMN_BOOK$", COLUMN_BOOK);
            verifiedQuery = verifiedQuery.replace("$COLUMN_UNIT$", COLUMN_UNIT); // 单元
            verifiedQuery = verifiedQuery.replace("$COLUMN_SELECTED_STATUS$", COLUMN_SELECTED_STATUS);
            verifiedQuery = verifiedQuery.replace("$USER_NAME$", EscapeSqlString(USER_NAME));

            // The using join on unit, book and library keeps a word only if its unit is one of the
            // selected units. SEL's columns stay at positions 0 to 18.
            final String SELECT_WORDS = "select * from " +
                    "($SELECT_EXTENDED$) as SEL inner join " +
                    "($SELECT_ONLY_SELECTED_UNITS$) as UNL " +
                    "using ($COLUMN_UNIT$, $COLUMN_BOOK$, $COLUMN_LIBRARY$)";
            String verifiedQuery2 = SELECT_WORDS;
            {
                // 查询未过滤的完全字符串
                final String SELECT_EXTENDED =
                        CreateSelectQuery_SearchExtendedCheckFavorites(extendedSearchParams, userName, 0);

                verifiedQuery2 = verifiedQuery2.replace("$SELECT_EXTENDED$", SELECT_EXTENDED);
            }

            // 替换sql子句
            verifiedQuery2 = verifiedQuery2.replace("$SELECT_ONLY_SELECTED_UNITS$", verifiedQuery);
            // 替换字段名称
            verifiedQuery2 = verifiedQuery2.replace("$COLUMN_LIBRARY$", COLUMN_LIBRARY);
            verifiedQuery2 = verifiedQuery2.replace("$COLUMN_BOOK$", COLUMN_BOOK);
            verifiedQuery2 = verifiedQuery2.replace("$COLUMN_UNIT$", COLUMN_UNIT);

            resultQuery = verifiedQuery2;
        }
        return resultQuery;
    }


    private Cursor CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatusOnlyUnlocked(SQLiteDatabase db, ExtendedSearchParams extendedSearchParams, String userName)
    {

        // The 100 does not reach the SQL, because the only-unlocked builder always builds its base
        // with limit 0.
        return db.rawQuery(CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatusOnlyUnlocked(extendedSearchParams, userName, 100), null);
    }
    private Cursor CreateSelectQuery_SearchExtendedCheckFavorites(SQLiteDatabase db, ExtendedSearchParams extendedSearchParams, String userName)
    {
        // The 100 is not forwarded, because the favorites builder always calls
        // CreateSelectQuery_SearchExtended with limit 0.
        return db.rawQuery(CreateSelectQuery_SearchExtendedCheckFavorites(extendedSearchParams, userName, 100), null);
    }

    private Cursor CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatus(SQLiteDatabase db, ExtendedSearchParams extendedSearchParams, String userName)
    {
        // The 100 reaches only the favorites builder, which in turn builds its base with limit 0,
        // so no LIMIT clause results.
        return db.rawQuery(CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatus(extendedSearchParams, userName, 100), null);
    }


    private Cursor CreateCursor_CountUnlockedWords(SQLiteDatabase db, ExtendedSearchParams extendedSearchParams, String userName)
    {
        // Returns a single row whose one column is the total row count of the only-unlocked query.
        String COUNT_WORDS = "select count(*) from ($SELECT_WORDS$) as SELECT_WORDS";
        String SELECT_WORDS = CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatusOnlyUnlocked(extendedSearchParams, userName, 0);

        COUNT_WORDS = COUNT_WORDS.replace("$SELECT_WORDS$", SELECT_WORDS);
        return db.rawQuery(COUNT_WORDS, null);
    }


    private Cursor CreateCursor_CountUnlockedWordsNew(SQLiteDatabase db, ExtendedSearchParams extendedSearchParams, String userName)
    {
        // Groups the only-unlocked rows by their ifnull'd status, giving the (status, count)
        // layout that SearchByCursorCount reads. For example, 7 never-studied words and 2 known
        // words give rows (0,7) and (1,2).
        String COUNT_WORDS = "select $COLUMN_STATUS$, count(*) as count from ($SELECT_WORDS$) as SELECT_WORDS group by $COLUMN_STATUS$";
        COUNT_WORDS = COUNT_WORDS.replace("$COLUMN_STATUS$", "status");
        String SELECT_WORDS = CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatusOnlyUnlocked(extendedSearchParams, userName, 0);

        COUNT_WORDS = COUNT_WORDS.replace("$SELECT_WORDS$", SELECT_WORDS);
        Log.e("sqlSelectWords  22",COUNT_WORDS);
        return db.rawQuery(COUNT_WORDS, null);
    }


    private Cursor CreateCursor_CountAllWords(SQLiteDatabase db, ExtendedSearchParams extendedSearchParams, String userName)
    {
        // Single-row total over the selected-status query, without grouping by status.
        String COUNT_WORDS = "select count(*) from ($SELECT_WORDS$) as SELECT_WORDS";
        String SELECT_WORDS = CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatus(extendedSearchParams, userName, 0);

        COUNT_WORDS = COUNT_WORDS.replace("$SELECT_WORDS$", SELECT_WORDS);
        return db.rawQuery(COUNT_WORDS, null);
    }


    private Cursor CreateCursor_CountAllWordsNew(SQLiteDatabase db, ExtendedSearchParams extendedSearchParams, String userName)
    {
        // Same grouping as CreateCursor_CountUnlockedWordsNew, but counted over the
        // selected-status query, so units do not need to be unlocked.
        String COUNT_WORDS = "select $COLUMN_STATUS$, count(*) as count from ($SELECT_WORDS$) as SELECT_WORDS group by $COLUMN_STATUS$";
        COUNT_WORDS = COUNT_WORDS.replace("$COLUMN_STATUS$", "status");
        String SELECT_WORDS = CreateSelectQuery_SearchExtendedCheckFavoritesCheckSelectedStatus(extendedSearchParams, userName, 0);

        COUNT_WORDS = COUNT_WORDS.replace("$SELECT_WORDS$", SELECT_WORDS);
        Log.e("sqlSelectWords  22",COUNT_WORDS);
        return db.rawQuery(COUNT_WORDS, null);
    }


    private String CreateSelectQuery_SearchExtendedCheckFavorites(ExtendedSearchParams extendedSearchParams, String userName, int learnedCountLimit)
    {
        // With onlyInFavorites, the base rows are inner-joined with every table_word_favorites row
        // whose wordId equals the word id. The join has no userName condition. FAV's columns are
        // appended after the 19 base columns, so positions 0 to 18 stay the same.
        String queryString = null;

        // The base query is always built with limit 0, so the learnedCountLimit passed to this
        // method is not applied.
        final String SELECT_WORDS_1 = CreateSelectQuery_SearchExtended(extendedSearchParams, userName, 0);

        if (extendedSearchParams.onlyInFavorites)
        {
            // 只保留已收藏的单词
            String FILTER_BY_FAVORITES = "select * from " +
                    "($SELECT_INNER$) as SEL inner join (select * from $TABLE_WORD_FAVORITES$) as FAV " +
                    "on " +
                    "SEL.$COLUMN_ID$ = FAV.$COLUMN_WORD_ID$";

            FILTER_BY_FAVORITES = FILTER_BY_FAVORITES.replace("$TABLE_WORD_FAVORITES$", "table_word_favorites");
            FILTER_BY_FAVORITES = FILTER_BY_FAVORITES.replace("$COLUMN_ID$", "id");
            FILTER_BY_FAVORITES = FILTER_BY_FAVORITES.replace("$COLUMN_WORD_ID$", "wordId");
            FILTER_BY_FAVORITES = FILTER_BY_FAVORITES.replace("$SELECT_INNER$", SELECT_WORDS_1);
            queryString = FILTER_BY_FAVORITES;
        }
        else
        // 不过滤已收藏表达式 直接返回多重子句查询
        {
            queryString = SELECT_WORDS_1;
        }
        Log.e("sqlSelectWords  11", queryString);
        return queryString;
    }

    private String CreateSelectQuery_SearchExtended(ExtendedSearchParams extendedSearchParams, String userName, int learnedCountLimit)
    {
        // Builds the base word query. A prefix LIKE on word is always applied, plus a library IN
        // set unless all libraries are searched, and unit and book conditions when they are
        // nonzero. The result is left-joined to this user's learning rows. Its 19 columns are the
        // 17 word columns, status (0 when there is no row) and learnDateTime. Optional where
        // clauses then filter by status and learn date, and an order by sorts by learn time.
        String sqlSelectWordsByLibraryAndUnit = "SELECT * FROM " +
                "$TABLE_WORDLIBRARY$ WHERE $COLUMN_WORD$ LIKE '$QUERY$%'";
        //  不在所有库中查词的时候需要限定 LIBRARY 字段
        if (!extendedSearchParams.InAllLibraries())
        {
            // GenerateLibrarySqlSet output is pasted as literal SQL inside IN (...).
            sqlSelectWordsByLibraryAndUnit += " AND $COLUMN_LIBRARY$ IN ($LIBRARY_SET$)";
        }
        // 如果不是all
        if (extendedSearchParams.searchInUnit != 0)
        {
            // A value of 0 means all units, so the condition is added only for a specific unit.
            // Book uses the same rule below.
            sqlSelectWordsByLibraryAndUnit += " AND $COLUMN_UNIT$ = $SELECTED_UNIT$";
        }

        // 如果不是all
        if (extendedSearchParams.searchInBook != 0)
        {
            sqlSelectWordsByLibraryAndUnit += " AND $COLUMN_BOOK$ = $SELECTED_BOOK$";
        }

        sqlSelectWordsByLibraryAndUnit = sqlSelectWordsByLibraryAndUnit.replace("$TABLE_WORDLIBRARY$", "wordlibrary");
        sqlSelectWordsByLibraryAndUnit = sqlSelectWordsByLibraryAndUnit.replace("$COLUMN_LIBRARY$", "library");
        sqlSelectWordsByLibraryAndUnit = sqlSelectWordsByLibraryAndUnit.replace("$COLUMN_WORD$", "word");

        sqlSelectWordsByLibraryAndUnit = sqlSelectWordsByLibraryAndUnit.replace("$COLUMN_UNIT$", "unit");
        sqlSelectWordsByLibraryAndUnit = sqlSelectWordsByLibraryAndUnit.replace("$COLUMN_BOOK$", "book");

        // Only the query text is escaped. The unit and book values are integers, and the library
        // set is inserted as produced.
        sqlSelectWordsByLibraryAndUnit = sqlSelectWordsByLibraryAndUnit.replace("$QUERY$", EscapeSqlString(extendedSearchParams.query));
        sqlSelectWordsByLibraryAndUnit = sqlSelectWordsByLibraryAndUnit.replace("$LIBRARY_SET$", extendedSearchParams.GenerateLibrarySqlSet());
        sqlSelectWordsByLibraryAndUnit = sqlSelectWordsByLibraryAndUnit.replace("$SELECTED_UNIT$", Integer.toString(extendedSearchParams.searchInUnit));
        sqlSelectWordsByLibraryAndUnit = sqlSelectWordsByLibraryAndUnit.replace("$SELECTED_BOOK$", Integer.toString(extendedSearchParams.searchInBook));

        // 子查询2: 用户的学习状态与学习时间
        String sqlSelectWordStatusAndLearnTime =
                "SELECT $COLUMN_WORD_ID$, $COLUMN_STATUS$, $COLUMN_LEARN_DATE_TIME$ FROM $TABLE_WORD_LEARN$ WHERE $COLUMN_USER_NAME$ = '$USER_NAME$'";
        sqlSelectWordStatusAndLearnTime = sqlSelectWordStatusAndLearnTime.replace("$COLUMN_STATUS$", "status");
        sqlSelectWordStatusAndLearnTime = sqlSelectWordStatusAndLearnTime.replace("$COLUMN_LEARN_DATE_TIME$", "learnDateTime");
        sqlSelectWordStatusAndLearnTime = sqlSelectWordStatusAndLearnTime.replace("$TABLE_WORD_LEARN$", "table_word_learn");
        sqlSelectWordStatusAndLearnTime = sqlSelectWordStatusAndLearnTime.replace("$COLUMN_USER_NAME$", "userName");
        sqlSelectWordStatusAndLearnTime = sqlSelectWordStatusAndLearnTime.replace("$COLUMN_WORD_ID$", "wordId");
        sqlSelectWordStatusAndLearnTime = sqlSelectWordStatusAndLearnTime.replace("$USER_NAME$", EscapeSqlString(userName));

        ///////////////////// 全数据查询 - 连接子句 ///////////////////////////////
        final String SELECT_WORDS = "select $T1_COLUMNS$, ifnull(T2.$COLUMN_STATUS$, 0) as $COLUMN_STATUS$, T2.$COLUMN_LEARN_DATE_TIME$ from " +
                "($SELECT1$) as T1 " +
                "left join " +
                "($SELECT2$) as T2 " +
                "on T1.$COLUMN_ID$ = T2.$COLUMN_WORD_ID$";

        // 子查询(需要保留原表所有字段)
        final String TABLE_WORDLIBRARY_COLUMN_LIST =
                "T1.id, T1.word, T1.meaning, T1.meaning2, T1.library, T1.wordClass, T1.plural," +
                        " T1.thirdPers, T1.pastSimple, T1.presentParticiple, T1.pastParticiple, T1.comparative, T1.superlative, T1." +
                        "pronuciation, T1.frequencyRank, T1.unit, T1.book";

        // T1's columns are listed explicitly so the parsers can rely on fixed positions: 0 to 16
        // for the word columns, 17 for status and 18 for learnDateTime.
        String sqlSelectWords = SELECT_WORDS;
        {
            sqlSelectWords = sqlSelectWords.replace("$T1_COLUMNS$", TABLE_WORDLIBRARY_COLUMN_LIST);

            // 替换字段名称
            sqlSelectWords = sqlSelectWords.replace("$COLUMN_STATUS$", "status");
            sqlSelectWords = sqlSelectWords.replace("$COLUMN_LEARN_DATE_TIME$", "learnDateTime");

            // 替换子句
            sqlSelectWords = sqlSelectWords.replace("$SELECT1$", sqlSelectWordsByLibraryAndUnit);
            sqlSelectWords = sqlSelectWords.replace("$SELECT2$", sqlSelectWordStatusAndLearnTime);

            // 关于id关联 (这个可是最关键的字段，千万不要弄丢)
            sqlSelectWords = sqlSelectWords.replace("$COLUMN_ID$", "id"); // 词库表id
            sqlSelectWords = sqlSelectWords.replace("$COLUMN_WORD_ID$", "wordId"); // 学习状态表中的单词id
        }

        // Every caller in this class passes 0, so no LIMIT is appended.
        if (learnedCountLimit > 0)
        {
            String sqlLimitAppendix = " LIMIT $LIMIT$";
            sqlLimitAppendix = sqlLimitAppendix.replace("$LIMIT$", Integer.toString(learnedCountLimit));
            sqlSelectWords += sqlLimitAppendix;
        }

        ////////////////////////////// 需要满足限定条件 /////////////////////////////////////////////////////////////
         String whereClauseAppendix = " where ";


        // -1 disables the status filter. Because ifnull maps a missing learning row to 0, a value
        // of 0 also selects words never studied. For example, a value of 1 appends "where
        // ifnull(T2.status, 0) = 1".
        if (extendedSearchParams.wordKnownStatus != -1)
        {
            sqlSelectWords = sqlSelectWords + whereClauseAppendix;
            whereClauseAppendix = " and ";

            final String WORD_KNOWN_STATUS_EQ = "ifnull(T2.$COLUMN_STATUS$, 0) = $WORD_KNOWN_STATUS$";
            String replacedStr = WORD_KNOWN_STATUS_EQ;
            replacedStr = replacedStr.replace("$COLUMN_STATUS$", "status");

            replacedStr = replacedStr.replace("$WORD_KNOWN_STATUS$", Integer.toString(extendedSearchParams.wordKnownStatus));
            sqlSelectWords += replacedStr;

        }


        // 限制的学习状态
        if (extendedSearchParams.wordKnownStatus != 0)
        {
            // 限制的开始日期
            if (extendedSearchParams.learnDateTimeStart != null)
            {
                // The learn-date bounds apply only when the status filter is not 0. They compare
                // learnDateTime text against IsoDateFormat output, so the order depends on the
                // stored strings sharing that format. Rows without a learning row have a null
                // date, and a null fails the comparison.
                sqlSelectWords = sqlSelectWords + whereClauseAppendix;
                whereClauseAppendix = " and ";
                sqlSelectWords += "T2.$COLUMN_LEARN_DATE_TIME$ >= '$TIME_START$'";

                String sqlTimeStart = DianbaoApplication.IsoDateFormat.format(extendedSearchParams.learnDateTimeStart);
                Log.e("Calendar","查询得到的开始时间为"+sqlTimeStart);

                sqlSelectWords = sqlSelectWords.replace("$TIME_START$", sqlTimeStart);
            }

            // 限制的结束日期
            if (extendedSearchParams.learnDateTimeEnd != null)
            {
                // The upper bound is inclusive, like the start bound.
                sqlSelectWords = sqlSelectWords + whereClauseAppendix;
                sqlSelectWords += "T2.$COLUMN_LEARN_DATE_TIME$ <= '$TIME_END$'";

                String sqlTimeEnd = DianbaoApplication.IsoDateFormat.format(extendedSearchParams.learnDateTimeEnd);
                Log.e("Calendar","查询得到的结束时间为"+sqlTimeEnd);

                sqlSelectWords = sqlSelectWords.replace("$TIME_END$", sqlTimeEnd);
            }


            // A single replace fills the placeholder in both date conditions.
            sqlSelectWords = sqlSelectWords.replace("$COLUMN_LEARN_DATE_TIME$", "learnDateTime");
        }

        // 按学习时间排序
        if (extendedSearchParams.orderBy == 1)
        {
            // Ascending by learn time. In SQLite ascending order, words with no learning row (null
            // learnDateTime) come first.
            sqlSelectWords += " order by T2.$COLUMN_LEARN_DATE_TIME$";

            sqlSelectWords = sqlSelectWords.replace("$COLUMN_LEARN_DATE_TIME$", "learnDateTime");
        }

        return sqlSelectWords;

    }


    /**
     * Runs one query per id and collects position 2 of each select * row. An id with no row adds
     * nothing, so the output can be shorter than the input and its indexes need not line up with
     * the input. A null element becomes the text "null", which matches no row. Any exception
     * returns null.
     */
    public ArrayList<String> getWord (ArrayList<Integer> wordId) {
        ArrayList<String> word=null;
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            word=new ArrayList<>();
            for(int i =0;i<wordId.size();i++) {
                String sqlSelectWords = "select * from wordlibrary where id=" + String.valueOf(wordId.get(i));
                Cursor cr = db.rawQuery(sqlSelectWords, null);
                if (cr != null) {
                    while (cr.moveToNext()) {
                        word.add(cr.getString(2));
                    }
                    cr.close();
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally {
            dbHelper.close();
       }
        return word;
    }


}
