/*
 * Binds a chat list row with the chat name and the hour and minute of its last message. Tapping
 * the row opens ChatMessageActivity, passing the chat's name, id, date and last-message date as
 * intent extras under fixed string keys.
 */
package com.lanberen.siga.ui.adapters.viewholder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Chat;
import com.lanberen.siga.ui.activities.ChatMessageActivity;
import com.lanberen.siga.util.DateUtil;

import java.util.Calendar;

public class ChatViewHolder extends RecyclerView.ViewHolder {

    private TextView name;
    private TextView date;
    private Context context;

    public ChatViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        name = itemView.findViewById(R.id.name);
        date = itemView.findViewById(R.id.date);
    }

    /**
     * A new click listener is set on every bind and captures this chat, so a recycled row always
     * opens the chat it currently shows.
     */
    public void setChat(Chat chat){

        name.setText(chat.getName());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(chat.getDateLastMessage());

        date.setText(DateUtil.getTextHourAndMinute(calendar));

        itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ChatMessageActivity.class);

            intent.putExtra("chatName", chat.getName());
            intent.putExtra("chatId", chat.getId());
            intent.putExtra("chatDate", chat.getDate());
            intent.putExtra("chatDateLastMessage", chat.getDateLastMessage());

            context.startActivity(intent);
        });
    }
}
