/*
 * Shows the conversation with one correspondent and lets the user send new messages to them.
 * onCreate reads the correspondent from the "sender" intent extra, loads their stored messages
 * from MessagesDataSource into a list, and binds that list to a MessageAdapter shown in a
 * ListView. The send button builds a Message from the signed-in Motorist, appends it to the same
 * list, saves it, and refreshes the adapter. The list stays scrolled to its last item after
 * loading and after each send.
 */
package com.lanberen.siga.ui.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Message;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.persistance.datasource.MessagesDataSource;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.ui.adapters.MessageAdapter;
import com.lanberen.siga.util.FontManager;

import java.text.SimpleDateFormat;
import java.util.List;

public class MessageActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView title;
    private ImageView backButton;
    /**
     * Correspondent taken from the "sender" extra; it titles the toolbar, selects which stored
     * messages are loaded, and becomes the receiver id of every message sent here.
     */
    private String sender;
    private Context context;
    private MessagesDataSource messagesDataSource;

    /**
     * The adapter holds this same list object, so appending to it and then calling
     * notifyDataSetChanged is how a sent message shows up.
     */
    private List<Message> messages;
    private MessageAdapter messageAdapter;
    private ListView listView;

    private EditText messageEditText;
    private ImageView sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        context = this;

        // Retrieve Messages Bundle
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            sender = bundle.getString("sender");
        }

        Typeface typefaceOpenSans = FontManager.getTypeface(this, "fonts/OpenSans-Regular.ttf");

        // Set up toolbar title
        toolbar = findViewById(R.id.toolbar);
        title = findViewById(R.id.toolbar_title);
        title.setText(sender.toUpperCase());
        title.setTypeface(typefaceOpenSans);

        backButton = findViewById(R.id.toolbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Get messages
        messagesDataSource = new MessagesDataSource(this);
        // The data source is opened only around each use and closed right after, here and again in
        // the send handler.
        messagesDataSource.open();
        messages = messagesDataSource.getAllMessages(sender, this);
        messagesDataSource.close();
        messageAdapter = new MessageAdapter(messages, this);

        // Set up ListView to display all messages
        listView = findViewById(R.id.message_listView);
        listView.setAdapter(messageAdapter);
        // A zero height and a null divider together remove the lines between message rows.
        listView.setDividerHeight(0);
        listView.setDivider(null);

        // Set up child view's
        messageEditText = findViewById(R.id.message_editText);
        sendButton = findViewById(R.id.sendMessage_button);
        // Order in the handler matters: the message goes into the list before
        // notifyDataSetChanged, so the adapter count already includes it when the selection moves
        // to count - 1 (e.g. 5 loaded messages plus the new one gives 6, so row 5 is selected).
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                Motorist motorist = UserService.getMotorist(context);

                // Create new message object
                Message message = new Message();
                message.setBody(messageEditText.getText().toString());
                // The sender name stored is the motorist's last name, and the sender id is the
                // motorist's id as text.
                message.setSender(motorist.getLastName());
                message.setSenderId(motorist.getId().toString());
                // The conversation partner is the receiver, so the user's own messages are saved
                // in the same conversation.
                message.setReceiverId(sender);
                message.setDateSent(System.currentTimeMillis());

                // Displays the new message in the ListView
                messages.add(message);

                // Save the new message to the database
                messagesDataSource.open();
                messagesDataSource.createMessage(message);
                messagesDataSource.close();

                // Clear the message field
                messageEditText.setText(null);

                // Notify the data change
                messageAdapter.notifyDataSetChanged();

                // Keep listView scrolled to bottom always
                listView.setSelection(listView.getAdapter().getCount() - 1);
            }
        });

        // Keep listView scrolled to bottom always
        listView.setSelection(listView.getAdapter().getCount() - 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here; the Home/Up button closes the activity.
        int id = item.getItemId();

        switch (id) {
            // The Home/Up action closes the screen just like the toolbar back button.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
