/*
 * Shows one chat conversation and sends new messages into it. onCreate rebuilds the Chat from
 * intent extras and hands it to a ChatMessageAdapter that fills the list. It also wires both the
 * keyboard send action and the send button to sendNewMessage, which builds the message and passes
 * it to the adapter. When the screen is destroyed, the adapter is told to remove its message
 * listener.
 */
package com.lanberen.siga.ui.activities;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Chat;
import com.lanberen.siga.model.ChatMessage;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.ui.adapters.ChatMessageAdapter;

public class ChatMessageActivity extends AppCompatActivity {

    private Chat chat;
    private RecyclerView messages;
    private ChatMessageAdapter chatMessageAdapter;
    private EditText textMessage;
    private Button sendMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_message);

        // Only the name, the two dates and the id come from the intent; a missing date extra
        // defaults to 0.
        chat = new Chat();
        chat.setName(getIntent().getStringExtra("chatName"));
        chat.setDate(getIntent().getLongExtra("chatDate", 0));
        chat.setDateLastMessage(getIntent().getLongExtra("chatDateLastMessage", 0));
        chat.setId(getIntent().getStringExtra("chatId"));

        ImageView backButton = findViewById(R.id.toolbar_back_button);
        backButton.setOnClickListener(v -> {finish();});

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(chat.getName());

        messages = findViewById(R.id.messages);
        messages.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        chatMessageAdapter = new ChatMessageAdapter(getApplicationContext(), this, chat);
        messages.setAdapter(chatMessageAdapter);

        textMessage = findViewById(R.id.text_message);

        // Returning true consumes every editor action, but only the send action sends a message.
        textMessage.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_SEND) {
                sendNewMessage();
            }
            return true;
        });
        sendMessage = findViewById(R.id.send_message);
        sendMessage.setOnClickListener(v -> {
            sendNewMessage();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        chatMessageAdapter.removeListenerMessages();
    }

    /**
     * Guarded because an empty list would give position -1.
     */
    public void scroolToBottom() {
        if (chatMessageAdapter.getItemCount() > 0) {
            messages.smoothScrollToPosition(chatMessageAdapter.getItemCount() - 1);
        }
    }

    /**
     * The email comes from the motorist stored in shared preferences, while the display name comes
     * from UserService. The input field is cleared only after the adapter has the message.
     */
    private void sendNewMessage() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setDate(System.currentTimeMillis());
        chatMessage.setMessage(textMessage.getText().toString());
        chatMessage.setUserEmail(SharedPreferencesDS.getMotorist(getApplicationContext()).getEmail());
        // Math.random() is in [0, 1), so the floor lies between 0 and Integer.MAX_VALUE - 2.
        // Adding 1 gives an id from 1 to Integer.MAX_VALUE - 1, never 0.
        chatMessage.setNotificationId((int) Math.floor(Math.random() * (Integer.MAX_VALUE - 1)) + 1);

        Motorist motorist = UserService.getMotorist(getApplicationContext());
        chatMessage.setUserName(motorist.getFirstName() + " " + motorist.getLastName());

        chatMessageAdapter.sendNewMessage(chat, chatMessage);

        textMessage.setText("");
    }
}
