/*
 * Builds list rows for delivery records, each with a date, a send-status icon and the document id.
 * Fonts and status strings are loaded once in the constructor, while getView inflates a new row on
 * every call. A record created today shows only the time, one created on another day shows the
 * day, and one with no creation date falls back to its generated date.
 */
package com.lanberen.siga.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Record;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DeliveryAdapter extends ArrayAdapter<Record> {

    private Context context;
    private List<Record> records;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;
    private Typeface typeFace;
    private Typeface lightTypeFace;

    private final String sending;
    private final String sent;
    private final String error;

    public DeliveryAdapter(List<Record> objects, Context context) {
        super(context, R.layout.listitem_message_received, objects);
        this.records = objects;
        this.context = context;

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
        // The pattern ends in a space, so every formatted day carries a trailing blank.
        dateFormat = new SimpleDateFormat("dd/MM/yyyy ");
        // HH is the 24-hour clock, so 14:05:00 shows as 14:05:00.
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        // The typefaces are created once here and reused by every row instead of per getView call.
        typeFace = Typeface.
                createFromAsset(context.getAssets(), "fonts/VarelaRound-Regular.ttf");
        lightTypeFace = Typeface.
                createFromAsset(context.getAssets(), "fonts/TitilliumWeb-Light.ttf");

        sending = context.getString(R.string.delivery_status_sending);
        sent = context.getString(R.string.delivery_status_sent);
        error = context.getString(R.string.delivery_status_error);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.listitem_delivery, parent, false);

        RelativeLayout layout = rowView.findViewById(R.id.status_layout);
        ImageView status = rowView.findViewById(R.id.send_status);
        TextView date = rowView.findViewById(R.id.date);
        date.setTypeface(typeFace);
        TextView documentId = rowView.findViewById(R.id.document_id);
        documentId.setTypeface(lightTypeFace);
        TextView documentTitle = rowView.findViewById(R.id.document_title);
        documentTitle.setTypeface(typeFace);

        // DateUtils.isToday checks the calendar day in the device's time zone, so a record from
        // late yesterday shows its day, not a time.
        if (records.get(position).getCreated() != null &&
                DateUtils.isToday(records.get(position).getCreated())) {
            date.setText(timeFormat.format(new Date(records.get(position).getCreated())));
        } else if (records.get(position).getCreated() != null) {
            date.setText(dateFormat.format(new Date(records.get(position).getCreated())));
        } else {
            // Only this branch uses the generated date, and it is always shown as a day.
            date.setText(dateFormat.format(new Date(records.get(position).getGenerated())));
        }

        // Codes 1, 2 and 3 select the sending, success and error icons; any other code keeps the
        // image the row layout defines.
        if (records.get(position).getSendStatusCode() == 1) {
            status.setImageResource(R.drawable.ic_delivery_sending);
        }

        if (records.get(position).getSendStatusCode() == 2) {
            status.setImageResource(R.drawable.ic_delivery_success);
        }

        if (records.get(position).getSendStatusCode() == 3) {
            status.setImageResource(R.drawable.ic_delivery_error);
        }

        documentId.setText(records.get(position).getDocumentId());

        return rowView;

    }
}
