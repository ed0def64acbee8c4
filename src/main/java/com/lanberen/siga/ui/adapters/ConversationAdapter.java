/*
 * Builds list rows for messages, each with a sender avatar, the sender name, a shortened body and
 * a day-month-year date. Every getView call inflates a fresh row and draws a new 144 by 144 avatar
 * bitmap. The avatar is a fixed image when the sender is exactly "Siga"; otherwise it is a default
 * image with the sender's first character painted on it.
 */
package com.lanberen.siga.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ConversationAdapter extends ArrayAdapter<Message> {

    private static final String TAG = "ConversationAdapter";
    private List<Message> messages;
    private Context context;

    public ConversationAdapter(List<Message> objects, Context context) {
        super(context, R.layout.listitem_message_received, objects);
        this.messages = objects;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        String dateReceived;
        String body = messages.get(position).getBody();

        // Bodies longer than 40 characters are cut, so a 50-character body shows its first 40
        // characters plus "...", 43 in all.
        if (body.length() > 40) {
            body = body.substring(0, 40) + "...";
        }
        try {
            // The received date is used when present and the sent date otherwise; only the day is
            // shown.
            if(messages.get(position).getDateReceived()!=null) {
                dateReceived = dateFormat.
                        format(new Date(messages.get(position).getDateReceived()));
            } else {
                dateReceived = dateFormat.
                        format(new Date(messages.get(position).getDateSent()));
            }
        } catch (Exception ex) {
            // Any failure while formatting, such as a null sent date, leaves dateReceived null,
            // and the TextView then shows it as empty.
            Log.d(TAG, ex.toString());
            dateReceived = null;
        }

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.listitem_conversation, parent, false);

        TextView sender = rowView.findViewById(R.id.sender_text);
        TextView messageBody = rowView.findViewById(R.id.message_text);
        TextView date = rowView.findViewById(R.id.date);
        ImageView profileImage = rowView.findViewById(R.id.sender_image);
        // Each drawable is drawn at the top-left at its decoded size, so anything beyond 144
        // pixels is clipped.
        Bitmap icon = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);

        if(messages.get(position).getSender().equals("Siga")) {
            Bitmap profile = BitmapFactory.decodeResource(this.getContext().
                    getResources(), R.drawable.ic_message_siga);
            canvas.drawBitmap(profile, 0, 0, null);
        }else{
            Bitmap profile = BitmapFactory.decodeResource(this.getContext().
                    getResources(), R.drawable.ic_message_default);
            // The font is loaded from assets again for every row.
            Typeface typeFace = Typeface.
                    createFromAsset(this.getContext().getAssets(), "fonts/CaviarDreams.ttf");
            Paint textPaint = new Paint();
            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(0xffaa3333);
            textPaint.setTextSize(100);
            textPaint.setTypeface(typeFace);
            canvas.drawBitmap(profile, 0, 0, null);
            // Only the first character of the name is drawn, at x 48 with its baseline at y 104,
            // in opaque 0xffaa3333.
            canvas.drawText(messages.get(position).getSender().substring(0, 1), 48, 104, textPaint);
        }

        profileImage.setImageBitmap(icon);
        sender.setText(messages.get(position).getSender());
        messageBody.setText(body);
        date.setText(dateReceived);

        return rowView;

    }
}
