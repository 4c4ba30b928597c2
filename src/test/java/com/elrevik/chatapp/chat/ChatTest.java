/*
 * Runs the chat screens against the local XMPP server, with an OtherPhone acting as the second
 * user's device. Each test creates users, and either a friendship or a group, at the backend, logs
 * the app user in with the chat client connected, and opens a chat from the contacts tab or the
 * recent-chats list. Messages then go both ways, and the test checks what the screen shows, what
 * the other phone receives and how many rows the local database keeps for the channel. The tests
 * also cover typing state, delivery receipts, a notification while the app is in the background, a
 * repeated message being stored once, and a send refused while disconnected. Try-with-resources
 * closes each OtherPhone's connection at the end of its test.
 */
package com.elrevik.chatapp.chat;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatClientManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.ui.activities.ChatActivity;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.fragments.RecentChatFragment;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppUtils;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends ChatTestCase {

    @Test
    public void friendsChatOneToOneWithReceiptsTypingAndNotification() throws Exception {
        String ana = newUserName("ana"), bo = newUserName("bo");
        String[] ids = friends(ana, bo);
        try (OtherPhone anaPhone = new OtherPhone(ids[0])) {
            ActivityController<ChatActivity> screen = openFromContacts(loginConnected(bo), ids[0]);
            ChatActivity chat = screen.get();
            TextView status = (TextView) chat.findViewById(R.id.text_status);
            // The app's channel id for the pair, built from Ana's id and then Bo's id; messages in
            // both directions must carry it.
            String channelId = AppUtils.creatChannelId(ids[0], ids[1]);

            anaPhone.typingTo(ids[1]);
            // Ana's composing state must show as typing in Bo's status line.
            TestEnv.waitUntil("typing to show", () -> chat.getString(R.string.typing).equals(status.getText().toString()));

            EditText edit = (EditText) chat.findViewById(R.id.edit_message);
            edit.setText("Hello Ana");
            // Text in the field alone, before anything is sent, must send a composing state to
            // Ana.
            TestEnv.waitUntil("Ana to see Bo typing", () -> anaPhone.gotState(ChatState.composing));
            // the chat traffic is not written to the log
            PrintStream out = System.out;
            // System.out is replaced by an in-memory stream only around the send, and restored in
            // finally, so the captured output can be searched for the message text.
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            System.setOut(new PrintStream(log, true));
            try {
                chat.findViewById(R.id.image_send).performClick();
                TestEnv.waitUntil("Ana to get the text", () -> anaPhone.bodyWithText("Hello Ana") != null);
            } finally {
                System.setOut(out);
            }
            assertFalse(log.toString().contains("Hello Ana"));
            JSONObject got = anaPhone.bodyWithText("Hello Ana");
            // Ana reads the app's JSON body, in which the sender is Bo's id and the channel is the
            // pair's channel.
            assertEquals(ids[1], got.getString("fromUserId"));
            assertEquals(channelId, got.getString("channelId"));
            // Ana's phone returns receipts automatically, so the status changes to delivered once
            // a receipt reaches the app.
            TestEnv.waitUntil("the receipt to show delivered", () -> chat.getString(R.string.delivered).equals(status.getText().toString()));

            // Ana's reply is built with the app's own message JSON builder, so the app parses it
            // the same way as a message from another install.
            anaPhone.sendTo(ids[1], anaPhone.message(ids[1], "Hi Bo", channelId, false, null, null, AppConstants.MESSAGE_TYPE_NEW_MESSAGE_O2O, null));
            TestEnv.waitUntil("Ana's text in the chat", () -> shownTexts(chat).contains("Hi Bo"));
            // Two rows for the channel: Bo's sent text and Ana's reply.
            assertEquals(2, DataBaseHelper.getInstance(app).getChatList(channelId).size());

            // The chat closed and the app in the background: the message is stored and notified
            screen.pause().stop().destroy();
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
            info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
            JSONObject again = anaPhone.message(ids[1], "Are you there?", channelId, false, null, null, AppConstants.MESSAGE_TYPE_NEW_MESSAGE_O2O, null);
            anaPhone.sendTo(ids[1], again);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is looked up under id 0, and its text must be the message body.
            TestEnv.waitUntil("the notification", () -> shadowOf(nm).getNotification(0) != null);
            assertEquals("Are you there?", shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(3, DataBaseHelper.getInstance(app).getChatList(channelId).size());

            // A message the server delivers again is stored once
            anaPhone.sendTo(ids[1], again);
            anaPhone.sendTo(ids[1], anaPhone.message(ids[1], "Bye", channelId, false, null, null, AppConstants.MESSAGE_TYPE_NEW_MESSAGE_O2O, null));
            // Reaching four rows only shows that Bye has been stored; the short sleep gives a late
            // copy of the repeat time to land, and the exact count of four then proves it was not
            // stored twice.
            TestEnv.waitUntil("the next message", () -> DataBaseHelper.getInstance(app).getChatList(channelId).size() >= 4);
            Thread.sleep(500);
            assertEquals(4, DataBaseHelper.getInstance(app).getChatList(channelId).size());
        }
    }

    @Test
    public void groupMessagesReachTheMembersInTheRoomWithTheSenderName() throws Exception {
        String ana = newUserName("ana"), bo = newUserName("bo");
        // The two users are registered but not befriended; only the group links them.
        String anaId = registerAtServer(ana, phone()), boId = registerAtServer(bo, phone());
        String groupId = group(ana, "Team", boId);
        // Group chats use "group_" followed by the group id as their channel id.
        String channelId = "group_" + groupId;
        try (OtherPhone anaPhone = new OtherPhone(anaId)) {
            // Ana joins the room before Bo logs in, and the wait below makes sure Bo's client has
            // joined too before anything is sent.
            MultiUserChat room = anaPhone.joinGroup(groupId);
            DashboardActivity dashboard = loginConnected(bo);
            TestEnv.waitUntil("Bo to join the room", () -> ChatClientManager.isJoined(groupId));

            room.sendMessage(groupMessage(anaPhone, "Welcome", channelId, groupId));
            ListView recent = (ListView) fragment(dashboard, RecentChatFragment.class).getView().findViewById(R.id.listView);
            // The recent-chats list must hold exactly one row, the group, whose last text is
            // Welcome.
            TestEnv.waitUntil("the group in the recent chats", () -> recent.getAdapter().getCount() == 1
                    && "Welcome".equals(((Message) recent.getAdapter().getItem(0)).getMessageText()));
            // Tapping the row starts the chat screen, which openChat then brings up from the
            // intent.
            recent.performItemClick(recent.getAdapter().getView(0, null, recent), 0, 0);
            ChatActivity chat = openChat().get();
            ListView list = (ListView) chat.findViewById(R.id.listView);
            // The test expects Welcome at adapter position 1, with one row before it.
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("Welcome", ((TextView) row.findViewById(R.id.messageTextView)).getText().toString());
            // Group rows also show the sender's full name, here "Name " followed by Ana's user
            // name.
            assertEquals("Name " + ana, ((TextView) row.findViewById(R.id.TextViewname)).getText().toString());

            room.sendMessage(groupMessage(anaPhone, "Lunch?", channelId, groupId));
            TestEnv.waitUntil("Ana's text in the open chat", () -> shownTexts(chat).contains("Lunch?"));

            ((EditText) chat.findViewById(R.id.edit_message)).setText("Yes");
            chat.findViewById(R.id.image_send).performClick();
            TestEnv.waitUntil("Bo's text in the room", () -> anaPhone.bodyWithText("Yes") != null);
            // Bo's reply to the room carries Bo's id as sender and the group id.
            assertEquals(boId, anaPhone.bodyWithText("Yes").getString("fromUserId"));
            assertEquals(groupId, anaPhone.bodyWithText("Yes").getString("groupId"));
        }
    }

    @Test
    public void sendingWhileDisconnectedAsksToTryAgainAndReconnects() throws Exception {
        String ana = newUserName("ana"), bo = newUserName("bo");
        String[] ids = friends(ana, bo);
        try (OtherPhone anaPhone = new OtherPhone(ids[0])) {
            ChatActivity chat = openFromContacts(loginConnected(bo), ids[0]).get();
            // Drops the shared chat client and waits until it reports that it is disconnected.
            ChatClientManager.disconnect();
            TestEnv.waitUntil("the chat to drop", () -> !ChatClientManager.isConnected());
            // A direct send through the client must return false while offline, before the
            // screen's send button is tried.
            assertFalse(ChatClientManager.sendChatMessage(ids[0] + "@localhost", "m" + System.nanoTime(), "{}"));
            EditText edit = (EditText) chat.findViewById(R.id.edit_message);
            edit.setText("Still there?");
            chat.findViewById(R.id.image_send).performClick();
            // The toast is read right after the click without waiting, so the screen must refuse
            // the send at once.
            assertEquals(chat.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
            // A refused send keeps the text in the field and stores nothing for the channel.
            assertEquals("Still there?", edit.getText().toString());
            assertEquals(0, DataBaseHelper.getInstance(app).getChatList(AppUtils.creatChannelId(ids[0], ids[1])).size());

            // The client reconnects on its own, and a second tap sends the text still in the
            // field.
            TestEnv.waitUntil("the chat to reconnect", ChatClientManager::isConnected);
            chat.findViewById(R.id.image_send).performClick();
            TestEnv.waitUntil("Ana to get the text", () -> anaPhone.bodyWithText("Still there?") != null);
        }
    }

    /**
     * Wraps a group message built by the phone, with no receiver and the group name Team, in a
     * Smack message body for MultiUserChat.sendMessage.
     */
    static org.jivesoftware.smack.packet.Message groupMessage(OtherPhone phone, String text, String channelId, String groupId) {
        org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message();
        m.setBody(phone.message(null, text, channelId, true, groupId, "Team", AppConstants.MESSAGE_TYPE_NEW_MESSAGE_GROUP, null).toString());
        return m;
    }
}
