/*
 * Renders a chat list in which each message gets one of two layouts, chosen by comparing its
 * sender id with the id of the motorist stored for the current user. Messages from anyone else use
 * the received layout and show their send time. The motorist's own messages use the sent layout
 * and show the receive time, falling back to the send time. Times are shown as HH:mm:ss only, with
 * no date.
 */
package com.lanberen.siga.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Message;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.service.UserService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends ArrayAdapter<Message> {

    private static final String TAG = "Message Adapter";

    /**
     * This is the same list handed to the ArrayAdapter base, so getView indexes the same items the
     * base class counts.
     */
    private List<Message> messages;
    private Context context;
    private LayoutInflater layoutInflater;

    public MessageAdapter(List<Message> messages, Context context) {
        super(context, R.layout.listitem_message_sent, messages);
        this.messages = messages;
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated on every call; the recycled view argument is not reused.
        LinearLayout rowView = null;
        SimpleDateFormat formatterDefault = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        SimpleDateFormat headerDateFormatter = new SimpleDateFormat("HH:mm:ss");

        // Looked up for every row, because its id decides which layout the row uses.
        Motorist motorist = UserService.getMotorist(context);

        // The message's sender id is the receiver of equals, so it must be non-null for every
        // message.
        if (!messages.get(position).getSenderId().equals(motorist.getId())) {
            rowView = (LinearLayout) layoutInflater.inflate(R.layout.listitem_message_received,
                    parent, false);

            TextView senderMesage = rowView.findViewById(R.id.sender_message);
            TextView daterReceived = rowView.findViewById(R.id.received_date);

            try {
                // Without a send time, the received row keeps the layout's default text for both
                // body and time.
                if (messages.get(position).getDateSent() != null) {
                    String strSent = headerDateFormatter.format(new Date(
                            messages.get(position).getDateSent()));

                    senderMesage.setText(messages.get(position).getBody());
                    daterReceived.setText(strSent);
                }

            } catch (Exception e) {
                Log.d(TAG, e.toString());
                e.printStackTrace();
            }

        } else {

            try {
                rowView = (LinearLayout) layoutInflater.inflate(R.layout.listitem_message_sent,
                        parent, false);

                TextView senderMesage = rowView.findViewById(R.id.sender_message);
                TextView daterReceived = rowView.findViewById(R.id.received_date);
                String dateRec = "";

                // Prefers the receive time; for example, a message with only a send time shows
                // that time instead.
                if (messages.get(position).getDateReceived() == null) {
                    dateRec = headerDateFormatter.format(new Date(
                            messages.get(position).getDateSent()));
                } else {
                    dateRec = headerDateFormatter.format(new Date(
                            messages.get(position).getDateReceived()));
                }

                senderMesage.setText(messages.get(position).getBody());
                daterReceived.setText(dateRec);

            } catch (Exception e) {
                Log.d(TAG, e.toString());
                e.printStackTrace();
            }
        }

        return rowView;
    }
}
