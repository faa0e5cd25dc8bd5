/*
 * Stores per-user favourite word ids in table_word_favorites through a shared MainDbSqliteHelper.
 * Each public operation gets a database from the helper, does its work and closes the helper in a
 * finally block, so callers need no open or close order of their own. The Inner methods instead
 * take a database that is already open, so the JSON import can write many entries over one
 * connection. Adding goes through an existence check that updates a matching (userName, wordId)
 * row or inserts a new one, so this path does not create a second row for the same pair.
 */
package taldato.dianbao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import taldato.dianbao.state.UserManager;

import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordFavoritesDataSource {
    private MainDbSqliteHelper dbHelper = null;
    /**
     * Fair semaphore with one permit: holders of it run one at a time, in the order they asked.
     */
    public final Semaphore mutex = new Semaphore(1, true);

    /**
     * Keeps the helper that every method opens and then closes when done.
     */
    public WordFavoritesDataSource(Context context, MainDbSqliteHelper _dbHelper) {
        dbHelper = _dbHelper;
    }

    /**
     * True when at least one row matches both user and word. It stays false when the database is
     * null or not open, and query exceptions reach the caller after the helper is closed.
     */
    public boolean WordIsInFavorites(String userName, int wordId) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try
        {
            if (db != null) {
                if (db.isOpen()) {
                    Cursor cursor = db.query("table_word_favorites", new String[] {"wordId"}, "userName=? AND wordId=?", new String[] {userName, Integer.toString(wordId)}, null, null, null, null);
                    if (cursor != null && !cursor.isClosed()) {
                        if (cursor.getCount() > 0)
                            result = true;
                        cursor.close();
                    }
                }
            }
        } finally {
            dbHelper.close();
        }
        return result;
    }

    /**
     * Wraps InnerAddToFavorites in its own open and close; any exception is logged and swallowed,
     * so the caller gets no error.
     */
    public void AddToFavorites(String userName, int wordId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            InnerAddToFavorites(db, userName, wordId);
        } catch (Exception e) {
            String m = e.getLocalizedMessage();
            Log.e("SQLiteDatabase", m + m);
        } finally {
            dbHelper.close();
        }
    }

    public void RemoveFromFavorites(String userName, int wordId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if (db != null)
            {
                ContentValues values = new ContentValues();
                values.put("userName", userName);
                values.put("wordId", wordId);
                // The delete runs only for a pair that is present; when nothing matches, the call
                // does nothing.
                boolean exist = InnerIsWordExist(db, userName, wordId);
                if(exist)
                    db.delete("table_word_favorites", "userName = '"
                            + sqlEscapeString_withquotes(userName) + "' AND wordId = " + Integer.toString(wordId), null);
            }
        } catch (Exception e) {
            String m = e.getLocalizedMessage();
            Log.e("SQLiteDatabase", m + m);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Every entry is stored under the current user from UserManager, and no user name is read from
     * the JSON. A JSONException, for example an entry without "wordId", is rethrown after the
     * helper is closed. Entries written before it stay stored, since no transaction is used. Other
     * exceptions are only logged.
     */
    public void ParseJsonWordFavoritesList(JSONArray _jsonWordFavoritesArr) throws JSONException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try
        {
            if (db != null)
            {
                for (int i = 0; i < _jsonWordFavoritesArr.length(); ++i)
                {
                    JSONObject s = _jsonWordFavoritesArr.getJSONObject(i);
                    InnerAddToFavorites(db, UserManager.getInstance().getCurrentUserName(), s.getInt("wordId"));
                }
            }
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            String m = e.getLocalizedMessage();
            Log.e("SQLiteDatabase", m + m);
        } finally {
            dbHelper.close();
        }
    }

    // this method should be called when there is already an opened database
    public void InnerAddToFavorites(SQLiteDatabase db, String userName, int wordId) {

        // Needs an open database from the caller, which also closes it. For an existing pair the
        // update writes the same two values back, so the stored row ends up the same either way.
        if (db != null)
        {
            ContentValues values = new ContentValues();
            values.put("userName", userName);
            values.put("wordId", wordId);

            boolean exist = InnerIsWordExist(db, userName, wordId);
            if (exist) {
                db.update("table_word_favorites", values, "userName = '" + sqlEscapeString_withquotes(userName) + "' AND wordId = " + Integer.toString(wordId), null);
            } else
                db.insert("table_word_favorites", null, values);
        }
    }

    /**
     * Moves every favourite row of the old name to the new name; a name with no rows changes
     * nothing.
     */
    public void MigrateUserData(String userOldName, String userNewName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if (db != null)
            {
                ContentValues values = new ContentValues();
                values.put("userName", userNewName);
                db.update("table_word_favorites", values, "userName =?", new String[] {userOldName});
            }
        } catch (Exception e) {
            String m = e.getLocalizedMessage();
            Log.e("SQLiteDatabase", m + m);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Does not check db for null, so callers test it first. It counts rows that match both user
     * and word.
     */
    public boolean InnerIsWordExist(SQLiteDatabase db, String userName, int wordId)
    {
        boolean result = false;
        Cursor cursor = db.query("table_word_favorites", new String[] {"userName"}, "userName=? AND wordId=?", new String[] {userName, Integer.toString(wordId)}, null, null, null, null);
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
                result = true;
            cursor.close();
        }
        return result;
    }

    // cut off beginning and ending quotes
    public static String sqlEscapeString_withquotes(String theString)
    {
        // DatabaseUtils.sqlEscapeString doubles inner single quotes and wraps the result in single
        // quotes. The substring drops the outer pair so callers can add their own, e.g. O'Neil
        // becomes 'O''Neil' and then O''Neil.
        String s = DatabaseUtils.sqlEscapeString(theString);
        return s.substring(1, s.length() - 1);
    }
}
