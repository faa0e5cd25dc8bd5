/*
 * Saves call records in the SDK's database, one row per chat id.
 */
package com.netease.nimlib.avchat;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.nimlib.NimContext;

public final class AVChatRecordWriter {
    /**
     * Each call builds a new open helper on the SDK context, so the table is created the first
     * time the database file is opened; the caller must close the returned database.
     */
    static SQLiteDatabase open() {
        return new SQLiteOpenHelper(NimContext.getContext(), "nim_avchat.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE avchat_record (chat_id INTEGER PRIMARY KEY, account TEXT,"
                        + " state TEXT, time INTEGER, duration INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /**
     * CONFLICT_REPLACE makes a save for an existing chat id overwrite that row, so the latest
     * state replaces the earlier one. record.state must be non-null, because its name is written.
     */
    public static void save(AVChatRecordImpl record) {
        ContentValues values = new ContentValues();
        values.put("chat_id", record.chatId);
        values.put("account", record.account);
        values.put("state", record.state.name());
        values.put("time", record.time);
        values.put("duration", record.duration);
        SQLiteDatabase db = open();
        db.insertWithOnConflict("avchat_record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }
}
