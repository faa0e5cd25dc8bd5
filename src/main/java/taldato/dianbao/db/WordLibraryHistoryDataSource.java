/*
 * Keeps a per-user history of looked-up words in the SQLite table table_wordlibrary_history and
 * reads it back joined with the word library. Each public method takes the shared single-permit
 * semaphore, opens a database through the helper, does its work and then closes the helper, so
 * operations on one instance run one at a time. Adding a word from the app or from imported JSON
 * goes through InnerAddToHistory, which replaces any earlier row for the same word and user. The
 * two read methods return the 40 newest entries as WordLibraryRecordStruct objects, the second
 * also carrying a learning status.
 */
package taldato.dianbao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.state.UserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;

public class WordLibraryHistoryDataSource {
    private MainDbSqliteHelper dbHelper = null;

    public WordLibraryHistoryDataSource(Context context, MainDbSqliteHelper dbHelper){
        this.dbHelper = dbHelper;
    }

    /**
     * One permit with fairness on, so waiting threads get it in arrival order; it is public, so
     * code outside this class can hold it and block every method here.
     */
    public final Semaphore mutex = new Semaphore(1, true);   //临界资源信号量互斥

    //带时间日期, ISO 8601格式
    public void AddToHistory(int wordId, String userName, Date now){
        // If the wait is interrupted, the thread's interrupt flag is set again and the method
        // returns without adding anything; it never got the permit, so it releases nothing.
        try{
            mutex.acquire();

            // The early return below must release the permit itself, because the release at the
            // end of the method is not reached.
            SQLiteDatabase db = dbHelper.getReadableDatabase();;
            if(db == null){
                mutex.release();
                return;
            }

            try{
                // Any exception from the delete or insert is logged and swallowed, so the caller
                // cannot tell whether the word was stored.
                InnerAddToHistory(db, wordId, userName, now);   //删除此单词已有的历史记录后重新添加

            }catch (Exception ex){

                String msg = ex.getLocalizedMessage();
                Log.e("SQLiteDatabase", ex.getLocalizedMessage() + msg);
            } finally {
                // The helper is closed after every call, so the next method opens the database
                // again.
                dbHelper.close();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return;
        }

        mutex.release();
    }

    /**
     * Waits without responding to interrupts, and the finally block returns the permit even if the
     * SQL throws.
     */
    public void deleteHistoryWord(){  //清空历史记录表
        mutex.acquireUninterruptibly();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "delete  from table_wordlibrary_history";
            // The statement has no where clause, so it removes history rows for every user, not
            // only the current one.
            db.execSQL(sql);
            Log.e("afterTextChanged", "删除数据库了    " );
            dbHelper.close();
        } finally {
            mutex.release();
        }
    }

    /**
     * Returns up to 40 history words for userName, newest first, or an empty list when the
     * database can't be opened or the query fails.
     */
    public ArrayList<WordLibraryRecordStruct> GetHistory(String userName){

        ArrayList<WordLibraryRecordStruct> result = new ArrayList<WordLibraryRecordStruct>();

        try{
            mutex.acquire();

            SQLiteDatabase db = dbHelper.getReadableDatabase();;
            if(db == null){
                mutex.release();
                return result;
            }

            try{
                //查询最近N条历史记录
                String sql = "select $T1_COLUMNS$, T2.$COLUMN_WORD_ID$, T2.$COLUMN_HISTORY_DATE_TIME$ from $TABLE_WORDLIBRARY$ as T1 inner join $TABLE_WORDLIBRARY_HISTORY$ as T2 on T1.$COLUMN_ID$ = T2.$COLUMN_WORD_ID$ where T2.$COLUMN_USER_NAME$ = ? order by T2.$COLUMN_HISTORY_DATE_TIME$ desc limit 40";

                sql = sql.replace("$TABLE_WORDLIBRARY$", "wordlibrary");
                sql = sql.replace("$TABLE_WORDLIBRARY_HISTORY$", "table_wordlibrary_history");

                // This column order fixes the cursor indices below: 0 is id, 1 to 13 are the text
                // columns, and 14 to 16 are frequencyRank, unit and book; T2.wordId and
                // T2.historyDateTime follow at 17 and 18 and are not read.
                sql = sql.replace("$T1_COLUMNS$",
                        "T1.id, T1.word, T1.meaning, T1.meaning2, T1.library, T1.wordClass, T1.plural, T1.thirdPers, T1.pastSimple, T1.presentParticiple, T1.pastParticiple, T1.comparative, T1.superlative, T1.pronuciation, T1.frequencyRank, T1.unit, T1.book");

                sql = sql.replace("$COLUMN_WORD_ID$", "wordId");
                sql = sql.replace("$COLUMN_USER_NAME$", "userName");
                sql = sql.replace("$COLUMN_HISTORY_DATE_TIME$", "historyDateTime");
                sql = sql.replace("$COLUMN_ID$", "id");

                // The user name is bound as a query argument rather than pasted into the SQL text.
                Cursor cursor = db.rawQuery(sql, new String[]{userName});
                if (cursor != null) {
                    if(cursor.moveToFirst()) {
                        do {
                            // Arguments follow the selected column order, so column 13,
                            // T1.pronuciation, fills the pronunciation field.
                            WordLibraryRecordStruct item = new WordLibraryRecordStruct(
                                    cursor.getInt(0),
                                    cursor.getString(1),
                                    cursor.getString(2),
                                    cursor.getString(3),
                                    cursor.getString(4),
                                    cursor.getString(5),
                                    cursor.getString(6),
                                    cursor.getString(7),
                                    cursor.getString(8),
                                    cursor.getString(9),
                                    cursor.getString(10),
                                    cursor.getString(11),
                                    cursor.getString(12),
                                    cursor.getString(13),
                                    cursor.getInt(14),
                                    cursor.getInt(15),
                                    cursor.getInt(16)
                            );

                            result.add(item);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

            }catch (Exception ex){

                String msg = ex.getLocalizedMessage();
                Log.e("SQLiteDatabase", ex.getLocalizedMessage() + msg);
            } finally {
                dbHelper.close();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mutex.release();
        return result;
    }

    /**
     * Same query as GetHistory with a learning status per word taken from table_word_learn.
     */
    public ArrayList<WordExtendedRecordStruct> GetHistoryExtended(String userName){

        ArrayList<WordExtendedRecordStruct> result = new ArrayList<WordExtendedRecordStruct>();

        try{
            mutex.acquire();

            SQLiteDatabase db = dbHelper.getReadableDatabase();;
            if(db == null){
                mutex.release();
                return result;
            }

            try{
                //查询最近N条历史记录
                String sql = "select $T1_COLUMNS$, T2.$COLUMN_WORD_ID$, T2.$COLUMN_HISTORY_DATE_TIME$, ifnull(T3.$COLUMN_STATUS$, 0) from $TABLE_WORDLIBRARY$ as T1 inner join $TABLE_WORDLIBRARY_HISTORY$ as T2 on T1.$COLUMN_ID$ = T2.$COLUMN_WORD_ID$ left join $TABLE_WORD_LEARN$ as T3 on T1.$COLUMN_ID$ = T3.$COLUMN_WORD_ID$ where T2.$COLUMN_USER_NAME$ = ? order by T2.$COLUMN_HISTORY_DATE_TIME$ desc limit 40";

                sql = sql.replace("$TABLE_WORDLIBRARY$", "wordlibrary");
                sql = sql.replace("$TABLE_WORDLIBRARY_HISTORY$", "table_wordlibrary_history");
                sql = sql.replace("$TABLE_WORD_LEARN$", "table_word_learn");

                sql = sql.replace("$T1_COLUMNS$",
                        "T1.id, T1.word, T1.meaning, T1.meaning2, T1.library, T1.wordClass, T1.plural, T1.thirdPers, T1.pastSimple, T1.presentParticiple, T1.pastParticiple, T1.comparative, T1.superlative, T1.pronuciation, T1.frequencyRank, T1.unit, T1.book");

                sql = sql.replace("$COLUMN_WORD_ID$", "wordId");
                sql = sql.replace("$COLUMN_USER_NAME$", "userName");
                sql = sql.replace("$COLUMN_HISTORY_DATE_TIME$", "historyDateTime");
                sql = sql.replace("$COLUMN_STATUS$", "status");
                sql = sql.replace("$COLUMN_ID$", "id");

                Cursor cursor = db.rawQuery(sql, new String[]{userName});
                if (cursor != null) {
                    if(cursor.moveToFirst()) {
                        do {
                            WordLibraryRecordStruct wordItem = new WordLibraryRecordStruct(
                                    cursor.getInt(0),
                                    cursor.getString(1),
                                    cursor.getString(2),
                                    cursor.getString(3),
                                    cursor.getString(4),
                                    cursor.getString(5),
                                    cursor.getString(6),
                                    cursor.getString(7),
                                    cursor.getString(8),
                                    cursor.getString(9),
                                    cursor.getString(10),
                                    cursor.getString(11),
                                    cursor.getString(12),
                                    cursor.getString(13),
                                    cursor.getInt(14),
                                    cursor.getInt(15),
                                    cursor.getInt(16)
                            );

                            // Status sits at index 19 because 0 to 16 are the word columns, 17 is
                            // T2.wordId and 18 is T2.historyDateTime.
                            WordExtendedRecordStruct wordExtendedItem = new WordExtendedRecordStruct(
                                    wordItem,
                                    cursor.getInt(19)
                            );

                            result.add(wordExtendedItem);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

            }catch (Exception ex){

                String msg = ex.getLocalizedMessage();
                Log.e("SQLiteDatabase", ex.getLocalizedMessage() + msg);
            } finally {
                dbHelper.close();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mutex.release();
        return result;
    }

    /**
     * Imports history entries from a JSON array of objects with wordId and historyDateTime,
     * storing each under the current user name with the same replace rule as InnerAddToHistory.
     */
    public void ParseJsonWordFavoritesList(JSONArray jsonWordLibraryHistoryArr) throws JSONException {

        JSONException failure = null;
        try{
            mutex.acquire();

            SQLiteDatabase db = dbHelper.getReadableDatabase();;
            if(db == null){
               mutex.release();
               return;
            }

            try{
                try {
                    // Nothing here runs in a transaction, so the first failing entry stops the
                    // loop and the entries before it stay stored; with three entries and a bad
                    // date in the second, the first is kept and the call throws.
                    for (int i = 0; i < jsonWordLibraryHistoryArr.length(); i++) {
                        InnerAddToHistory(db,
                                jsonWordLibraryHistoryArr.getJSONObject(i).getInt("wordId"),
                                UserManager.getInstance().getCurrentUserName(),
                                DianbaoApplication.IsoDateFormat.parse(jsonWordLibraryHistoryArr.getJSONObject(i).getString("historyDateTime")) );
                    }
                } catch (Exception e) {
                    String msg = e.getLocalizedMessage();
                    Log.e("SQLiteDatabase", e.getLocalizedMessage() + msg);
                    // The failure is stored rather than thrown at once, so the helper is closed
                    // and the permit released before the exception leaves the method.
                    failure = new JSONException(msg);
                }

            } finally {
                dbHelper.close();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mutex.release();
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Renames a user in the history by moving every row with userOldName to userNewName; errors
     * are logged, not thrown.
     */
    public void MigrateUserData(String userOldName, String userNewName) {

        mutex.acquireUninterruptibly();
        try {
            // Unlike the other methods, this one opens the database with getWritableDatabase.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db != null) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("userName", userNewName);

                    // 更新 table_wordlibrary_history 中的数据
                    db.update("table_wordlibrary_history", cv, "userName =?",
                            new String[] { userOldName });

                } catch (Exception ex) {
                    String msg = ex.getLocalizedMessage();
                    Log.e("SQLiteDatabase", ex.getLocalizedMessage() + msg);
                } finally {
                    dbHelper.close();
                }
            } else {
                // The helper is closed here too, so a null database still leaves it closed.
                dbHelper.close();
            }
        } finally {
            mutex.release();
        }

    }

    /**
     * Takes neither the semaphore nor the helper's close step; callers already hold the permit and
     * own db.
     */
    public void InnerAddToHistory(SQLiteDatabase db, int wordId, String userName, Date now){
        // Deleting first keeps one row per word and user: if word 5 is added twice for user "a",
        // only the second time remains.
        db.delete("table_wordlibrary_history", "wordId=? AND userName=?", new String[]{Integer.toString(wordId), userName});
        String strNow = DianbaoApplication.IsoDateFormat.format(now);
        ContentValues cv = new ContentValues();
        cv.put("wordId", wordId);
        cv.put("userName", userName);
        cv.put("historyDateTime", strNow);
        // The row id returned by insert is ignored, so a failed insert goes unnoticed here.
        db.insert("table_wordlibrary_history", null, cv);   //添加新的历史记录
    }

}
