/*
 * Drives the chat screens against the database under the "chat" node: each test writes chat and
 * message nodes the way the office would, builds MainActivity, ChatFragment, ChatMessageActivity
 * or a messaging service with Robolectric, and checks the rows their adapters bind. Listener
 * callbacks and started work wait on the main looper, so the tests call idle() before checking
 * what a write changed. The motorist comes from Backend.loggedInMotorist, and his chat index sits
 * under user_chat, keyed by his Base64-encoded email. read() fetches a node's current value the
 * same way, through a single-value listener and a looper run.
 */
package com.lanberen.siga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lanberen.siga.Backend;
import com.lanberen.siga.Drawer;
import com.lanberen.siga.R;
import com.lanberen.siga.fcm.MessagingService;
import com.lanberen.siga.model.Message;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.service.MessageService;
import com.lanberen.siga.ui.activities.ChatMessageActivity;
import com.lanberen.siga.ui.activities.MainActivity;
import com.lanberen.siga.ui.activities.MessageActivity;
import com.lanberen.siga.ui.fragments.ChatFragment;
import com.lanberen.siga.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat (J16) and a push or stored message that opens its conversation (J17), against the chat
 * database stand-in; the office on the other side writes into it as the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Sender of every office-side message; since it is not the motorist's address, its messages
     * reach his chat screen only through their participants lists.
     */
    private static final String OFFICE = "office@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every path below is relative to this node, so db.child("message_chat/c1") is
     * chat/message_chat/c1.
     */
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference("chat");
    private Motorist motorist;
    private DatabaseReference chats;

    @Before
    public void setUp() {
        motorist = Backend.loggedInMotorist(app);
        // The motorist's chat index, chat/user_chat/<encoded email>/chats, which the chat list
        // shows. getBytes uses the platform's default charset.
        chats = db.child("user_chat").child(Base64.encode(motorist.getEmail().getBytes())).child("chats");
    }

    @Test
    public void chatListOpensAChatThatShowsAndSendsMessages() {
        // c1's last message (2000) is after its read mark (1000), so it starts unread and is
        // expected in row 0. In c2 both dates are 1000, so it counts as read.
        chats.child("c1").setValue(chat("c1", "Dispatch", 2000, 1000));
        chats.child("c2").setValue(chat("c2", "Fleet", 1000, 1000));
        db.child("message_chat/c1/a").setValue(message(OFFICE, "Load at dock 4", 2000, motorist.getEmail()));
        db.child("message_chat/c1/b").setValue(message(OFFICE, "Hello", 1500, motorist.getEmail()));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drawer entry 2 is expected to bring up the view holding R.id.chats.
        Drawer.choose(main, 2);
        RecyclerView list = main.findViewById(R.id.chats);
        assertEquals("Dispatch", text(row(list, 0), R.id.name));
        assertEquals("Fleet", text(row(list, 1), R.id.name));
        assertTrue(unread(row(list, 0)));

        list.getChildAt(0).performClick();
        // Robolectric records started activities instead of launching them, so the intent from the
        // click is taken and built by hand.
        ChatMessageActivity chat = Robolectric.buildActivity(ChatMessageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Dispatch", text(chat.getWindow().getDecorView(), R.id.toolbar_title));
        RecyclerView messages = chat.findViewById(R.id.messages);
        assertEquals(Arrays.asList("Hello", "Load at dock 4"), texts(messages));
        // Opening c1 moves its read mark to its last message's date, 2000, so row 0 now binds
        // without the badge.
        assertEquals(2000L, read(chats.child("c1/dateLastMessageRead")));
        assertFalse(unread(row(list, 0)));

        ((EditText) chat.findViewById(R.id.text_message)).setText("On my way");
        chat.findViewById(R.id.send_message).performClick();
        idle();
        assertEquals(Arrays.asList("Hello", "Load at dock 4", "On my way"), texts(messages));
        // The sent message's push key is unknown, so all of c1's messages are read as a
        // key-to-message map and the one with the typed text is picked.
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) read(db.child("message_chat/c1"))).values().stream()
                .filter(m -> "On my way".equals(((Map<?, ?>) m).get("message"))).findFirst().get();
        assertEquals(motorist.getEmail(), sent.get("userEmail"));
        assertEquals(sent.get("date"), read(chats.child("c1/dateLastMessage")));

        // One millisecond after the sent message, so "Thanks" is the newest and must show last.
        db.child("message_chat/c1").push().setValue(message(OFFICE, "Thanks", (Long) sent.get("date") + 1, motorist.getEmail()));
        idle();
        assertEquals(Arrays.asList("Hello", "Load at dock 4", "On my way", "Thanks"), texts(messages));
    }

    @Test
    public void userSeesHisOwnMessagesAndThoseNamingHim() {
        String me = motorist.getEmail();
        // k1 names only another user, k2 is the motorist's own, k3 names him among others, and k4
        // names nobody. Only k2 and k3 qualify, hence ["ok", "ok"].
        db.child("message_chat/c1/k1").setValue(message(OFFICE, "Route change", 1000, "other@example.com"));
        db.child("message_chat/c1/k2").setValue(message(me, "ok", 2000));
        db.child("message_chat/c1/k3").setValue(message(OFFICE, "ok", 3000, "other@example.com", me));
        db.child("message_chat/c1/k4").setValue(message(OFFICE, "To nobody", 4000));

        ChatMessageActivity chat = Robolectric.buildActivity(ChatMessageActivity.class,
                new Intent(app, ChatMessageActivity.class).putExtra("chatId", "c1")).setup().get();
        idle();
        RecyclerView messages = chat.findViewById(R.id.messages);
        assertEquals(Arrays.asList("ok", "ok"), texts(messages));

        // The office adds the motorist to a message he could not see: it appears at the end.
        db.child("message_chat/c1/k1/participants").setValue(Collections.singletonList(Collections.singletonMap("userEmail", me)));
        idle();
        // k1's date, 1000, is the earliest, yet it comes last: a message that newly qualifies is
        // appended, not sorted in.
        assertEquals(Arrays.asList("ok", "ok", "Route change"), texts(messages));

        // A change to a shown message leaves it shown once; a removed message goes.
        db.child("message_chat/c1/k3/participants").setValue(Collections.singletonList(Collections.singletonMap("userEmail", me)));
        // Writing null deletes k2.
        db.child("message_chat/c1/k2").setValue(null);
        idle();
        assertEquals(Arrays.asList("ok", "Route change"), texts(messages));
    }

    @Test
    public void closedChatScreensStopFollowingTheDatabase() {
        chats.child("c1").setValue(chat("c1", "Dispatch", 1000, 1000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Drawer.choose(main, 2);
        RecyclerView.Adapter<?> chatList = ((RecyclerView) main.findViewById(R.id.chats)).getAdapter();
        Robolectric.buildActivity(ChatMessageActivity.class, new Intent(app, ChatMessageActivity.class)
                .putExtra("chatId", "c1")).setup().pause().stop().destroy();
        Drawer.choose(main, 4);

        db.child("message_chat/c1/m").setValue(message(OFFICE, "Unseen", 2000, motorist.getEmail()));
        chats.child("c2").setValue(chat("c2", "Fleet", 1000, 1000));
        idle();
        // c1's read mark stays at 1000 despite the new message at 2000, so the destroyed chat
        // screen did not mark it read.
        assertEquals(1000L, read(chats.child("c1/dateLastMessageRead")));
        // c2 was added after the list was left, and the count stays 1.
        assertEquals(1, chatList.getItemCount());
    }

    @Test
    public void chatIsUnreadWhileItsLastMessageIsAfterTheReadMark() {
        // A bare FragmentActivity hosts ChatFragment alone; commitNow attaches it synchronously,
        // so its views exist on the next line.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ChatFragment fragment = new ChatFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        assertEquals(View.VISIBLE, fragment.textNoChats.getVisibility());

        // A read mark of 0 stands for a chat never opened, so any last-message date above 0 makes
        // it unread.
        chats.child("c1").setValue(chat("c1", "Never opened", 1000, 0));
        chats.child("c2").setValue(chat("c2", "Read", 1000, 1000));
        idle();
        RecyclerView list = host.findViewById(R.id.chats);
        assertEquals(View.GONE, fragment.textNoChats.getVisibility());
        assertTrue(unread(row(list, 0)));
        assertFalse(unread(row(list, 1)));

        // 1001 is now past c2's read mark of 1000, so c2 turns unread. At 1000 against 1000 it was
        // read, so the rule is strictly after.
        chats.child("c2/dateLastMessage").setValue(1001L);
        idle();
        assertTrue(unread(row(list, 1)));
    }

    @Test
    public void pushPostsANotificationThatOpensItsChat() throws Exception {
        chats.child("c7").setValue(chat("c7", "Dispatch", 2000, 1000));
        Map<String, Object> message = message(OFFICE, "Call the office", 2000, motorist.getEmail());
        // The stored message carries the same notification id as the push's "41".
        message.put("notificationId", 41);
        db.child("message_chat/c7/m").setValue(message);

        Intent push = new Intent(app, MessagingService.class).putExtra("sender", "Dispatch")
                .putExtra("body", "Call the office").putExtra("notificationId", "41").putExtra("chatId", "c7")
                .putExtra("chatName", "Dispatch").putExtra("chatDate", "500").putExtra("chatDateLastMessage", "2000");
        Robolectric.buildService(MessagingService.class, push).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification is posted under the id parsed from the "notificationId" extra, 41.
        Notification notification = shadowOf(manager).getNotification(41);
        assertEquals("Dispatch", shadowOf(notification).getContentTitle().toString());
        assertEquals("Call the office", shadowOf(notification).getContentText().toString());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        // A later push for another chat leaves this notification's tap in force.
        Robolectric.buildService(MessagingService.class, new Intent(push).putExtra("notificationId", "42")
                .putExtra("chatId", "c8")).create().startCommand(0, 1);
        notification.contentIntent.send();
        // The pending intent starts its activity from the application context, so the
        // application's shadow records it.
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals("c7", tap.getStringExtra("chatId"));
        assertEquals(2000L, tap.getLongExtra("chatDateLastMessage", 0));
        ChatMessageActivity chat = Robolectric.buildActivity(ChatMessageActivity.class, tap).setup().get();
        idle();
        assertEquals("Dispatch", text(chat.getWindow().getDecorView(), R.id.toolbar_title));
        // Only the one c7 message exists, and it names the motorist.
        assertEquals(Collections.singletonList("Call the office"), texts(chat.findViewById(R.id.messages)));
        // Opening the chat removes notification 41.
        assertNull(shadowOf(manager).getNotification(41));

        // The same data handed to MainActivity is forwarded to the chat.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtras(push)).setup().get();
        Intent forwarded = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatMessageActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("c7", forwarded.getStringExtra("chatId"));
        assertEquals(500L, forwarded.getLongExtra("chatDate", 0));
    }

    @Test
    public void storedMessageIsSavedAndItsNotificationOpensItsConversation() throws Exception {
        Message message = new Message();
        message.setSenderId("office-1");
        message.setSender("Office");
        message.setBody("Report at the gate");
        // A Message with no chat id goes through MessageService, whose notification is posted
        // under id 0.
        new MessageService(app).onMessageReceived(message);

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Office", shadowOf(notification).getContentTitle().toString());
        notification.contentIntent.send();
        MessageActivity conversation = Robolectric.buildActivity(MessageActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The conversation's title is the sender id in upper case: "office-1" becomes "OFFICE-1".
        assertEquals("OFFICE-1", text(conversation.getWindow().getDecorView(), R.id.toolbar_title));
        ListView messages = conversation.findViewById(R.id.message_listView);
        assertEquals("Report at the gate", ((Message) messages.getAdapter().getItem(0)).getBody());
    }

    private static void idle() {
        // Runs the main looper's queued tasks, which include the database listener callbacks the
        // screens and read() wait on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object read(DatabaseReference reference) {
        // A one-element array lets the anonymous listener hand back its value, because it can
        // capture only effectively final locals. The result stays null if no callback runs during
        // idle() or if the node is empty.
        Object[] value = new Object[1];
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /**
     * A chat node as the office writes it, carrying its own id.
     */
    private static Map<String, Object> chat(String id, String name, long dateLastMessage, long dateLastMessageRead) {
        Map<String, Object> chat = new HashMap<>();
        chat.put("id", id);
        chat.put("name", name);
        // Every chat gets the same start date, 500.
        chat.put("date", 500L);
        chat.put("dateLastMessage", dateLastMessage);
        chat.put("dateLastMessageRead", dateLastMessageRead);
        return chat;
    }

    private static Map<String, Object> message(String from, String text, long date, String... participants) {
        Map<String, Object> message = new HashMap<>();
        message.put("userEmail", from);
        message.put("message", text);
        message.put("date", date);
        List<Map<String, String>> users = new ArrayList<>();
        for (String participant : participants) {
            users.add(Collections.singletonMap("userEmail", participant));
        }
        message.put("participants", users);
        return message;
    }

    /**
     * The row the list's adapter makes and binds for position, shown on screen or not.
     */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Creating and binding a holder directly reads the adapter's current data for any
        // position, even rows that are off screen or not yet laid out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> texts(RecyclerView messages) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < messages.getAdapter().getItemCount(); i++) {
            // Each row's sender_message text, in the adapter's order.
            texts.add(text(row(messages, i), R.id.sender_message));
        }
        return texts;
    }

    /**
     * An unread chat's row (listitem_chat_unread_message) carries the "New" badge.
     */
    private static boolean unread(View row) {
        ArrayList<View> found = new ArrayList<>();
        // TextView matches the search text as a case-insensitive substring, so any text containing
        // "new" counts as the badge.
        row.findViewsWithText(found, "New", View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
