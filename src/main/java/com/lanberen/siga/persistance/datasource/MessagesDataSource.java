/*
 * Stores chat messages in the table messages, with an integer _id that SQLite assigns on insert.
 * Callers open the source before createMessage, the queries and the deletes, and close it
 * afterwards; deleteAll opens and closes itself. createMessage returns the row read back rather
 * than its argument, so the caller gets the new id. Every read goes through cursorToMessage, which
 * depends on the column order in allColumns.
 */
package com.lanberen.siga.persistance.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanberen.siga.model.Message;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.persistance.helper.MessageSQLiteHelper;
import com.lanberen.siga.service.UserService;

import java.util.ArrayList;
import java.util.List;

public class MessagesDataSource {
    // Database Fields
    private SQLiteDatabase database;
    private MessageSQLiteHelper dbHelper;

    /**
     * Order matters: cursorToMessage reads by position, from index 0 for _id to 7 for
     * date_received. Adding or moving a name here shifts every field.
     */
    private String[] allColumns = {
            "_id",
            "body",
            "sender_id",
            "sender",
            "receiver_id",
            "receiver",
            "date_sent",
            "date_received"
    };

    public MessagesDataSource(Context context) {
        dbHelper = new MessageSQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void dropTable() {
        database.execSQL("DROP TABLE IF EXISTS messages");
    }


    /**
     * _id is never put, so SQLite assigns it. The date columns are skipped when null.
     */
    public Message createMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put("body", message.getBody());
        values.put("sender_id", message.getSenderId());
        values.put("sender", message.getSender());
        values.put("receiver_id", message.getReceiverId());
        values.put("receiver", message.getReceiver());
        if (message.getDateSent() != null) {
            values.put("date_sent", message.getDateSent());
        }
        if (message.getDateReceived() != null) {
            values.put("date_received", message.getDateReceived());
        }
        // insert returns the new row id, and querying by that id reads the stored row back. The
        // result therefore carries the database id and any column defaults.
        long insertId = database.insert("messages", null, values);
        Cursor cursor = database.query("messages",
            allColumns, "_id = " + insertId, null,
            null, null, null);
        cursor.moveToFirst();
        Message newMessage = cursorToMessage(cursor);
        cursor.close();

        return newMessage;
    }

    /**
     * Deletes by numeric _id, so the message must have come from this table with its id set.
     */
    public void deleteMessage(Message message) {
        long id = message.getId();
        database.delete("messages", "_id = " + id, null);
    }

    /**
     * Opens and closes itself, ending any handle a caller had opened before.
     */
    public void deleteAll() {
        open();
        database.execSQL("delete from messages");
        close();
    }

    public List<Message> getAllMessages() {
        List<Message> messages = new ArrayList<>();

        Cursor cursor = database.query("messages", allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Message message = cursorToMessage(cursor);
            messages.add(message);
            cursor.moveToNext();
        }

        cursor.close();

        return messages;
    }

    /**
     * Returns messages whose sender is either the given motorist or the one reported by
     * UserService.getMotorist, which must be non-null because getId is called on it. With ids "7"
     * and "3" the arguments are ["7","3"]. Only sender_id is matched, so messages received by
     * those ids are left out.
     */
    public List<Message> getAllMessages(String motoristId, Context context) {
        List<Message> messages = new ArrayList<>();
        Motorist motorist = UserService.getMotorist(context);

        Cursor cursor = database.query("messages", allColumns,
            "sender_id = ? or sender_id = ?",
            new String[]{String.valueOf(motoristId), String.valueOf(motorist.getId())}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Message message = cursorToMessage(cursor);
            messages.add(message);
            cursor.moveToNext();
        }

        cursor.close();

        return messages;
    }

    public List<Message> getAllConversations(String userId) {
        List<Message> messages = new ArrayList<>();

        // Grouping by sender among messages not sent by userId gives one row per other sender.
        // SQLite picks which row of a group is returned, so it is not necessarily the latest.
        Cursor cursor = database.query("messages", allColumns,
            "sender_id != ?", new String[]{String.valueOf(userId)}, "sender", null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Message message = cursorToMessage(cursor);
            messages.add(message);
            cursor.moveToNext();
        }

        cursor.close();

        return messages;
    }

    /**
     * Removes every message the motorist sent or received, matching both columns against the same
     * id.
     */
    public void deleteConversation(String motoristId) {
        database.delete("messages", "sender_id = ? or receiver_id = ?",
            new String[]{String.valueOf(motoristId), String.valueOf(motoristId)});
    }

    /**
     * Every query here passes allColumns as its projection, which keeps the fixed indexes 0 to 7
     * valid.
     */
    private Message cursorToMessage(Cursor cursor) {
        Message message = new Message();

        message.setId(cursor.getLong(0));
        message.setBody(cursor.getString(1));
        message.setSenderId(cursor.getString(2));
        message.setSender(cursor.getString(3));
        message.setReceiverId(cursor.getString(4));
        message.setReceiver(cursor.getString(5));
        message.setDateSent(cursor.getLong(6));
        message.setDateReceived(cursor.getLong(7));
        return message;
    }
}
