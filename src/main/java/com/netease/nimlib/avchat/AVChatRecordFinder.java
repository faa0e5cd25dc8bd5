/*
 * Reads a call record back by chat id.
 */
package com.netease.nimlib.avchat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;

public final class AVChatRecordFinder {
    /**
     * Opens its own database through AVChatRecordWriter.open and closes it before returning. It
     * returns null when no row has the chat id; chat_id is the primary key, so at most one row can
     * match.
     */
    public static AVChatRecordImpl find(long chatId) {
        SQLiteDatabase db = AVChatRecordWriter.open();
        Cursor cursor = db.rawQuery("SELECT account, state, time, duration FROM avchat_record WHERE chat_id = ?",
                new String[]{String.valueOf(chatId)});
        AVChatRecordImpl record = null;
        if (cursor.moveToFirst()) {
            record = new AVChatRecordImpl();
            record.chatId = chatId;
            record.account = cursor.getString(0);
            // AVChatRecordWriter.save stores the state as the enum constant's name, so valueOf
            // turns it back; a name that is not in AVChatRecordState throws.
            record.state = AVChatRecordState.valueOf(cursor.getString(1));
            record.time = cursor.getLong(2);
            record.duration = cursor.getInt(3);
        }
        cursor.close();
        db.close();
        return record;
    }
}
