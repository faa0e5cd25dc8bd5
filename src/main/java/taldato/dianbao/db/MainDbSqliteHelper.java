/*
 * Manages the app's single SQLite file. The word data comes from a bundled raw resource that is
 * copied over the database path, after which InitFromPackage adds the per-user tables, and
 * onUpgrade adds the movie download table when the target version is 2. The public constants name
 * the tables and columns so the data source classes build their queries from them. Each call to
 * getWritableDatabase or getReadableDatabase takes the single permit of a fair semaphore and close
 * gives it back, so callers must pair each successful get with one close; a second get on any
 * thread waits until then.
 */
package taldato.dianbao.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import taldato.dianbao.R;
import taldato.dianbao.taldato.DianbaoApplication;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

public class MainDbSqliteHelper extends SQLiteOpenHelper
{
    /**
     * File name used both for the helper's own open calls and for the path CopyFromPackage writes
     * to, so the copy replaces exactly the file the helper opens.
     */
    private static final String DATABASE_NAME = "dianbao.db";
    private static final int DATABASE_VERSION = 1;
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_IDX = "idx";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_WORD = "word";
    public static final String COLUMN_WORD_CLASS = "wordClass";
    public static final String COLUMN_PRONUNCIATION = "pronuciation";
    public static final String COLUMN_MEANING = "meaning";
    public static final String COLUMN_MEANING2 = "meaning2";
    public static final String COLUMN_PLURAL = "plural";
    public static final String COLUMN_THIRD_PERS = "thirdPers";
    public static final String COLUMN_PRESENT_PARTICIPLE = "presentParticiple";
    public static final String COLUMN_PAST_SIMPLE = "pastSimple";
    public static final String COLUMN_PAST_PARTICIPLE = "pastParticiple";
    public static final String COLUMN_COMPARATIVE = "comparative";
    public static final String COLUMN_SUPERLATIVE = "superlative";
    public static final String COLUMN_FREQUENCY_RANK = "frequencyRank";
    public static final String COLUMN_STAR = "star";
    public static final String COLUMN_LIBRARY = "library";
    public static final String COLUMN_UNIT = "unit";
    public static final String COLUMN_BOOK = "book";
    public static final String TABLE_WORDLIBRARY = "wordlibrary";
    public static final String TABLE_BOOKS = "books";
    public static final String TABLE_WORDLIBRARY_HISTORY = "table_wordlibrary_history";
    public static final String COLUMN_WORD_ID = "wordId";
    public static final String COLUMN_USER_NAME = "userName";
    public static final String COLUMN_HISTORY_DATE_TIME = "historyDateTime";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_LEARN_DATE_TIME = "learnDateTime";
    public static final String TABLE_WORD_LEARN = "table_word_learn";
    public static final String COLUMN_UNLOCKED_STATUS = "unlockedStatus";
    public static final String TABLE_UNLOCKED_UNIT_LIST = "table_unlocked_unit_list";
    public static final String COLUMN_SELECTED_STATUS = "selectedStatus";
    public static final String COLUMN_UNLOCK_DATE_TIME = "unlockDateTime";
    public static final String TABLE_WORD_FAVORITES = "table_word_favorites";
    public static final String TABLE_WORD_COMMENT_LIST = "table_word_comment_list";
    public static final String COLUMN_USER_NICKNAME = "userNickName";
    public static final String COLUMN_USER_SEX = "userSex";
    public static final String COLUMN_USER_IMAGE_URL = "userImageUrl";
    public static final String COLUMN_COMMENT_DATE_TIME = "commentDateTime";
    public static final String COLUMN_COMMENT_TEXT = "commentText";
    public static final String COLUMN_COMMENT_TYPE = "commentType";
    public static final String TABLE_SYNC_ACTION_LIST = "table_sync_action_list";
    public static final String COLUMN_ACTION = "action";
    public static final String COLUMN_PARAM0 = "param0";
    public static final String COLUMN_PARAM1 = "param1";
    public static final String COLUMN_PARAM2 = "param2";
    public static final String COLUMN_ACTION_DATE_TIME = "actionDateTime";
    public static final String TABLE_USER_PROFILE = "table_user_profile";
    public static final String COLUMN_TRUE_NAME = "trueName";
    public static final String COLUMN_NICK_NAME = "nickName";
    public static final String COLUMN_ENGLISH_NAME = "englishName";
    public static final String COLUMN_IM_TOKEN = "imToken";
    public static final String COLUMN_SEX = "sex";
    public static final String COLUMN_BIRTHDAY = "birthday";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_PHOTO = "photo";
    public static final String COLUMN_BLOOD_TYPE = "bloodType";
    public static final String COLUMN_CREATE_TIME = "createTime";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_EDUCATION = "education";
    public static final String COLUMN_COINS = "coins";
    public static final String COLUMN_VIP_LEVEL = "vipLevel";
    public static final String COLUMN_VIP_START_DATE = "vipStartDate";
    public static final String COLUMN_VIP_END_DATE = "vipEndDate";
    public static final String COLUMN_INVITE_CODE = "inviteCode";
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_CELLPHONE = "cellphone";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_PROFESSION = "profession";
    public static final String COLUMN_SIGNATURE = "signature";
    public static final String COLUMN_GOLDS = "golds";
    public static final String TABLE_PURCHASE_HISTORY = "table_purchase_history";
    public static final String COLUMN_PURCHASE_DATE = "purchaseDate";
    public static final String COLUMN_CONFIRMED = "confirmed";
    public static final String COLUMN_PURCHASE_ID = "purchaseId";
    public static final String COLUMN_PRICE = "price";
    public static final String TABLE_MOVIEWORD_LEARN = "table_movieword_learn";
    /**
     * Used by onUpgrade's create statement and by every query in MovieDownLoadDataSource, so both
     * sides name the same table.
     */
    public static final String TABLE_MOVIEDOWNDLE_HISTORY = "movie_download";

    /**
     * One permit with fairness on, so waiting threads receive it in arrival order; a second getter
     * blocks until the current holder calls close.
     */
    public final Semaphore mutex = new Semaphore(1, true);

    /**
     * Private so outside code can only choose the version. The file name is fixed to
     * DATABASE_NAME, and a null factory means the default cursor factory is used.
     */
    private MainDbSqliteHelper(Context context, String path,
                               SQLiteDatabase.CursorFactory factory, int version) {
        super(context, path, factory, version);
    }

    /**
     * The version passed here decides whether onUpgrade runs: a stored version below it triggers
     * onUpgrade, and only 2 creates the movie table.
     */
    public MainDbSqliteHelper(Context context, int version) {
        this(context, DATABASE_NAME, null, version);
    }

    // Overwrites the database file with the bundled copy, then adds the per-user tables.
    public void InitFromPackage() {
        // Opens through super, not the overridden getter, so no semaphore permit is taken. Opening
        // once makes the database file and its folder exist at the path, and closing it lets the
        // next open read the file that CopyFromPackage writes instead of the one already open.
        super.getWritableDatabase().close();
        // Runs before the create statements so they apply to the copied file. The copy replaces
        // the whole file, so any rows written before are lost.
        CopyFromPackage();

        // Plain create table throws an SQLException if the table already exists, so this method
        // expects a copied file that lacks these per-user tables, and it can run only once per
        // copy.
        String TABLE_WORDLIBRARY_HISTORY_CREATE = "create table table_wordlibrary_history(id integer primary key autoincrement, userName text not null, wordId integer not null, historyDateTime text not null);";
        String TABLE_WORD_LEARN_CREATE = "create table table_word_learn(id integer primary key autoincrement, userName text not null, wordId integer not null, status integer not null, learnDateTime text not null);";
        String TABLE_UNLOCKED_UNIT_LIST_CREATE = "create table table_unlocked_unit_list(id integer primary key autoincrement, userName text not null, library text not null, unit integer not null, book integer not null, unlockDateTime text, unlockedStatus integer not null default 0, selectedStatus integer not null default 1);";
        String TABLE_WORD_FAVORITES_CREATE = "create table table_word_favorites(id integer primary key autoincrement, userName text not null, wordId integer not null);";
        String TABLE_WORD_COMMENT_LIST_CREATE = "create table table_word_comment_list(id integer primary key autoincrement, wordId integer not null, userNickName text not null, userSex integer not null, userImageUrl text not null, commentDateTime text not null, commentText text not null, commentType integer not null);";
        String TABLE_SYNC_ACTION_LIST_CREATE = "create table table_sync_action_list(id integer primary key autoincrement, userName text not null, action text not null, param0 integer, param1 integer, param2 text, actionDateTime text not null);";
        String TABLE_USER_PROFILE_CREATE = "create table table_user_profile(id integer primary key autoincrement, name text not null, trueName text not null, nickName text, englishName text, imToken text, sex integer not null default 3, birthday text not null default '0', email text, phone text, createTime text, address text, photo text, bloodType text, star text, education text, cellphone text, city text, profession text, signature text, coins integer not null default 0, vipLevel integer not null default 0, vipStartDate text, vipEndDate text, inviteCode text, golds integer not null default 0, userId integer not null);";
        String TABLE_PURCHASE_HISTORY_CREATE = "create table table_purchase_history(id integer primary key autoincrement, purchaseId text not null, userName text not null, price integer not null, purchaseDate text not null, confirmed integer not null);";

        // Each call goes to super.getWritableDatabase, which reopens the database after the
        // earlier close and then returns the same open instance for the remaining statements,
        // again without touching the semaphore.
        super.getWritableDatabase().execSQL(TABLE_WORDLIBRARY_HISTORY_CREATE);
        super.getWritableDatabase().execSQL(TABLE_WORD_LEARN_CREATE);
        super.getWritableDatabase().execSQL(TABLE_UNLOCKED_UNIT_LIST_CREATE);
        super.getWritableDatabase().execSQL(TABLE_WORD_FAVORITES_CREATE);
        super.getWritableDatabase().execSQL(TABLE_WORD_COMMENT_LIST_CREATE);
        super.getWritableDatabase().execSQL(TABLE_SYNC_ACTION_LIST_CREATE);
        super.getWritableDatabase().execSQL(TABLE_USER_PROFILE_CREATE);
        super.getWritableDatabase().execSQL(TABLE_PURCHASE_HISTORY_CREATE);

        // Created after the other tables. If this statement fails, the tables above already exist,
        // so a repeat run fails at the first create.
        String TABLE_MOVIEWORD_LEARN_CREATE = "create table table_movieword_learn(id integer primary key autoincrement,userName text not null,movieId text not null, movieName text not null,  word text not null, firstSentenceIdx  integer not null,firstLibrary text,library text,wordIdx integer not null,frequency integer not null,status integer not null,learnDateTime text not null)";
        super.getWritableDatabase().execSQL(TABLE_MOVIEWORD_LEARN_CREATE);
    }

    /**
     * Copies the raw resource R.raw.dianbao byte for byte onto the DATABASE_NAME path and
     * truncates whatever file is there. It uses DianbaoApplication's context, not the one given to
     * the constructor.
     */
    public void CopyFromPackage() {
        Log.e("createtable","WriteRead");
        InputStream iS = DianbaoApplication.getContext().getResources().openRawResource(R.raw.dianbao);

        String path = DianbaoApplication.getContext().getDatabasePath(DATABASE_NAME).getAbsolutePath();

        OutputStream oS = null;
        try {
            // FileOutputStream throws FileNotFoundException if the databases folder is absent; the
            // earlier open in InitFromPackage creates that folder.
            oS = new FileOutputStream(path);

            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns the count of bytes read, up to 1024, or -1 at the end of the stream, so
            // the loop stops at end of data. For a 2500 byte resource it writes 1024, then 1024,
            // then 452 bytes.
            while ((length = iS.read(buffer)) > 0) {
                oS.write(buffer, 0, length);
            }
            //Close the streams
            iS.close();
            oS.flush();
            oS.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // The finally block closes both streams on every path, including after the closes in
            // the try block; errors while closing are only printed.
            try {
                iS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (oS != null) {
                try {
                    oS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Nothing is created here because the schema comes from CopyFromPackage and InitFromPackage,
     * so a helper opened on a new empty file gets no tables from this callback.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.e("execSQL","创建数据库   onCreate");
    }

    /**
     * SQLiteOpenHelper calls this when the stored version is lower than the requested one. Only a
     * target of exactly 2 adds movie_download; other target versions add nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("execSQL", "onUpgrade: oldVersion" + oldVersion + " newVersion="+newVersion);

        if (newVersion == 2) {
            // "if not exists" keeps the statement from failing when the table is already there.
            // movieId is the primary key, so no two rows can share an id.
            String TABLE_MOVIEDOWNDLE_HISTORY_CREATE = "create table if not exists " + TABLE_MOVIEDOWNDLE_HISTORY+"("
                    + "movieId text primary key,"
                    + "moviename text,"
                    + "imageurl text,"
                    + "moviestate text,"
                    + "movieprogress int,"
                    + "movieUrl text"
                    + ")";
            db.execSQL(TABLE_MOVIEDOWNDLE_HISTORY_CREATE);
        }

    }

    /**
     * Takes the semaphore permit before opening and still holds it on return, so the caller must
     * later call close to release it. If the open throws a RuntimeException, the permit is
     * released before the rethrow so a failed open does not block later callers. If the wait is
     * interrupted, it returns null without holding the permit.
     */
    @Override
    public SQLiteDatabase getWritableDatabase()
    {
        SQLiteDatabase result = null;
        try
        {
            mutex.acquire();
            try
            {
                result = super.getWritableDatabase();
            }
            catch (RuntimeException ex)
            {
                mutex.release();
                throw ex;
            }
        }
        catch (InterruptedException ie)
        {
            ie.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Same permit rules as getWritableDatabase: the permit is held on success, released if the
     * open throws, and not held when null is returned after an interrupt.
     */
    @Override
    public SQLiteDatabase getReadableDatabase()
    {
        SQLiteDatabase result = null;
        try
        {
            mutex.acquire();
            try
            {
                result = super.getReadableDatabase();
            }
            catch (RuntimeException ex)
            {
                mutex.release();
                throw ex;
            }
        }
        catch (InterruptedException e)
        {
            Log.e("SQLiteDatabase","Error in getWritableDatabase()");
            return null;
        }

        return result;
    }

    /**
     * Closes the open database, then releases the permit so the next waiting getter can proceed.
     * Each call adds one permit back, so it must be called once per successful get.
     */
    @Override
    public void close()
    {
        super.close();
        mutex.release();

    }


}
