/*
 * Tracks, per user, which library, book and unit combinations are unlocked and a selected status
 * for each, in table_unlocked_unit_list, with rows matched on userName, library, unit and book.
 * Public methods open the database from the shared helper, call the Inner helpers with that open
 * SQLiteDatabase, and close the helper in finally. The Inner helpers neither open nor close
 * anything, so they can run inside a caller's transaction, as ParseJsonUnitUnlockedList does. Each
 * write is an upsert: an existence check through InnerIsUnitUnlockExist, then an update or an
 * insert.
 */
package taldato.dianbao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.state.UserManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;

// Информация о каких словарях, юнитах, какому пользователю доступно изучение
public class UnlockedUnitDataSource {
    private MainDbSqliteHelper dbHelper = null;
    /**
     * Public fair semaphore with one permit; the methods here never acquire it, so callers must
     * serialize access themselves if they need to.
     */
    public final Semaphore mutex = new Semaphore(1, true);

    public UnlockedUnitDataSource(Context context, MainDbSqliteHelper main_db_helper) {
        dbHelper = main_db_helper;
    }

    /**
     * Marks the unit unlocked for the user. Any exception is printed, not thrown, so the caller
     * cannot tell whether the row was written.
     */
    public void UnlockUnit(String user_name, String library_name, int unit, int book, Date unlockDateTime, int selected_status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            try {
                InnerUnlockUnit(db, user_name, library_name, unit, book, unlockDateTime, selected_status);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbHelper.close();
            }
        }

    }

    /**
     * Same as the full overload with selected status 0.
     */
    public void UnlockUnit(String user_name, String library_name, int unit, int book, Date unlockDateTime) {
        UnlockUnit(user_name, library_name, unit, book, unlockDateTime, 0);
    }

    /**
     * Moves every row of oldUserName to newUserName. Rows newUserName already had are left as they
     * are, so both sets then sit under the new name.
     */
    public void MigrateUserData(String oldUserName, String newUserName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("userName", newUserName);
                db.update("table_unlocked_unit_list", values, "userName =?", new String[] { oldUserName});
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
     * If no row exists yet, one is inserted with only the selected status set, and unlockedStatus
     * and unlockDateTime are left out.
     */
    public void SetUnitSelectedStatus(String user_name, String library_name, int unit, int book, int selected_status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            try {
                InnerSetUnitSelectedStatus(db, user_name, library_name, unit, book, selected_status);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbHelper.close();
            }
        }
    }

    /**
     * Only the size of the unit list from the word library is used, and units are numbered from 1.
     * For example, a book with 3 units gets rows for units 1, 2 and 3, each updated or inserted
     * with the given status. The writes are not wrapped in a transaction, so an exception stops
     * the loop and keeps the units already written.
     */
    public void SetUnitSelectedStatusByBook(String user_name, String library_name, int book, int selected_status) {
        ArrayList<WordLibraryDataSource.UnitStruct> unitList =  DianbaoApplication.wordLibraryDataSource.GetUnitList(user_name, WordLibraryDataSource.LibraryNameToId(library_name), book);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            try {
                for (int unit = 0; unit < unitList.size(); unit++) {
                    // проверить наличие записи о юните (номера юнитов начинаются с 1)
                    boolean unlocked_unit_exist = InnerIsUnitUnlockExist(db, user_name, library_name, unit + 1, book);

                    if (unlocked_unit_exist) {
                        ContentValues values = new ContentValues();
                        values.put("selectedStatus", selected_status);
                        db.update("table_unlocked_unit_list", values, "userName=? AND library=? AND unit=? AND book=?", new String[]{user_name, library_name, Integer.toString(unit + 1), Integer.toString(book)});
                    } else {
                        // нет unlocked_unit - значит добавить его в таблицу
                        ContentValues values = new ContentValues();

                        values.put("userName", user_name);
                        values.put("library", library_name);
                        values.put("unit", unit + 1);
                        values.put("book", book);
                        values.put("selectedStatus", selected_status);
                        db.insert("table_unlocked_unit_list", null, values);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbHelper.close();
            }
        }

    }


    /**
     * Applies the whole server array inside one transaction under the current user. JSONException
     * and ParseException are rethrown after the rollback; any other exception is printed and also
     * rolls back, because setTransactionSuccessful is never reached. An empty array commits an
     * empty transaction.
     */
    public void ParseJsonUnitUnlockedList(JSONArray jsonUnitUnlockedArr) throws JSONException, ParseException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            db.beginTransaction();
            try {
                for (int indexToLearnList = 0; indexToLearnList < jsonUnitUnlockedArr.length(); indexToLearnList++) {
                    // unlockedStatus 1 unlocks the unit with the server's date. Any other value
                    // only sets the selected status and leaves existing unlock fields as they are.
                    if (jsonUnitUnlockedArr.getJSONObject(indexToLearnList).getInt("unlockedStatus") == 1) {

                        InnerUnlockUnit(db,
                                UserManager.getInstance().getCurrentUserName(),
                                jsonUnitUnlockedArr.getJSONObject(indexToLearnList).getString("library"),
                                jsonUnitUnlockedArr.getJSONObject(indexToLearnList).getInt("unit"),
                                jsonUnitUnlockedArr.getJSONObject(indexToLearnList).getInt("book"),
                                DianbaoApplication.RemoteDateTimeFormat.parse(jsonUnitUnlockedArr.getJSONObject(indexToLearnList).getString("unlockDateTime")),
                                jsonUnitUnlockedArr.getJSONObject(indexToLearnList).getInt("selectedStatus"));
                    } else {
                        // разблок - нет
                        InnerSetUnitSelectedStatus(db,
                                UserManager.getInstance().getCurrentUserName(),
                                jsonUnitUnlockedArr.getJSONObject(indexToLearnList).getString("library"),
                                jsonUnitUnlockedArr.getJSONObject(indexToLearnList).getInt("unit"),
                                jsonUnitUnlockedArr.getJSONObject(indexToLearnList).getInt("book"),
                                jsonUnitUnlockedArr.getJSONObject(indexToLearnList).getInt("selectedStatus"));

                    }

                }
                // Reached only after every element is applied, so the writes commit all together
                // or not at all.
                db.setTransactionSuccessful();
            } catch (JSONException e) {
                throw e;
            } catch (ParseException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // endTransaction commits only if the transaction was marked successful and
                // otherwise rolls back; it runs before close so the transaction is finished first.
                db.endTransaction();
                dbHelper.close();
            }
        }

    }

    /**
     * Sets unlockedStatus to 1 along with the date and the selected status. It needs an already
     * open db and leaves closing to the caller, and exceptions pass up to the caller.
     */
    public void InnerUnlockUnit(SQLiteDatabase db, String user_name, String library_name, int unit, int book, Date unlockDateTime, int selected_status) {
        String iso_now_str = DianbaoApplication.IsoDateFormat.format(unlockDateTime);

        // проверить наличие записи о юните
        boolean unlocked_unit_exist = InnerIsUnitUnlockExist(db, user_name, library_name, unit, book);

        if (unlocked_unit_exist) {
            ContentValues values = new ContentValues();
            values.put("unlockDateTime", iso_now_str);
            values.put("unlockedStatus", 1);
            values.put("selectedStatus", selected_status);
            db.update("table_unlocked_unit_list", values, "userName=? AND library=? AND unit=? AND book=?", new String[] { user_name, library_name, Integer.toString(unit), Integer.toString(book)});
        } else {
            // нет unlocked_unit - значит добавить его в таблицу
            ContentValues values = new ContentValues();

            values.put("userName", user_name);
            values.put("library", library_name);
            values.put("unit", unit);
            values.put("book", book);
            values.put("unlockDateTime", iso_now_str);
            values.put("unlockedStatus", 1);
            values.put("selectedStatus", selected_status);
            db.insert("table_unlocked_unit_list", null, values);
        }
    }

    /**
     * On an existing row this changes only selectedStatus, so a unit that is already unlocked
     * stays unlocked with its date.
     */
    public void InnerSetUnitSelectedStatus(SQLiteDatabase db, String user_name, String library_name, int unit, int book, int selectedStatus) {
        // проверить наличие записи о юните
        boolean unlocked_unit_exist = InnerIsUnitUnlockExist(db, user_name, library_name, unit, book);

            if (unlocked_unit_exist) {
                ContentValues values = new ContentValues();
                values.put("selectedStatus", selectedStatus);
                db.update("table_unlocked_unit_list", values, "userName=? AND library=? AND unit=? AND book=?", new String[] { user_name, library_name, Integer.toString(unit), Integer.toString(book)});
            } else {
                // нет unlocked_unit - значит добавить его в таблицу
                ContentValues values = new ContentValues();

                values.put("userName", user_name);
                values.put("library", library_name);
                values.put("unit", unit);
                values.put("book", book);
                values.put("selectedStatus", selectedStatus);
                db.insert("table_unlocked_unit_list", null, values);
            }
    }

    /**
     * True when any row matches the four values, whatever its unlockedStatus. A row inserted only
     * to hold a selected status therefore counts as existing and is updated by a later unlock
     * rather than duplicated.
     */
    public boolean InnerIsUnitUnlockExist(SQLiteDatabase db, String user_name, String library_name, int unit, int book) {
        // проверить наличие записи о юните
        boolean unlocked_unit_exist = false;
        Cursor cursor = db.query("table_unlocked_unit_list",
                new String[] {"unit"},
                "userName=? AND library=? AND unit=? AND book=?",
                new String[] { user_name, library_name, Integer.toString(unit), Integer.toString(book)},
                null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                unlocked_unit_exist = true;
            }
            // The cursor is closed before returning, because only the count is needed.
            cursor.close();
        }
        return unlocked_unit_exist;
    }


}
