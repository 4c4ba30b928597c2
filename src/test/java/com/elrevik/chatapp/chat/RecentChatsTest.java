/*
 * Drives Bo's recent-chats list on the dashboard against the chat server, with OtherPhone
 * instances acting as the other users' devices. Each test registers fresh users and logs Bo in.
 * Other phones then send one-to-one or group messages, and once rows appear the test taps or
 * long-presses them. It checks the screens, dialogs, toasts, local database and server records
 * that follow. Delivery is asynchronous, so every check of incoming data goes through
 * TestEnv.waitUntil. Long-press actions are chosen by index, so the tests rely on the action order
 * they assert.
 */
package com.elrevik.chatapp.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.elrevik.chatapp.ui.activities.GroupDetailActivity;
import com.elrevik.chatapp.ui.activities.UserProfileActivity;
import com.elrevik.chatapp.ui.fragments.ContactsFragment;
import com.elrevik.chatapp.ui.fragments.RecentChatFragment;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.DataHolder;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentChatsTest extends ChatTestCase {

    /**
     * Reads the ListView out of the RecentChatFragment hosted by the given dashboard; the fragment
     * must already have its view.
     */
    private static ListView recent(DashboardActivity dashboard) {
        return (ListView) fragment(dashboard, RecentChatFragment.class).getView().findViewById(R.id.listView);
    }

    /**
     * Scans the adapter linearly and compares channel names exactly, returning -1 when no row
     * matches; one-to-one rows are looked up as "Name " plus the user name, group rows by the
     * group's name.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Message) list.getAdapter().getItem(i)).getChannelName())) return i;
        }
        return -1;
    }

    /**
     * Reads the text of one TextView inside a row view built by the adapter.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row view for the position and performs an item click on it with id 0, as a
     * finger tap would.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** Long-presses the row and picks the action from the dialog the app shows; returns the actions offered. */
    private static String[] longPress(ListView list, int position, int action) {
        // Calls the long-click listener directly with a fresh row view, so the app shows its
        // action dialog, which is then the latest AlertDialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The offered labels are copied before clicking, because clicking an item may dismiss the
        // dialog or change the list.
        String[] items = new String[dialog.getItems().length];
        for (int i = 0; i < items.length; i++) items[i] = dialog.getItems()[i].toString();
        dialog.clickOnItem(action);
        return items;
    }

    /**
     * Sends a one-to-one text from the other phone to toId, on the channel id built from the
     * sender's and receiver's ids, as the app itself builds it.
     */
    private void send(OtherPhone phone, String toId, String text) throws Exception {
        phone.sendTo(toId, phone.message(toId, text, AppUtils.creatChannelId(phone.id, toId), false, null, null, AppConstants.MESSAGE_TYPE_NEW_MESSAGE_O2O, null));
    }

    @Test
    public void recentChatsShowOneRowPerChatNewestFirstAndReloadOnNewMessages() throws Exception {
        // Ana and Bo are friends; Cy is registered separately and befriended with Bo, so Bo ends
        // up with two independent one-to-one chats.
        String ana = newUserName("ana"), bo = newUserName("bo"), cy = newUserName("cy");
        String[] ids = friends(ana, bo);
        String cyId = registerAtServer(cy, phone());
        befriend(cy, cyId, bo, ids[1]);
        try (OtherPhone anaPhone = new OtherPhone(ids[0]); OtherPhone cyPhone = new OtherPhone(cyId)) {
            DashboardActivity dashboard = loginConnected(bo);
            ListView list = recent(dashboard);
            View empty = fragment(dashboard, RecentChatFragment.class).getView().findViewById(R.id.ll_progressbar);
            // Before any message arrives, the fragment's progress area doubles as the empty state
            // and shows the no_messages text.
            TestEnv.waitUntil("the empty state", () -> empty.getVisibility() == View.VISIBLE);
            assertEquals(app.getString(R.string.no_messages), text(empty, R.id.textView_loading));

            send(anaPhone, ids[1], "one");
            // The second text from Ana must update her existing row rather than add one, so the
            // count stays 1 while row 0's text changes to "two".
            TestEnv.waitUntil("Ana's chat listed", () -> list.getAdapter().getCount() == 1);
            send(anaPhone, ids[1], "two");
            TestEnv.waitUntil("Ana's last text", () -> "two".equals(((Message) list.getAdapter().getItem(0)).getMessageText()));
            send(cyPhone, ids[1], "three");
            // Cy's later message must give a second row and move Cy's chat to position 0, i.e. the
            // list is ordered newest first.
            TestEnv.waitUntil("Cy's chat on top", () -> list.getAdapter().getCount() == 2 && rowOf(list, "Name " + cy) == 0);

            View top = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
            assertEquals("three", text(top, R.id.textView_message));
            long time = ((Message) list.getAdapter().getItem(0)).getTimeStamp();
            // The row time uses a 12-hour clock with AM/PM; a timestamp at 14:05 local time shows
            // as "02:05 PM".
            assertEquals(new SimpleDateFormat("hh:mm a").format(new Date(time)), text(top, R.id.timeTextView));
            // Bo has not opened Cy's chat, so the top row keeps its unread marker.
            assertEquals(View.VISIBLE, top.findViewById(R.id.unreadView).getVisibility());
            assertEquals("Name " + ana, text(second, R.id.textView_name));
            assertEquals("two", text(second, R.id.textView_message));
            assertEquals(View.GONE, empty.getVisibility());
        }
    }

    @Test
    public void chatsOpenFromRecentChatsAndProfilesAndQueuedMessagesAreForwarded() throws Exception {
        String ana = newUserName("ana"), bo = newUserName("bo"), cy = newUserName("cy");
        String[] ids = friends(ana, bo);
        String cyId = registerAtServer(cy, phone());
        befriend(cy, cyId, bo, ids[1]);
        try (OtherPhone anaPhone = new OtherPhone(ids[0]); OtherPhone cyPhone = new OtherPhone(cyId)) {
            DashboardActivity dashboard = loginConnected(bo);
            ListView list = recent(dashboard);
            send(anaPhone, ids[1], "Forward me");
            send(cyPhone, ids[1], "Hi Bo");
            // Ana's text is the one later forwarded; Cy's chat provides the target row for the
            // first forward.
            TestEnv.waitUntil("both chats listed", () -> list.getAdapter().getCount() == 2);

            tap(list, rowOf(list, "Name " + ana));
            ChatActivity chat = openChat().get();
            // The opened chat carries the other user's id and the shared channel id as intent
            // extras.
            assertEquals(ids[0], chat.getIntent().getStringExtra("userId"));
            assertEquals(AppUtils.creatChannelId(ids[0], ids[1]), chat.getIntent().getStringExtra("channelId"));
            assertEquals("Name " + ana, ((TextView) chat.findViewById(R.id.textView_name)).getText().toString());
            ListView messages = (ListView) chat.findViewById(R.id.listView);
            // The long-press position is one past the text's index in shownTexts; if "Forward me"
            // is the first shown text (index 0), position 1 is pressed.
            int forwarded = shownTexts(chat).indexOf("Forward me") + 1;
            messages.getOnItemLongClickListener().onItemLongClick(messages, null, forwarded, 0);
            chat.findViewById(R.id.text_forward).performClick();
            // Choosing forward sends Bo back to the dashboard to pick a target, and DataHolder
            // holds the single selected message until it is sent.
            assertEquals(DashboardActivity.class.getName(), TestEnv.nextActivity().getComponent().getClassName());
            assertEquals(1, DataHolder.getInstance().getMessageSet().size());

            // With a forward pending, tapping a recent chat first asks for confirmation, naming
            // the target as forward_to followed by "Name " and Cy's name.
            tap(list, rowOf(list, "Name " + cy));
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.forward_to) + " Name " + cy, shadowOf(ask).getMessage().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            openChat();
            TestEnv.waitUntil("Cy to get the forwarded text", () -> cyPhone.bodyWithText("Forward me") != null);
            // The forwarded copy is sent as Bo's message, and sending it empties DataHolder's
            // message set.
            assertEquals(ids[1], cyPhone.bodyWithText("Forward me").getString("fromUserId"));
            assertEquals(0, DataHolder.getInstance().getMessageSet().size());

            // forwarding again, to a friend of the contacts tab: confirming ends the dashboard's "Forward to" mode
            messages.getOnItemLongClickListener().onItemLongClick(messages, null, forwarded, 0);
            chat.findViewById(R.id.text_forward).performClick();
            // The same forward started from the chat reopens the dashboard, this time in its
            // "Forward to" mode, whose action bar title is forward_to.
            DashboardActivity forwarding = TestEnv.open(DashboardActivity.class);
            assertEquals(app.getString(R.string.forward_to), forwarding.getSupportActionBar().getTitle().toString());
            ListView contacts = (ListView) fragment(forwarding, ContactsFragment.class).getView().findViewById(R.id.listView);
            TestEnv.waitUntil("Cy listed", () -> position(contacts, cyId) >= 0);
            // The position is looked up again for each use because the contacts list may still
            // change between calls.
            contacts.performItemClick(contacts.getAdapter().getView(position(contacts, cyId), null, contacts), position(contacts, cyId), 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            openChat();
            // After the confirmation the title is back to app_name_caps, showing the forwarding
            // mode has ended.
            assertEquals(app.getString(R.string.app_name_caps), forwarding.getSupportActionBar().getTitle().toString());

            // Action 1 of a one-to-one row is view contact, going by the action order asserted in
            // the next test.
            longPress(list, rowOf(list, "Name " + ana), 1);
            UserProfileActivity profile = TestEnv.open(UserProfileActivity.class);
            assertEquals(ids[0], profile.getIntent().getStringExtra("userId"));
            profile.findViewById(R.id.image_chat).performClick();
            ChatActivity fromProfile = openChat().get();
            assertEquals(AppUtils.creatChannelId(ids[0], ids[1]), fromProfile.getIntent().getStringExtra("channelId"));
            // Opening the chat from the profile leads to the same channel, so the earlier history
            // is shown there too.
            assertTrue(shownTexts(fromProfile).contains("Forward me"));
        }
    }

    @Test
    public void longPressDeletesAOneToOneChatAndMarksItUnread() throws Exception {
        String ana = newUserName("ana"), bo = newUserName("bo");
        String[] ids = friends(ana, bo);
        String channelId = AppUtils.creatChannelId(ids[0], ids[1]);
        try (OtherPhone anaPhone = new OtherPhone(ids[0])) {
            DashboardActivity dashboard = loginConnected(bo);
            ListView list = recent(dashboard);
            send(anaPhone, ids[1], "Hello");
            TestEnv.waitUntil("Ana's chat listed", () -> list.getAdapter().getCount() == 1);
            // Opening the chat and replying marks it read; the row then shows Bo's "Reply" as its
            // last text and hides the unread marker.
            tap(list, 0);
            ChatActivity chat = openChat().get();
            ((EditText) chat.findViewById(R.id.edit_message)).setText("Reply");
            chat.findViewById(R.id.image_send).performClick();
            TestEnv.waitUntil("the chat read", () -> "Reply".equals(((Message) list.getAdapter().getItem(0)).getMessageText()));
            assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.unreadView).getVisibility());

            // Action 2 is mark as unread; the asserted list gives the full order of one-to-one
            // actions: delete chat, view contact, mark as unread.
            String[] actions = longPress(list, 0, 2);
            assertEquals(Arrays.asList(app.getString(R.string.delete_chat), app.getString(R.string.view_contact), app.getString(R.string.mark_as_unread)), Arrays.asList(actions));
            assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.unreadView).getVisibility());
            // Marking as unread is also written to the database, giving a total unread count of 1.
            assertEquals(1, DataBaseHelper.getInstance(app).getTotalUnreadMessagesCount());

            // Action 0 deletes the chat, removing both the row and every stored message of the
            // channel.
            longPress(list, 0, 0);
            assertEquals(0, list.getAdapter().getCount());
            assertEquals(0, DataBaseHelper.getInstance(app).getChatList(channelId).size());
        }
    }

    /**
     * Fetches the group from the server with the given user's token and returns the named member's
     * chatClearedDate, or null when that user is no longer among the members.
     */
    private static String clearedDate(String token, String groupId, String userId) throws Exception {
        JSONArray members = new JSONObject(http("GET", "group/" + groupId, token, null)).getJSONObject("data").getJSONArray("groupMembers");
        for (int i = 0; i < members.length(); i++) {
            if (userId.equals(members.getJSONObject(i).getJSONObject("user").getString("id"))) return members.getJSONObject(i).getString("chatClearedDate");
        }
        return null;
    }

    @Test
    public void longPressOnGroupChatsClearsShowsInfoLeavesAndDeletes() throws Exception {
        String ana = newUserName("ana"), bo = newUserName("bo");
        String anaId = registerAtServer(ana, phone()), boId = registerAtServer(bo, phone());
        // Each user owns one group that includes the other, so Bo holds one group he owns and one
        // he only belongs to.
        String anasGroup = group(ana, "Ana's group", boId), bosGroup = group(bo, "Bo's group", anaId);
        try (OtherPhone anaPhone = new OtherPhone(anaId)) {
            MultiUserChat anasRoom = anaPhone.joinGroup(anasGroup), bosRoom = anaPhone.joinGroup(bosGroup);
            DashboardActivity dashboard = loginConnected(bo);
            // Messages are sent only after Bo's app has joined both rooms, otherwise they could
            // arrive before he is listening.
            TestEnv.waitUntil("Bo in both rooms", () -> ChatClientManager.isJoined(anasGroup) && ChatClientManager.isJoined(bosGroup));
            ListView list = recent(dashboard);
            anasRoom.sendMessage(ChatTest.groupMessage(anaPhone, "in Ana's", "group_" + anasGroup, anasGroup));
            bosRoom.sendMessage(ChatTest.groupMessage(anaPhone, "in Bo's", "group_" + bosGroup, bosGroup));
            TestEnv.waitUntil("both groups listed", () -> list.getAdapter().getCount() == 2);

            // Action 1 of a group row opens GroupDetailActivity for the channel "group_" plus the
            // group id.
            longPress(list, rowOf(list, "Ana's group"), 1);
            Intent info = TestEnv.nextActivity();
            assertEquals(GroupDetailActivity.class.getName(), info.getComponent().getClassName());
            assertEquals("group_" + anasGroup, info.getStringExtra("channelId"));

            String before = clearedDate(tokenOf(bo), anasGroup, boId);
            // A second passes so that the cleared date written by the clearing can differ from the
            // value read before it, which the check after the clearing relies on.
            Thread.sleep(1000);
            String[] actions = longPress(list, rowOf(list, "Ana's group"), 0);
            // Group rows offer four actions, in this order: delete chat, group info, leave group,
            // mark as unread.
            assertEquals(Arrays.asList(app.getString(R.string.delete_chat), app.getString(R.string.group_info), app.getString(R.string.leave_group),
                    app.getString(R.string.mark_as_unread)), Arrays.asList(actions));
            TestEnv.waitUntil("the chat cleared", () -> app.getString(R.string.chat_deleted).equals(ShadowToast.getTextOfLatestToast()));
            // Clearing keeps the group's row but shows "Empty group" as its last text.
            TestEnv.waitUntil("the empty group row", () -> rowOf(list, "Ana's group") >= 0
                    && "Empty group".equals(text(list.getAdapter().getView(rowOf(list, "Ana's group"), null, list), R.id.textView_message)));
            assertTrue(!before.equals(clearedDate(tokenOf(bo), anasGroup, boId)));
            // back online, Bo's app rejoins with the history since the clearing: the cleared text stays away
            ChatClientManager.disconnect();
            // The chat is cut, then a connectivity broadcast brings it back; rejoining the room
            // must not bring back texts from before the cleared date.
            TestEnv.waitUntil("the chat to drop", () -> !ChatClientManager.isConnected());
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            TestEnv.waitUntil("Bo back in Ana's room", () -> ChatClientManager.isConnected() && ChatClientManager.isJoined(anasGroup));
            // The wait gives the rejoined room time to deliver its history before the database is
            // checked.
            Thread.sleep(1000);
            for (Message m : DataBaseHelper.getInstance(app).getChatList("group_" + anasGroup)) assertTrue(!"in Ana's".equals(m.getMessageText()));

            // Action 2 leaves Ana's group: the row goes and, seen with Ana's token, Bo is no
            // longer a member, so clearedDate returns null.
            longPress(list, rowOf(list, "Ana's group"), 2);
            TestEnv.waitUntil("Ana's group gone", () -> rowOf(list, "Ana's group") < 0);
            assertNull(clearedDate(tokenOf(ana), anasGroup, boId));
            assertNull(DataBaseHelper.getInstance(app).getGroupDetail(app, "group_" + anasGroup));

            TestEnv.waitUntil("Bo back in his room", () -> ChatClientManager.isJoined(bosGroup));
            // On a group Bo owns, the third action reads delete_group instead of leave group.
            actions = longPress(list, rowOf(list, "Bo's group"), 2);
            assertEquals(app.getString(R.string.delete_group), actions[2]);
            TestEnv.waitUntil("Bo's group gone", () -> rowOf(list, "Bo's group") < 0);
            // Deleting the group must reach Ana as a message whose body contains
            // MESSAGE_TYPE_GROUP_DELETED.
            TestEnv.waitUntil("Ana told of the deletion", () -> {
                for (org.jivesoftware.smack.packet.Message m : anaPhone.received) {
                    if (m.getBody() != null && m.getBody().contains(AppConstants.MESSAGE_TYPE_GROUP_DELETED)) return true;
                }
                return false;
            });
            assertNull(DataBaseHelper.getInstance(app).getGroupDetail(app, "group_" + bosGroup));
            // The http helper fails with an AssertionError ending in the HTTP status, so a 404
            // shows the group is gone; a successful call instead throws IllegalStateException,
            // which this catch does not take, failing the test.
            try {
                http("GET", "group/" + bosGroup, tokenOf(ana), null);
                throw new IllegalStateException("the group is still at the server");
            } catch (AssertionError expected) {
                assertTrue(expected.getMessage().endsWith("404"));
            }
            // The test ends only after the chat connection is back.
            TestEnv.waitUntil("the chat to reconnect", ChatClientManager::isConnected);
        }
    }

    /**
     * Returns the latest alert's message only while that alert is showing, else null, so a
     * dismissed alert does not count.
     */
    private static String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void groupActionsTellWhenOfflineOrRefusedAndLeavingARemovedGroupIsSilent() throws Exception {
        String ana = newUserName("ana"), bo = newUserName("bo");
        String anaId = registerAtServer(ana, phone()), boId = registerAtServer(bo, phone());
        String groupId = group(ana, "Ana's group", boId);
        try (OtherPhone anaPhone = new OtherPhone(anaId)) {
            MultiUserChat room = anaPhone.joinGroup(groupId);
            DashboardActivity dashboard = loginConnected(bo);
            TestEnv.waitUntil("Bo in the room", () -> ChatClientManager.isJoined(groupId));
            ListView list = recent(dashboard);
            room.sendMessage(ChatTest.groupMessage(anaPhone, "Hello", "group_" + groupId, groupId));
            TestEnv.waitUntil("the group listed", () -> list.getAdapter().getCount() == 1);

            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = cm.getActiveNetworkInfo();
            // Clearing the active network makes the app see no connection; the real network info
            // is put back after the alert is checked.
            shadowOf(cm).setActiveNetworkInfo(null);
            longPress(list, 0, 0);
            assertEquals(app.getString(R.string.no_internet_message), alertText());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            shadowOf(cm).setActiveNetworkInfo(online);

            // Ana removes Bo at the server and no message tells his phone: the server refuses him
            http("DELETE", "group/" + groupId + "/" + boId, tokenOf(ana), null);
            // Once the server has dropped Bo, clearing the chat is refused and the app shows
            // no_response_message.
            longPress(list, 0, 0);
            TestEnv.waitUntil("the refusal", () -> app.getString(R.string.no_response_message).equals(alertText()));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            longPress(list, 0, 2);
            // Leaving a group the server already removed Bo from shows no alert, and the row stays
            // in the list.
            TestEnv.waitUntil("the leave request", () -> !ShadowDialog.getLatestDialog().isShowing());
            assertNull(alertText());
            assertEquals(1, list.getAdapter().getCount());
        }
    }

    @Test
    public void aGroupDeleteTheServerRefusesIsNotAnnouncedAndAnswersAfterLeavingEndWell() throws Exception {
        String ana = newUserName("ana"), bo = newUserName("bo");
        String anaId = registerAtServer(ana, phone()), boId = registerAtServer(bo, phone());
        String trip = group(ana, "Trip", boId), club = group(ana, "Club", boId);
        // The server call makes Bo an owner of Trip, so his long-press on it offers deleting the
        // group.
        http("GET", "group/" + trip + "/changeOwner/" + boId, tokenOf(ana), null);
        try (OtherPhone anaPhone = new OtherPhone(anaId)) {
            MultiUserChat tripRoom = anaPhone.joinGroup(trip), clubRoom = anaPhone.joinGroup(club);
            DashboardActivity dashboard = loginConnected(bo);
            TestEnv.waitUntil("Bo in both rooms", () -> ChatClientManager.isJoined(trip) && ChatClientManager.isJoined(club));
            ListView list = recent(dashboard);
            tripRoom.sendMessage(ChatTest.groupMessage(anaPhone, "in Trip", "group_" + trip, trip));
            clubRoom.sendMessage(ChatTest.groupMessage(anaPhone, "in Club", "group_" + club, club));
            TestEnv.waitUntil("both groups listed", () -> list.getAdapter().getCount() == 2);

            // Ana, an owner too, removes Bo at the server and no message tells his phone; he deletes the group and leaves
            http("DELETE", "group/" + trip + "/" + boId, tokenOf(ana), null);
            assertEquals(app.getString(R.string.delete_group), longPress(list, rowOf(list, "Trip"), 2)[2]);
            // The refusal alert is awaited only after leave is called on the dashboard.
            leave(dashboard);
            TestEnv.waitUntil("the refusal", () -> app.getString(R.string.no_response_message).equals(alertText()));
            // Ana's text coming back from the room shows Trip still exists, so the refused delete
            // must not have been announced.
            tripRoom.sendMessage(ChatTest.groupMessage(anaPhone, "still here", "group_" + trip, trip));
            TestEnv.waitUntil("Ana's text back from the room", () -> anaPhone.bodyWithText("still here") != null);
            for (org.jivesoftware.smack.packet.Message m : anaPhone.received) {
                assertFalse(String.valueOf(m.getBody()).contains(AppConstants.MESSAGE_TYPE_GROUP_DELETED));
            }
            // Nor may a group-deleted message be stored locally for Trip.
            for (Message m : DataBaseHelper.getInstance(app).getChatList("group_" + trip)) {
                assertFalse(AppConstants.MESSAGE_TYPE_GROUP_DELETED.equals(m.getMessageType()));
            }

            // A fresh dashboard is built for the Club part, because leave has already been called
            // on the first one.
            DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class, new Intent(app, DashboardActivity.class)).setup().get();
            ListView shown = recent(again);
            TestEnv.waitUntil("Club listed", () -> rowOf(shown, "Club") >= 0);
            longPress(shown, rowOf(shown, "Club"), 0);
            leave(again);
            // The clear's chat_deleted toast is awaited only after leave is called on the new
            // dashboard, so its answer is handled after that call.
            TestEnv.waitUntil("the chat cleared", () -> app.getString(R.string.chat_deleted).equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
