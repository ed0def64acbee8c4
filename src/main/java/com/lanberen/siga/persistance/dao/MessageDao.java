/*
 * Stores one chat message by opening a MessagesDataSource, inserting the message and closing it;
 * the copy that createMessage reads back is dropped.
 */
package com.lanberen.siga.persistance.dao;

import android.content.Context;

import com.lanberen.siga.model.Message;
import com.lanberen.siga.persistance.datasource.MessagesDataSource;

public class MessageDao {

    public static void saveMessage(Context context, Message message) {
        MessagesDataSource dataSource = new MessagesDataSource(context);
        dataSource.open();
        dataSource.createMessage(message);
        dataSource.close();
    }
}
