/*
 * Caches comments for words in the table_word_comment_list SQLite table, grouped by a word id and
 * a comment type. GetComments reads every row for one pair, AddComment appends a single row, and
 * ClearComments deletes every row for a pair. Nothing checks for duplicates, so adding the same
 * comment twice stores it twice. WordComment is the row type and can also be built from a server
 * JSON object. Each method gets a database from the shared helper and closes the helper in its
 * finally block.
 */
package taldato.dianbao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import taldato.dianbao.taldato.DianbaoApplication;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class WordCommentDataSource {
    private MainDbSqliteHelper dbHelper = null;
    public final Semaphore mutex = new Semaphore(1, true);

    public WordCommentDataSource(Context context, MainDbSqliteHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Returns the comments for one (wordId, commentType) pair in query order, or an empty list
     * when there are none or the database is null. Only ParseException is caught here, so other
     * failures reach the caller after the helper is closed. On a parse failure the list holds only
     * the rows read before it.
     */
    public ArrayList<WordComment> GetComments(int wordId, int commentType) {
        ArrayList<WordComment> result = new ArrayList<WordComment>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            if (db == null)
                return result;

            Cursor cursor = db.query("table_word_comment_list",
                    new String[]{"wordId", "userNickName", "userSex", "userImageUrl", "commentDateTime",
                                 "commentText", "commentType"},
                    "wordId=? AND commentType=?",
                    new String[]{Integer.toString(wordId), Integer.toString(commentType)},
                    null, null, null, null
            );

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // The cursor indexes follow the projection order. An empty date string
                        // becomes null, the inverse of how AddComment writes a null date, and both
                        // sides use IsoDateFormat.
                        WordComment comment = new WordComment(
                                cursor.getInt(0),
                                cursor.getString(1),
                                cursor.getInt(2),
                                cursor.getString(3),
                                cursor.getString(4).isEmpty() ? null : DianbaoApplication.IsoDateFormat.parse(cursor.getString(4)),
                                cursor.getString(5),
                                cursor.getInt(6)
                        );

                        result.add(comment);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

        }
        catch (ParseException ex) {
            ex.printStackTrace();
        }
        finally {
            dbHelper.close();
        }
        return result;
    }

    /**
     * Inserts one row as given, without looking for an existing copy; errors are logged, not
     * thrown.
     */
    public void AddComment(WordComment comment)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try
        {
            if (db == null)
                return;

            ContentValues values = new ContentValues();
            values.put("wordId", comment.wordId);
            values.put("userNickName", comment.userNickName);
            values.put("userSex", comment.userSex);
            values.put("userImageUrl", comment.userImageUrl);
            values.put("commentDateTime", comment.commentDateTime == null ? "" : DianbaoApplication.IsoDateFormat.format(comment.commentDateTime));
            values.put("commentText", comment.commentText);
            values.put("commentType", comment.commentType);

            db.insert("table_word_comment_list", null, values);
        }
        catch (Exception ex) {
            String s = ex.getLocalizedMessage();
            Log.e("SQLiteDatabase", s+ex.getLocalizedMessage());
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Removes every cached comment for the pair and leaves other words and types untouched; a pair
     * with no rows simply deletes nothing.
     */
    public void ClearComments(int wordId, int commentType) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if (db == null)
                return;

            db.delete("table_word_comment_list",
                    "wordId = ? AND commentType = ?",
                    new String[]{Integer.toString(wordId), Integer.toString(commentType)}
            );
        }
        catch (Exception ex) {
            String s = ex.getLocalizedMessage();
            Log.e("SQLiteDatabase", s+ex.getLocalizedMessage());
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Value holder for one comment row, with non-null defaults for its text fields.
     */
    public static class WordComment
    {
        public int wordId = 0;
        public String userNickName = "";
        public int userSex = 3;
        public String userImageUrl = "";
        public Date commentDateTime = null;
        public String commentText = "";
        public int commentType = 0;

        public WordComment()
        {
        }

        public WordComment(int wordId,
                           String userNickName,
                           int userSex,
                           String userImageUrl,
                           Date commentDateTime,
                           String commentText,
                           int commentType)
        {
            this.wordId = wordId;
            this.userNickName = userNickName;
            this.userSex = userSex;
            this.userImageUrl = userImageUrl;
            this.commentDateTime = commentDateTime;
            this.commentText = commentText;
            this.commentType = commentType;
        }

        /**
         * wordId and commentType come from the arguments, not the JSON, so the caller decides
         * which group the comment is filed under. A null or missing userSex becomes 0, unlike the
         * field default of 3. The date is parsed with IsoDateFormat, the same format used for
         * storage.
         */
        public static WordComment CreateFromJson(JSONObject userJson, int wordId, int commentType) throws JSONException, ParseException
        {
            WordComment result = new WordComment();
            result.wordId = wordId;
            result.userNickName = userJson.isNull("userNickName") ? "" : userJson.getString("userNickName");
            result.userImageUrl = userJson.isNull("userImageUrl") ? "" : userJson.getString("userImageUrl");
            result.userSex = userJson.isNull("userSex") ? 0 : userJson.getInt("userSex");
            result.commentDateTime = userJson.isNull("commentDateTime") ? null : DianbaoApplication.IsoDateFormat.parse(userJson.getString("commentDateTime"));
            result.commentText = userJson.isNull("commentText") ? "" : userJson.getString("commentText");
            result.commentType = commentType;

            return result;
        }
    }
}
