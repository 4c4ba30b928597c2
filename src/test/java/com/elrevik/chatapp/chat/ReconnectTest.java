/*
 * Checks that the chat connection recovers after it is cut, triggered in turn by a boot-completed
 * broadcast, a connectivity broadcast and the app's repeating alarm. Each round cuts the
 * connection and has Ana post to the group while Bo is away. It then fires the trigger, waits for
 * Bo to be connected and back in the room, and requires both the new message and the one sent
 * while away to be stored. No chat screen is open, so storing depends on the background connection
 * alone.
 */
package com.elrevik.chatapp.chat;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatClientManager;
import android.net.ConnectivityManager;

import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.service.ChatService;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ReconnectTest extends ChatTestCase {

    /**
     * True when any stored message of the channel has exactly this text.
     */
    private boolean stored(String channelId, String text) {
        for (Message m : DataBaseHelper.getInstance(app).getChatList(channelId)) {
            if (text.equals(m.getMessageText())) return true;
        }
        return false;
    }

    /** The connection drops; after the trigger the app is connected again, back in the room, and stores what arrives with no screen open. */
    private void dropThenReconnectOn(Runnable trigger, MultiUserChat room, OtherPhone phone, String groupId, String text) throws Exception {
        ChatClientManager.disconnect();
        TestEnv.waitUntil("the chat to drop", () -> !ChatClientManager.isConnected());
        // While disconnected, a group send must report failure; the id is made unique with
        // System.nanoTime.
        assertFalse(ChatClientManager.sendGroupChatMessage("m" + System.nanoTime(), groupId, "{}"));
        // Posted before the trigger, this message can only reach Bo through the room history on
        // rejoin.
        room.sendMessage(ChatTest.groupMessage(phone, "while away: " + text, "group_" + groupId, groupId));
        trigger.run();
        TestEnv.waitUntil("the chat to reconnect", ChatClientManager::isConnected);
        TestEnv.waitUntil("the room to be joined again", () -> ChatClientManager.isJoined(groupId));
        room.sendMessage(ChatTest.groupMessage(phone, text, "group_" + groupId, groupId));
        TestEnv.waitUntil("'" + text + "' to be stored", () -> stored("group_" + groupId, text));
        // The message sent while Bo was away is awaited last, after the live one.
        TestEnv.waitUntil("the room's message from while away", () -> stored("group_" + groupId, "while away: " + text));
    }

    @Test
    public void chatReconnectsAfterBootNetworkAndAlarmAndRejoinsTheGroups() throws Exception {
        String ana = newUserName("ana"), bo = newUserName("bo");
        String anaId = registerAtServer(ana, phone()), boId = registerAtServer(bo, phone());
        String groupId = group(ana, "Team", boId);
        try (OtherPhone anaPhone = new OtherPhone(anaId)) {
            MultiUserChat room = anaPhone.joinGroup(groupId);
            loginConnected(bo);
            TestEnv.waitUntil("Bo to join the room", () -> ChatClientManager.isJoined(groupId));

            dropThenReconnectOn(() -> app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)), room, anaPhone, groupId, "after boot");
            // The rounds share one room and connection state, so each starts from the previous
            // one's reconnect.
            dropThenReconnectOn(() -> app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)), room, anaPhone, groupId, "network back");
            dropThenReconnectOn(() -> {
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
                assertNotNull(alarm);
                // The alarm must repeat every 120000 ms, i.e. every two minutes.
                assertEquals(120000, alarm.interval);
                try {
                    // Firing the alarm's PendingIntent only records a start of ChatService.
                    alarm.operation.send();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                TestEnv.waitUntil("the chat service to start", () -> {
                    Intent service = shadowOf(app).peekNextStartedService();
                    return service != null && ChatService.class.getName().equals(service.getComponent().getClassName());
                });
                // Robolectric records started services without running them, so the service is
                // built from the recorded intent and its onStartCommand is called with flags 0 and
                // start id 1.
                Robolectric.buildService(ChatService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            }, room, anaPhone, groupId, "alarm");
        }
    }
}
