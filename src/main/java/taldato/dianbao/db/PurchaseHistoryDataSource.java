/*
 * Stores purchases in table_purchase_history and tracks whether each one is confirmed. AddPurchase
 * inserts a record, GetNextNotConfirmedPurchase reads back one row with confirmed 0 for a user
 * along with its row id, and ConfirmPurchase sets confirmed to 1 for that id. Dates are written as
 * text with DianbaoApplication.IsoDateFormat and parsed back with the same formatter. Every method
 * ends with dbHelper.close() to release the permit the helper's getter took.
 */
package taldato.dianbao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import taldato.dianbao.taldato.DianbaoApplication;

import java.text.ParseException;
import java.util.concurrent.Semaphore;

public class PurchaseHistoryDataSource {
    private MainDbSqliteHelper dbHelper = null;

    /**
     * A separate semaphore from the helper's; the methods here lock only through the helper's
     * getters.
     */
    public final Semaphore mutex = new Semaphore(1, true);

    public PurchaseHistoryDataSource(
            Context context,
            MainDbSqliteHelper dbHelper
    ) {
        this.dbHelper = dbHelper;
    }

    /**
     * Insert errors are logged, not thrown. The record's confirmed value is stored as given, so a
     * value of 0 keeps the row eligible for GetNextNotConfirmedPurchase.
     */
    public void AddPurchase(
            PurchaseHistoryRecordStruct record
    ) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if (database != null) {
            try {


                ContentValues cv = new ContentValues();
                cv.put(MainDbSqliteHelper.COLUMN_PURCHASE_ID,
                        record.purchaseId);
                cv.put(MainDbSqliteHelper.COLUMN_USER_NAME,
                        record.userName);
                cv.put(MainDbSqliteHelper.COLUMN_PRICE,
                        record.price);
                cv.put(MainDbSqliteHelper.COLUMN_PURCHASE_DATE,
                        DianbaoApplication.IsoDateFormat.format(record.purchaseDate));
                cv.put(MainDbSqliteHelper.COLUMN_CONFIRMED,
                        record.confirmed);
                database.insert(MainDbSqliteHelper.TABLE_PURCHASE_HISTORY, null, cv);
            }
            catch (Exception ex)
            {
                String m = ex.getLocalizedMessage();
                Log.e("SQLiteDatabase",ex.getLocalizedMessage()+m);
            }
            finally
            {
                dbHelper.close();
            }
            return;
        }
        dbHelper.close();
    }

    /**
     * Returns null when the user has no unconfirmed row or the stored date fails to parse. With no
     * orderBy, SQLite decides which matching row comes first. Columns are read by index, so they
     * depend on the projection order: id at 0 through confirmed at 5.
     */
    public PurchaseHistoryAndIdRecordStruct GetNextNotConfirmedPurchase(
            String userName
    ) {
        PurchaseHistoryAndIdRecordStruct result = null;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        if (database != null) {
            Cursor c = null;
            try {
                c = database.query(
                        MainDbSqliteHelper.TABLE_PURCHASE_HISTORY,
                        new String[]{
                                "id",
                                MainDbSqliteHelper.COLUMN_PURCHASE_ID,
                                MainDbSqliteHelper.COLUMN_USER_NAME,
                                MainDbSqliteHelper.COLUMN_PRICE,
                                MainDbSqliteHelper.COLUMN_PURCHASE_DATE,
                                MainDbSqliteHelper.COLUMN_CONFIRMED
                        },
                        MainDbSqliteHelper.COLUMN_USER_NAME + "=? AND " + MainDbSqliteHelper.COLUMN_CONFIRMED + "=0",
                        new String[]{
                                userName
                        },
                        null,
                        null,
                        null,
                        null
                );
                // moveToFirst is false for an empty result, which leaves result null.
                if (c.moveToFirst()) {
                    result = new PurchaseHistoryAndIdRecordStruct(
                            c.getInt(0),
                            c.getString(1),
                            c.getString(2),
                            c.getInt(3),
                            DianbaoApplication.IsoDateFormat.parse(c.getString(4)),
                            c.getInt(5)
                    );
                }
            } catch (ParseException ex) {
                ex.printStackTrace();

            } finally {
                if (c != null) {
                    c.close();
                }
                dbHelper.close();
            }
        } else {
            dbHelper.close();
        }
        return result;
    }

    /**
     * Matches by row id, so it takes the id from GetNextNotConfirmedPurchase. An id with no row
     * updates nothing, and errors are only logged.
     */
    public void ConfirmPurchase(
            Integer id
    ) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if (database != null) {
            try
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MainDbSqliteHelper.COLUMN_CONFIRMED, 1);
                database.update(
                        MainDbSqliteHelper.TABLE_PURCHASE_HISTORY,
                        contentValues,
                        "id" + " =?",
                        new String[]{
                                Integer.toString(id)
                        }
                );
            }
            catch (Exception ex)
            {
                String m = ex.getLocalizedMessage();
                Log.e("SQLiteDatabase",ex.getLocalizedMessage()+m);
            }
            finally
            {
                dbHelper.close();
            }
            return;
        }
        dbHelper.close();
    }

}
