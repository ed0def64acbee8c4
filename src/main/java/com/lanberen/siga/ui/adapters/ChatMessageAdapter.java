/*
 * Shows the messages of one chat live from Firebase and sends new ones. A child listener on
 * chat/message_chat/<chat id>, ordered by date, appends the motorist's own messages directly.
 * Messages from others are appended only when the motorist is listed among their participants.
 * Each append stores the message date as the motorist's dateLastMessageRead, both in the database
 * and on the held Chat, and each accepted message cancels its notification. sendNewMessage does
 * not add to the list itself; sent messages come back through the same listener.
 */
package com.lanberen.siga.ui.adapters;

import android.app.NotificationManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Chat;
import com.lanberen.siga.model.ChatMessage;
import com.lanberen.siga.model.UserChat;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.ui.activities.ChatMessageActivity;
import com.lanberen.siga.ui.adapters.viewholder.ChatMessageViewHolder;
import com.lanberen.siga.util.Base64;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageViewHolder> {

    private final int MESSAGE_RECEIVED = 0;
    private final int MESSAGE_SENDED = 1;

    private Context context;
    private ChatMessageActivity chatMessageActivity;

    /**
     * Points at the chat root, so every child path written below is relative to it.
     */
    private DatabaseReference database;
    private List<ChatMessage> messages;
    private Chat chat;
    private Query messagesQuery;
    private ChildEventListener messagesListener;

    public ChatMessageAdapter(Context context, ChatMessageActivity chatMessageActivity, Chat chat) {
        this.chatMessageActivity = chatMessageActivity;
        this.context = context;
        this.database = FirebaseDatabase.getInstance().getReference("chat");
        this.messages = new ArrayList<>();
        this.chat = chat;

        // The listener is attached on construction; removeListenerMessages depends on
        // messagesQuery and messagesListener being set here.
        setListenerMessages();
    }

    public void setListenerMessages() {
        messagesQuery = database.child("message_chat")
                .child(chat.getId())
                .orderByChild("date");
        messagesListener = messagesQuery
                .addChildEventListener(new ChildEventListener() {
                    // When the listener is attached, Firebase also passes each existing message
                    // through this callback in date order, so the history loads the same way as
                    // new arrivals.
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        ChatMessage message = dataSnapshot.getValue(ChatMessage.class);

                        // The motorist's own messages skip the participant check.
                        if (message.getUserEmail().equals(SharedPreferencesDS.getMotorist(context).getEmail())) {
                            newMessageReceived(message);
                        } else {
                            validateNewMessage(message);
                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        // A changed message not shown yet takes the same path as a new one, so it
                        // is appended only if the duplicate check in newMessageReceived lets it
                        // through.
                        ChatMessage message = dataSnapshot.getValue(ChatMessage.class);
                        if (!messages.contains(message)) validateNewMessage(message);
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        // List.remove drops only the first element that is equal by
                        // ChatMessage.equals and does nothing if there is none; the whole list is
                        // then redrawn.
                        ChatMessage message = dataSnapshot.getValue(ChatMessage.class);
                        messages.remove(message);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Stops the live messages; the chat screen calls it when it is destroyed.
     */
    public void removeListenerMessages() {
        messagesQuery.removeEventListener(messagesListener);
    }

    private void validateNewMessage(ChatMessage message) {
        // A message with no participants list is dropped. The loop stops at the first match, so a
        // repeated participant entry cannot append the message twice.
        if(message.getParticipants() != null) {
            for (UserChat participant : message.getParticipants()) {
                if(participant.getUserEmail().equals(SharedPreferencesDS.getMotorist(context).getEmail())) {
                    newMessageReceived(message);
                    break;
                }
            }
        }
    }

    /**
     * Appends unless the date and the text both equal the last shown message's. The
     * notification is cancelled either way.
     */
    private void newMessageReceived(ChatMessage message) {
        if(getItemCount() > 0) {
            ChatMessage lastMessage = messages.get(getItemCount() - 1);
            // For example, if the last shown message has date 1000 and text "ok", an incoming 1000
            // "ok" is skipped, while 1000 "ok!" or 1001 "ok" is appended.
            if (lastMessage.getDate() != message.getDate() || !lastMessage.getMessage().equals(message.getMessage())) {
                updateMessages(message);
            }
        } else {
            updateMessages(message);
        }
        closeNotification(message);
    }

    private void updateMessages(ChatMessage message) {
        updateDateLastMessageRead(message);
        // getItemCount is read before the add below, so it equals the index the new message will
        // take, for example 3 when three messages are shown.
        notifyItemInserted(getItemCount());
        chatMessageActivity.scroolToBottom();
        messages.add(message);
    }

    private void closeNotification(ChatMessage chatMessage) {
        NotificationManager nm = (NotificationManager) chatMessageActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that is not showing has no effect.
        nm.cancel(chatMessage.getNotificationId());
    }

    private void updateDateLastMessageRead(ChatMessage chatMessage) {
        // ChatAdapter compares this stored value with dateLastMessage to choose the unread layout
        // for the chat.
        database.child(
                "/user_chat/" +
                Base64.encode(SharedPreferencesDS.getMotorist(context).getEmail().getBytes()) +
                "/chats/" +
                chat.getId() +
                "/dateLastMessageRead"
        )
                .setValue(chatMessage.getDate());
        chat.setDateLastMessageRead(chatMessage.getDate());
    }

    public void sendNewMessage(Chat chat, ChatMessage chatMessage) {

        // push().getKey() creates a unique, time-ordered key on the client without writing
        // anything.
        String key = database.child("message_chat").push().getKey();

        Map messageChatValues = new HashMap<String, Object>();
        messageChatValues.put(
                "/message_chat/"
                + chat.getId() + "/"
                + key,
                chatMessage);

        // Sets the date on the Chat passed in, which may be a different object from the adapter's
        // own chat.
        chat.setDateLastMessage(chatMessage.getDate());

        // The path is keyed by the sender's email taken from the message, not by the stored
        // motorist's email.
        messageChatValues.put(
                "/user_chat/" +
                Base64.encode(chatMessage.getUserEmail().getBytes()) +
                        "/chats/" +
                        chat.getId() +
                "/dateLastMessage",
                chat.getDateLastMessage());

        // Both paths go in one multi-path update, so the message and its dateLastMessage are
        // written together or not at all.
        database.updateChildren(messageChatValues);
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);

        if (messages.get(position).getUserEmail().equals(SharedPreferencesDS.getMotorist(context).getEmail())) {
            return MESSAGE_SENDED;
        }

        return MESSAGE_RECEIVED;
    }

    @Override
    public ChatMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == MESSAGE_SENDED) {
            view = LayoutInflater.from(context).inflate(R.layout.listitem_message_sent, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.listitem_message_received, parent, false);
        }

        return new ChatMessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatMessageViewHolder holder, int position) {
        // Each holder also receives the preceding message, or null for the first row.
        ChatMessage lastChatMessage = position > 0
                ? messages.get(position -1)
                : null;

        holder.setMessage(
                messages.get(position),
                lastChatMessage);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
