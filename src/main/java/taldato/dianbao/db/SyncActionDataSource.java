/*
 * Keeps a per-user queue of sync actions in table_sync_action_list. The static Create factories
 * build a SyncActionRecord for one of five action kinds and put the kind-specific values into
 * param0, param1 and param2. AddSyncAction stores one record, writing its time as text through
 * DianbaoApplication.IsoDateFormat. GetLastActionList reads a user's rows back as
 * SyncIdActionRecord, parsing the time with the same format, and RemoveActionsById deletes rows by
 * those ids. Each of the three instance methods opens the database from the shared helper and
 * calls dbHelper.close() before returning.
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

// Класс для работы с таблицей уже выполненных действий при синхронизации
public class SyncActionDataSource {

    /**
     * One user action waiting to be synced. The meaning of param0 to param2 depends on which
     * CONST_ACTION_ string is in action, as set by the Create factories; unused params keep their
     * defaults of 0 and empty.
     */
    public static class SyncActionRecord {
        public String userName = "";
        public String action = "";

        /**
         * Word id for the history, favorites and learn-status actions, or the unit number for
         * unlock-unit.
         */
        public int param0 = 0;
        /**
         * Learn status for learn-status-change, book number for unlock-unit, otherwise 0.
         */
        public int param1 = 0;
        /**
         * Only unlock-unit fills this (library name); every other factory leaves it empty.
         */
        public String param2 = "";
        /**
         * Defaults to the moment the record is created; it is stored as IsoDateFormat text and
         * parsed back on read.
         */
        public Date actionDateTime = new Date();

        public SyncActionRecord() {

        }

        public SyncActionRecord(String userName, String action, int param0, int param1, String param2, Date actionDateTime) {
            this.userName = userName;
            this.action = action;
            this.param0 = param0;
            this.param1 = param1;
            this.param2 = param2;
            this.actionDateTime = actionDateTime;
        }
    }

    /**
     * A stored action together with its row id from the table; GetLastActionList returns these so
     * the caller can pass the ids to RemoveActionsById once the actions are sent.
     */
    public static class SyncIdActionRecord extends SyncActionRecord {
        public int id = 0;

        public SyncIdActionRecord() {
        }

        /**
         * Copies the fields by assignment, so the Date and the strings are shared with the source
         * record, not cloned.
         */
        public SyncIdActionRecord(int id, SyncActionRecord syncActionRecord) {
            this.id = id;
            this.userName = syncActionRecord.userName;
            this.action = syncActionRecord.action;
            this.param0 = syncActionRecord.param0;
            this.param1 = syncActionRecord.param1;
            this.param2 = syncActionRecord.param2;
            this.actionDateTime = syncActionRecord.actionDateTime;
        }
    }

    /**
     * Values written to the action column, one per kind of action.
     */
    public static final String CONST_ACTION_HISTORY_ADD = "history-add";
    public static final String CONST_ACTION_FAVORITES_ADD = "favorites-add";
    public static final String CONST_ACTION_FAVORITES_DELETE = "favorites-delete";
    public static final String CONST_ACTION_LEARN_STATUS_CHANGE = "learn-status-change";
    public static final String CONST_ACTION_UNLOCK_UNIT = "unlock-unit";

    private MainDbSqliteHelper dbHelper = null;
    /**
     * Public fair semaphore with one permit. No method in this class acquires it, so any locking
     * around these calls is the caller's job.
     */
    public final Semaphore mutex = new Semaphore(1, true);

    public SyncActionDataSource(Context context, MainDbSqliteHelper main_db_helper) {
        dbHelper = main_db_helper;
    }

    /**
     * The caller supplies the time, so a history entry keeps the time it was made rather than the
     * time it is queued.
     */
    public static SyncActionRecord CreateActionHistoryAdd(String userName, int history_word_id, Date actionDateTime) {
        SyncActionRecord res = new SyncActionRecord();
        res.userName = userName;
        res.action = CONST_ACTION_HISTORY_ADD;
        res.param0 = history_word_id;
        res.actionDateTime = actionDateTime;
        return res;
    }

    /**
     * Unlike the history and learn-status factories, the favorites factories stamp the current
     * time instead of taking one.
     */
    public static SyncActionRecord CreateActionFavoritesAdd(String userName, int favorites_word_id) {
        SyncActionRecord res = new SyncActionRecord();
        res.userName = userName;
        res.action = CONST_ACTION_FAVORITES_ADD;
        res.param0 = favorites_word_id;
        res.actionDateTime = new Date();
        return res;
    }

    public static SyncActionRecord CreateActionFavoritesDelete(String userName, int favorites_word_id) {
        SyncActionRecord res = new SyncActionRecord();
        res.userName = userName;
        res.action = CONST_ACTION_FAVORITES_DELETE;
        res.param0 = favorites_word_id;
        res.actionDateTime = new Date();
        return res;
    }

    public static SyncActionRecord CreateActionLearnStatusChange(String userName, int word_id, int learn_status, Date actionDateTime) {
        SyncActionRecord res = new SyncActionRecord();
        res.userName = userName;
        res.action = CONST_ACTION_LEARN_STATUS_CHANGE;
        res.param0 = word_id;
        res.param1 = learn_status;
        res.actionDateTime = actionDateTime;
        return res;
    }

    /**
     * Packs unit into param0, book into param1 and the library name into param2; for example, unit
     * 3 of book 2 gives param0=3, param1=2.
     */
    public static SyncActionRecord CreateActionUnlockUnit(String userName, int unit, int book, String libraryName, Date actionDateTime) {
        SyncActionRecord res = new SyncActionRecord();
        res.userName = userName;
        res.action = CONST_ACTION_UNLOCK_UNIT;
        res.param0 = unit;
        res.param1 = book;
        res.param2 = libraryName;
        res.actionDateTime = actionDateTime;
        return res;
    }


    public void AddSyncAction(SyncActionRecord syncActionRecord) {
        // добавить действие пользователя в таблицу выполненных действий
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            try {
                // Formatting happens inside the try, so a date that cannot be formatted is logged
                // and no row is inserted.
                String iso_now_str = DianbaoApplication.IsoDateFormat.format(syncActionRecord.actionDateTime);

                ContentValues values = new ContentValues();
                values.put("userName", syncActionRecord.userName);
                values.put("action", syncActionRecord.action);
                values.put("param0", syncActionRecord.param0);
                values.put("param1", syncActionRecord.param1);
                values.put("param2", syncActionRecord.param2);
                values.put("actionDateTime", iso_now_str);
                // The id column is not set here; the id the row gets is the one GetLastActionList
                // later returns.
                db.insert("table_sync_action_list", null, values);

            } catch (Exception e) {
                String localized_message = e.getLocalizedMessage();
                Log.e("SQLiteDatabase", localized_message + e.getLocalizedMessage());
            } finally {
                dbHelper.close();
            }
        } else {
            dbHelper.close();
        }

    }

	/**
	 * Returns every row for userName in the order SQLite yields it, since no ordering is given.
	 * The result is empty when the database is null or closed or the user has no rows. A
	 * ParseException is caught, but any other exception leaves the method after the helper is
	 * closed.
	 */
	public ArrayList<SyncIdActionRecord> GetLastActionList(String userName) {
        ArrayList<SyncIdActionRecord> nResult = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            if (db != null) {
                if (db.isOpen()) {
                    Cursor cur = db.query("table_sync_action_list",
                            new String[] {"id", "userName", "action", "param0", "param1", "param2", "actionDateTime"},
                            "userName=?",
                            new String[] { userName},
                            null, null, null, null);

                    if (cur != null) {
                        if (!cur.isClosed()) {
                            // moveToFirst is false on an empty result, which leaves the list
                            // empty.
                            if (cur.moveToFirst()) {
                                do {
                                    // The column indexes follow the projection order above: 0 is
                                    // id, 1 to 5 are userName to param2, and 6 is actionDateTime.
                                    SyncIdActionRecord record = new SyncIdActionRecord(cur.getInt(0),
                                            new SyncActionRecord(cur.getString(1),
                                                                 cur.getString(2),
                                                                 cur.getInt(3),
                                                                 cur.getInt(4),
                                                                 cur.getString(5),
                                                                 DianbaoApplication.IsoDateFormat.parse(cur.getString(6))));

                                    nResult.add(record);
                                } while (cur.moveToNext());
                            }

                            cur.close();
                        }
                    }
                }
            }
        }
        catch (ParseException e) {
            // The rows read before the bad date stay in the list and are returned; that row and
            // any after it are dropped.
            e.printStackTrace();
        } finally {
            dbHelper.close();
        }

        return nResult;
    }

    /**
     * Runs one delete per id, with no transaction. If a delete throws, the remaining ids are
     * skipped while earlier deletes stay, and the error is only logged. An empty list deletes
     * nothing, and an id with no row matches nothing.
     */
    public void RemoveActionsById(ArrayList<Integer> sync_action_id_arr) {
        // удалить действия пользователя из таблицы выполненных действий
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            try {
                for (Integer sync_action_id : sync_action_id_arr) {
                    ContentValues values = new ContentValues();
                    values.put("id", sync_action_id);
                    // The id is bound as a string argument to the id=? filter.
                    db.delete("table_sync_action_list", "id=?", new String[]{Integer.toString(sync_action_id)});
                }

            } catch (Exception e) {
                String localized_message = e.getLocalizedMessage();
                Log.e("SQLiteDatabase", localized_message + e.getLocalizedMessage());
            } finally {
                dbHelper.close();
            }
        } else {
            dbHelper.close();
        }

    }

}
