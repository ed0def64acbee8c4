/*
 * Binds one chat message row: the message text, its hour and minute, and a day header above it.
 * The header appears only when the message falls on a different calendar day from the message
 * before it, or when there is no previous message. It reads as today when the message's date
 * matches the current date, and otherwise as a day-and-month label. Dates are compared field by
 * field in the device's default time zone.
 */
package com.lanberen.siga.ui.adapters.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;
import com.lanberen.siga.model.ChatMessage;
import com.lanberen.siga.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class ChatMessageViewHolder extends RecyclerView.ViewHolder {

    private TextView message;
    private TextView dateMessage;
    private TextView dayMessage;

    public ChatMessageViewHolder(View itemView) {
        super(itemView);
        message = itemView.findViewById(R.id.sender_message);
        dateMessage = itemView.findViewById(R.id.received_date);
        dayMessage = itemView.findViewById(R.id.day_message);
    }

    /**
     * lastMessage is the message listed just before this one, or null for the first row. Row views
     * are recycled, so each branch sets the header's visibility itself, and a header shown for an
     * earlier item never lingers. Example: two messages on the same day, with the first passed as
     * lastMessage, hide the header on the second row.
     */
    public void setMessage(ChatMessage chatMessage, ChatMessage lastMessage) {

        Calendar calendarMessage = Calendar.getInstance();
        calendarMessage.setTimeInMillis(chatMessage.getDate());

        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTimeInMillis(new Date().getTime());

        if(lastMessage!=null) {

            Calendar calendarLastMessage = Calendar.getInstance();
            calendarLastMessage.setTimeInMillis(lastMessage.getDate());

            // All three fields are compared; checking DAY_OF_MONTH alone would treat the 5th of
            // one month as the same day as the 5th of the next.
            if(calendarLastMessage.get(Calendar.DAY_OF_MONTH) == calendarMessage.get(Calendar.DAY_OF_MONTH)
                    &&  calendarLastMessage.get(Calendar.MONTH) == calendarMessage.get(Calendar.MONTH)
                    && calendarLastMessage.get(Calendar.YEAR) == calendarMessage.get(Calendar.YEAR)){
                dayMessage.setVisibility(View.GONE);
            }else{
                if(calendarNow.get(Calendar.DAY_OF_MONTH) == calendarMessage.get(Calendar.DAY_OF_MONTH)
                        &&  calendarNow.get(Calendar.MONTH) == calendarMessage.get(Calendar.MONTH)
                        && calendarNow.get(Calendar.YEAR) == calendarMessage.get(Calendar.YEAR)){
                    dayMessage.setText(R.string.text_day_message_today);
                }else{
                    dayMessage.setText(DateUtil.getTextDayAndMonth(calendarMessage));
                }
                dayMessage.setVisibility(View.VISIBLE);
            }
        }else{

            if(calendarNow.get(Calendar.DAY_OF_MONTH) == calendarMessage.get(Calendar.DAY_OF_MONTH)
                    &&  calendarNow.get(Calendar.MONTH) == calendarMessage.get(Calendar.MONTH)
                    && calendarNow.get(Calendar.YEAR) == calendarMessage.get(Calendar.YEAR)){
                dayMessage.setText(R.string.text_day_message_today);
            }else{
                dayMessage.setText(DateUtil.getTextDayAndMonth(calendarMessage));
            }
            dayMessage.setVisibility(View.VISIBLE);
        }

        message.setText(chatMessage.getMessage());
        dateMessage.setText(DateUtil.getTextHourAndMinute(calendarMessage));
    }
}
