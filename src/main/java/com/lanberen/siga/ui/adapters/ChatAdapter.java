/*
 * Keeps a live list of the motorist's chats from Firebase, under chat/user_chat/<Base64 of the
 * stored motorist email>/chats. Each change to that node replaces the whole list and refreshes the
 * rows. The owning ChatFragment's textNoChats is shown only when the list is empty. A row uses the
 * unread layout when its chat's last message is newer than the last one read.
 */
package com.lanberen.siga.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Chat;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.ui.adapters.viewholder.ChatViewHolder;
import com.lanberen.siga.ui.fragments.ChatFragment;
import com.lanberen.siga.util.Base64;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatViewHolder> {

    /**
     * View type ids that getItemViewType returns and onCreateViewHolder reads to choose a layout.
     */
    private final int UNREAD_MESSAGE = 0;
    private final int ALL_MESSAGES_READ = 1;

    private Context context;
    private ChatFragment chatFragment;

    private FirebaseDatabase database;
    private List<Chat> chats;
    private DatabaseReference userChats;
    private ValueEventListener chatsListener;

    public ChatAdapter(ChatFragment chatFragment, Context context) {
        this.chatFragment = chatFragment;
        this.context = context;

        database = FirebaseDatabase.getInstance();

        chats = new ArrayList<>();

        // The listener starts in the constructor, so userChats and chatsListener are set before
        // removeListenerChats can use them.
        setListenerChats();
    }

    public void setListenerChats() {
        userChats = database.getReference("chat")
                .child("user_chat")
                .child(Base64.encode(
                        SharedPreferencesDS.getMotorist(
                                context)
                                .getEmail()
                                .getBytes()))
                .child("chats");
        // The returned listener is kept so the same instance can be detached later.
        chatsListener = userChats
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each value event carries the whole chats node, so the list is rebuilt
                        // from scratch rather than patched.
                        List<Chat> newChats = new ArrayList<>();
                        for(DataSnapshot data : dataSnapshot.getChildren()) {
                            newChats.add(data.getValue(Chat.class));
                        }
                        // The list is replaced before updateChats so the refresh and the empty
                        // check both see the new data.
                        ChatAdapter.this.chats = newChats;
                        updateChats();
                    }

                    // Errors are not handled here, and the last list stays on screen.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Stops the live chats; the chat list calls it when its view is destroyed.
     */
    public void removeListenerChats() {
        userChats.removeEventListener(chatsListener);
    }

    public void updateChats() {
        notifyDataSetChanged();

        // Runs after every data change, so the fragment's textNoChats must already exist by then.
        if(getItemCount() == 0) {
            chatFragment.textNoChats.setVisibility(View.VISIBLE);
        } else {
            chatFragment.textNoChats.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);

        // For example, a last message at 1700 and a last read at 1500 give UNREAD_MESSAGE; equal
        // dates count as read.
        if(chats.get(position).getDateLastMessage() > chats.get(position).getDateLastMessageRead()) {
            return UNREAD_MESSAGE;
        }

        return ALL_MESSAGES_READ;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if(viewType == UNREAD_MESSAGE) {
            view = LayoutInflater.from(context).inflate(R.layout.listitem_chat_unread_message, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.listitem_chat, parent, false);
        }

        return new ChatViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        holder.setChat(chats.get(position));
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }
}
