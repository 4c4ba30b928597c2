package com.elrevik.chatapp.chat;

import android.content.Intent;
import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatClientManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.elrevik.chatapp.AppTestCase;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.ui.activities.ChatActivity;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.fragments.ContactsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** What the chat job tests share: friends made at the server, login with the chat connected, chat screens opened as the app starts them. */
abstract class ChatTestCase extends AppTestCase {

    /**
     * Every chat screen this test opened, kept for closeChats.
     */
    private final List<ActivityController<ChatActivity>> opened = new ArrayList<>();

    /** Chat screens left open would stay registered as the process-wide XMPP listener in the next test. */
    @After
    public void closeChats() {
        for (ActivityController<ChatActivity> screen : opened) {
            // A test may already have destroyed its screen, and such a screen is skipped.
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
    }

    /** Registers two users who are friends at the server (the first asks, the second accepts); returns their ids. */
    static String[] friends(String asker, String accepter) throws Exception {
        String[] ids = {registerAtServer(asker, phone()), registerAtServer(accepter, phone())};
        befriend(asker, ids[0], accepter, ids[1]);
        return ids;
    }

    static void befriend(String asker, String askerId, String accepter, String accepterId) throws Exception {
        http("POST", "contacts", tokenOf(asker), new JSONObject().put("id", accepterId).toString());
        // The "true" path segment accepts the request made just above, so this call must come
        // after it.
        http("POST", "contacts/acceptReject/true", tokenOf(accepter), new JSONObject().put("id", askerId).toString());
    }

    /** Makes a group at the server as its owner's phone would; returns its id. */
    static String group(String owner, String name, String... memberIds) throws Exception {
        // The members are only the listed ids. The owner is the user whose token makes the call.
        return new JSONObject(http("POST", "group", tokenOf(owner), new JSONObject().put("groupName", name)
                .put("members", new JSONArray(memberIds)).toString())).getJSONObject("data").getString("id");
    }

    /**
     * Returns the first fragment of the type, and fails the test when the dashboard holds none.
     */
    static <T extends Fragment> T fragment(DashboardActivity dashboard, Class<T> type) {
        for (Fragment f : dashboard.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static ArrayList<String> shownTexts(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.listView);
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Message m = (Message) list.getAdapter().getItem(i);
            // Date separator rows are left out, so the result holds only message texts.
            if (!m.isDate()) texts.add(m.getMessageText());
        }
        return texts;
    }

    /** Logs the app user in and waits until its chat client is connected. */
    DashboardActivity loginConnected(String userName) {
        DashboardActivity dashboard = login(userName);
        TestEnv.waitUntil("the chat to connect", ChatClientManager::isConnected);
        return dashboard;
    }

    /** Opens the chat with the contact from the contacts tab, as the user taps the row. */
    ActivityController<ChatActivity> openFromContacts(DashboardActivity dashboard, String contactId) {
        ListView list = (ListView) fragment(dashboard, ContactsFragment.class).getView().findViewById(R.id.listView);
        // The contacts load after the tab opens, so the row is waited for before clicking.
        TestEnv.waitUntil("the contact to be listed", () -> position(list, contactId) >= 0);
        int position = position(list, contactId);
        // Clicked with a real row view and position, as a tap would deliver them.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return openChat();
    }

    /** Brings up the chat screen the app started. */
    ActivityController<ChatActivity> openChat() {
        // The intent the app started, built into a screen here so it carries the app's own extras.
        Intent intent = TestEnv.nextActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        opened.add(screen);
        return screen;
    }

    static int position(ListView list, String userId) {
        // The adapter can still be null before the list is first filled, and then the contact
        // counts as not listed.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (userId.equals(((Users) list.getAdapter().getItem(i)).getId())) return i;
        }
        return -1;
    }
}
