/*
 * Keeps per-user learn status and date for word ids in table_word_learn. It also records words met
 * in movies in table_movieword_learn and lists them joined with the wordlibrary table. Each public
 * method opens the shared helper and closes it at the end, in a finally block except in the two
 * list queries. Status writes for word ids go through innerSetWordStatusDate, which updates an
 * existing (userName, wordId) row or inserts one. The JSON import reuses that method over one open
 * database. Movie words are inserted once by updateMovieWordLearnData and later changed by
 * setMovieWordStatusDate.
 */
package taldato.dianbao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import taldato.dianbao.bean.SubtitleStruct;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.state.ExtendedSearchParams;
import taldato.dianbao.state.UserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;

/**
 * Holds the helper shared by all methods, plus a one-permit fair semaphore for callers to
 * serialise on.
 */
public class WordLearnDataSource {
    private MainDbSqliteHelper dbHelper = null;
    public final Semaphore mutex = new Semaphore(1, true);

    public WordLearnDataSource(Context context, MainDbSqliteHelper _dbHelper) {
        dbHelper = _dbHelper;
    }

    /**
     * Returns the status of the first row for this user and word. It returns 0 when no row matches
     * or the database is null.
     */
    public int getWordStatus(String userName, int wordId) {
        int result = 0; // default
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            if (db != null) {
                Cursor cursor = db.query("table_word_learn", new String[]{"status"}, "userName=? AND wordId=?", new String[]{userName, Integer.toString(wordId)}, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst())
                        result = cursor.getInt(0);
                    cursor.close();
                }
            }
        } finally {
            dbHelper.close();
        }

        return result;
    }

    /**
     * Opens a writable database around innerSetWordStatusDate; exceptions are caught and not
     * passed on.
     */
    public void setWordStatusDate(String userName, int wordId, int status, Date learnDateTime)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if (db != null)
            {
                innerSetWordStatusDate(db, userName, wordId, status, learnDateTime);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
            e.getLocalizedMessage();
        } finally {
            dbHelper.close();
        }
    }
    /**
     * Sets status and date on movie word rows matched by word and library only. The match is not
     * limited to one user, so every user's row for that pair changes.
     */
    public void setMovieWordStatusDate(String userName, WordExtendedRecordStruct WordStruct, int status, Date learnDateTime)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if (db != null)
            {
                Log.e("tablewordlearn","   111  "+WordStruct.word);
                innerSetMovieWordStatusDate(db, userName, WordStruct, status, learnDateTime);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
            e.getLocalizedMessage();
        } finally {
            dbHelper.close();
        }
    }
    private void innerSetMovieWordStatusDate(SQLiteDatabase db, String userName, WordExtendedRecordStruct WordStruct, int status, Date learnDateTime){
        // Same RemoteDateTimeFormat as innerSetWordStatusDate, so both tables hold dates in one
        // text form.
        String learnDateTimeStr = DianbaoApplication.RemoteDateTimeFormat.format(learnDateTime);
        Log.e("tablewordlearn"," 222    "+WordStruct.word);
        String sql="update table_movieword_learn set status=?,learnDateTime=? where  word=? and firstLibrary=?";
        db.execSQL(sql,new String[]{Integer.toString(status),learnDateTimeStr,WordStruct.word,WordStruct.library});
        }

    /**
     * Renames every learn row of the old user to the new name in one update.
     */
    public void MigrateUserData(String userOldName, String userNewName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if (db != null)
            {
                ContentValues values = new ContentValues();
                values.put("userName", userNewName);
                db.update("table_word_learn", values, "userName =?", new String[] {userOldName});
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Each entry has its own try, so a bad entry is logged and skipped while the others are still
     * written. A bad entry might lack "status" or have a date RemoteWordLearnDateTimeFormat can't
     * parse. The date is parsed with that format and stored again with RemoteDateTimeFormat. As
     * with favourites, all rows go to the current user.
     */
    public void ParseJsonWordLearnList(JSONArray jsonWordLearnArr)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try
        {
            if (db != null)
            {
                for (int i = 0; i < jsonWordLearnArr.length(); ++i)
                {
                    try {
                        innerSetWordStatusDate(db, UserManager.getInstance().getCurrentUserName(), jsonWordLearnArr.getJSONObject(i).getInt("wordId"), jsonWordLearnArr.getJSONObject(i).getInt("status"),
                                DianbaoApplication.RemoteWordLearnDateTimeFormat.parse(jsonWordLearnArr.getJSONObject(i).getString("learnDateTime")));
                    } catch (Exception entryEx) {
                        Log.e("WordLearnDataSource", "Skipping word learn entry " + i, entryEx);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("WordLearnDataSource", "Failed to import word learn list", e);
        } finally {
            dbHelper.close();
        }
    }

    // this method should be called when there is already an opened database
    public void innerSetWordStatusDate(SQLiteDatabase db, String userName, int wordId, int status, Date learnDateTime)
    {

        ContentValues values = new ContentValues();
        String learnDateTimeStr = DianbaoApplication.RemoteDateTimeFormat.format(learnDateTime);
        Log.e("fdfsfgdate",learnDateTimeStr+"添加时间");
        values.put("userName", userName);
        values.put("wordId", wordId);
        values.put("status", status);
        values.put("learnDateTime", learnDateTimeStr);
        boolean exist = InnerIsWordExist(db, userName, wordId);
        if (exist) {
            db.update("table_word_learn", values, "userName = '" + WordFavoritesDataSource.sqlEscapeString_withquotes(userName) + "' AND wordId = " + Integer.toString(wordId), null);
        } else
            db.insert("table_word_learn", null, values);

    }

    /**
     * Counts learn rows for this user and word; db must be non-null.
     */
    public boolean InnerIsWordExist(SQLiteDatabase db, String userName, int wordId)
    {
        boolean result = false;
        Cursor cursor = db.query("table_word_learn", new String[] {"userName"}, "userName=? AND wordId=?", new String[] {userName, Integer.toString(wordId)}, null, null, null, null);
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
                result = true;
            cursor.close();
        }
        return result;
    }

    /**
     * Inserts a new movie word with status 0 and does nothing if it is already recorded. Only the
     * first comma-separated library is stored as firstLibrary, e.g. "cet4,cet6" gives "cet4". When
     * the library is empty the literal text "null" is stored instead.
     */
    public void updateMovieWordLearnData(SubtitleStruct.MediaWord movieword, String movieName, String userName, Date learnDateTime)
    {
        final String learnDateTimeStr = DianbaoApplication.RemoteDateTimeFormat.format(learnDateTime);
        try {
            boolean has=false;
            SQLiteDatabase db=dbHelper.getWritableDatabase();
            ContentValues values=new ContentValues();
            if(!TextUtils.isEmpty(movieword.library)) {
                String[] initialLibraries = movieword.library.split(",");
                values.put("firstLibrary",initialLibraries[0]);
            } else {
                values.put("firstLibrary","null");
            }

            values.put("movieName",movieName);
            values.put("movieId",movieword.movieId);
            values.put("userName",userName);
            values.put("learnDateTime",learnDateTimeStr);
            values.put("word",movieword.word);
            values.put("firstSentenceIdx",movieword.firstSentenceIdx);
            values.put("wordIdx",movieword.wordIdx);
            values.put("frequency",movieword.frequency);
            values.put("library",movieword.library);
            values.put("status",0);

            // The existence check matches the word alone, not user, movie or library. So a word
            // already stored from any movie blocks the insert, and the existing row is left
            // unchanged.
            Cursor cursor=db.query("table_movieword_learn", new String[] {"word"}, "word=?", new String[] {movieword.word}, null, null, null, null);

            if(cursor.getCount()>0){
                has=true;
            }
            cursor.close();

            if(!has){
                db.insert("table_movieword_learn", null, values);
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally{
            dbHelper.close();
        }
    }


    /**
     * Chooses one of five queries. Without a start date there are four cases: no library and
     * status -1 lists all joined rows; no library with a status limits them to the libraries from
     * extendedSearchParams and that status. With firstLibrary set, isWord treats firstLibrary as a
     * word and reads wordlibrary directly; otherwise it lists rows of that library. With a start
     * date, the status comes from extendedSearchParams.wordKnownStatus instead.
     */
    public ArrayList<WordExtendedRecordStruct> getMovieWordLearnList(String movieId,String firstLibrary,boolean isWord, int status, ExtendedSearchParams extendedSearchParams)
    {
        String sqlSelectWords = extendedSearchParams.GenerateLibrarySqlSet();
        String sql;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor=null;
        if (extendedSearchParams.learnDateTimeStart == null) {
            if(firstLibrary==null) {
                if (status == -1) {
                    sql = "select wordlibrary.*,table_movieword_learn.status from table_movieword_learn,wordlibrary where table_movieword_learn.word=wordlibrary.word and table_movieword_learn.[firstLibrary]=wordlibrary.[library]";
                    cursor = db.rawQuery(sql, null);
                } else if (status != -1) {
                    Log.e("ceshisssss","55 status != -1 ");
                    // The text from GenerateLibrarySqlSet is pasted in place of %% inside IN(...),
                    // so it must already be a SQL value list.
                    sql = "select wordlibrary.*,table_movieword_learn.status from table_movieword_learn,wordlibrary where firstLibrary IN(%%) and  table_movieword_learn.status=? and table_movieword_learn.word=wordlibrary.word and table_movieword_learn.[firstLibrary]=wordlibrary.[library]";
                    sql = sql.replace("%%", sqlSelectWords);
                    cursor = db.rawQuery(sql, new String[]{Integer.toString(status)});
                }
            } else{
                if(isWord) {
                    Log.e("ceshisssss","55 isWord=true ");
                    sql = "select wordlibrary.* from wordlibrary where word=?";
                    // Here firstLibrary holds the word being looked up, and no status column is
                    // selected.
                    cursor = db.rawQuery(sql, new String[]{firstLibrary});
                } else {
                    sql = "select wordlibrary.*,table_movieword_learn.status from table_movieword_learn,wordlibrary where table_movieword_learn.word=wordlibrary.word and table_movieword_learn.[firstLibrary]=? and table_movieword_learn.[firstLibrary]=wordlibrary.[library]";
                    cursor = db.rawQuery(sql, new String[]{firstLibrary});
                }
            }
        } else{
            // Both date bounds are strict, and learnDateTime is compared as text against
            // IsoDateFormat strings. So the dates stored by RemoteDateTimeFormat must sort in the
            // same order for the range to hold.
            sql = "select wordlibrary.*,table_movieword_learn.status from table_movieword_learn,wordlibrary where table_movieword_learn.status=? and table_movieword_learn.word=wordlibrary.word and table_movieword_learn.[firstLibrary] IN (%%) and table_movieword_learn.[firstLibrary]=wordlibrary.[library]" +
                    " and table_movieword_learn.[learnDateTime]>'##' and table_movieword_learn.[learnDateTime]<'%#'";
              final String timeStartStr = DianbaoApplication.IsoDateFormat.format(extendedSearchParams.learnDateTimeStart);
              final String timeEndStr = DianbaoApplication.IsoDateFormat.format(extendedSearchParams.learnDateTimeEnd);
            sql = sql.replace("%%", sqlSelectWords);
            sql = sql.replace("##", timeStartStr);
            sql = sql.replace("%#", timeEndStr);

            cursor = db.rawQuery(sql,new String[]{Integer.toString(extendedSearchParams.wordKnownStatus)});
        }

        // Column indices assume wordlibrary.* fills columns 0 to 18, with the joined status at
        // column 19; columns 1 and 5 are never read. Rows found by word carry status -1, since
        // their query has no status column.
        ArrayList<WordExtendedRecordStruct> result = new ArrayList<>();
        if(isWord){
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    WordExtendedRecordStruct word = new WordExtendedRecordStruct(new WordLibraryRecordStruct(
                            cursor.getInt(0), cursor.getString(2), cursor.getString(3), cursor.getString(6),
                            cursor.getString(4), cursor.getString(7),cursor.getString(8), cursor.getString(9),
                            cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getString(13),
                            cursor.getString(14),cursor.getString(15), cursor.getInt(16), cursor.getInt(17), cursor.getInt(18)), -1);
                    result.add(word);
                } while ((cursor.moveToNext()));
            }
        } else {
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    boolean sign = false;
                    WordExtendedRecordStruct word = new WordExtendedRecordStruct(new WordLibraryRecordStruct(
                            cursor.getInt(0), cursor.getString(2), cursor.getString(3), cursor.getString(6),
                            cursor.getString(4), cursor.getString(7), cursor.getString(8), cursor.getString(9),
                            cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getString(13),
                            cursor.getString(14), cursor.getString(15), cursor.getInt(16), cursor.getInt(17), cursor.getInt(18)),
                            cursor.getInt(19));

                    // Keeps only the first row seen for each word, because the join can yield one
                    // row per matching library entry. The linear scan makes the loop quadratic in
                    // the number of rows.
                    for (WordExtendedRecordStruct wordextend : result) {
                        if (wordextend.word.equals(word.word)) {
                            sign = true;
                            break;
                        }
                    }
                    if (!sign) {
                        Log.e("currentWordMapsss","查询出来的  "+word.word);
                        result.add(word);
                    }
                } while ((cursor.moveToNext()));
            }
        }
        // Closes the cursor and helper without a finally, so an exception above leaves them open.
        cursor.close();
        dbHelper.close();
        return result;
    }

    /**
     * Lists movie words from one library whose word appears in wordList. wordList is pasted in
     * place of %% and must be a ready SQL list such as 'apple','pear'. In SQLite, == compares the
     * same way as =.
     */
    public ArrayList<WordExtendedRecordStruct> getMovieWordLearnList(String wordList, String library, String movieId){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        String sql="select wordlibrary.*,table_movieword_learn.status " +
                " from wordlibrary,table_movieword_learn "+
                "where table_movieword_learn.word IN (%%)"+
                "and table_movieword_learn.word=wordlibrary.word " +
                "and table_movieword_learn.firstLibrary=? " +
                "and table_movieword_learn.firstLibrary==wordlibrary.library ";

        sql = sql.replace("%%", wordList);
        Cursor cursor=db.rawQuery(sql,new String[]{library});

        ArrayList<WordExtendedRecordStruct> result = new ArrayList<>();

        if(cursor != null && cursor.moveToFirst()) {
            do {
                boolean sign=false;
                WordExtendedRecordStruct word = new WordExtendedRecordStruct(new WordLibraryRecordStruct(
                        cursor.getInt(0), cursor.getString(2), cursor.getString(3), cursor.getString(6), cursor.getString(4), cursor.getString(7),
                        cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getString(13),
                        cursor.getString(14),cursor.getString(15), cursor.getInt(16), cursor.getInt(17), cursor.getInt(18)),cursor.getInt(19));
                // Same first-row-per-word filter as the other overload; row order from the query
                // decides which status is kept.
                for(WordExtendedRecordStruct wordextend : result){
                    if(wordextend.word.equals(word.word)){
                        sign=true;
                        break;
                    }
                }
                if (!sign) {
                    Log.e("currentWordMapsss","查询出来的  "+word.word);
                    result.add(word);
                }
            } while ((cursor.moveToNext()));
        }
        cursor.close();
        dbHelper.close();
        return result;
    }
}
