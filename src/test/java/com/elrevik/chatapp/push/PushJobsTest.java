/*
 * Tests how the app reacts to push messages, end to end under Robolectric. Each test first builds
 * state at the test backend over HTTP: users, groups, contact requests or wall posts. It then
 * calls push, which delivers a fake push broadcast and runs the GcmIntentService that broadcast
 * starts. The assertions read back group and contact rows in DataBaseHelper, the wall notification
 * count in LocalDB, the system notification posted under id 1 (its text and the screen its tap
 * opens), the bottom tab badges and the dashboard tab lists. Tests call inBackground before
 * pushing, because in the foreground no system notification is expected.
 */
package com.elrevik.chatapp.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevik.chatapp.AppTestCase;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.gcm.GcmIntentService;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Groups;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.SettingsActivity;
import com.elrevik.chatapp.ui.activities.SplashActivity;
import com.elrevik.chatapp.ui.activities.SubscriptionActivity;
import com.elrevik.chatapp.ui.activities.WallDetailActivity;
import com.elrevik.chatapp.ui.activities.WalletActivity;
import com.elrevik.chatapp.ui.fragments.ContactsFragment;
import com.elrevik.chatapp.ui.fragments.InviteFrgment;
import com.elrevik.chatapp.ui.fragments.WallNotificationFragment;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.elrevik.chatapp.contacts.ContactsJobsTest.clearStarted;
import static com.elrevik.chatapp.contacts.ContactsJobsTest.id;
import static com.elrevik.chatapp.contacts.ContactsJobsTest.newPhone;
import static com.elrevik.chatapp.contacts.ContactsJobsTest.phoneBook;
import static com.elrevik.chatapp.contacts.ContactsJobsTest.request;
import static com.elrevik.chatapp.contacts.ContactsJobsTest.row;
import static com.elrevik.chatapp.contacts.ContactsJobsTest.tab;
import static com.elrevik.chatapp.contacts.ContactsJobsTest.text;
import static com.elrevik.chatapp.contacts.ContactsJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushJobsTest extends AppTestCase {

    /**
     * A push as Google's service hands it on: an ordered broadcast to the app's receiver, which starts
     * GcmIntentService; the system's part (running the started service) is done here.
     */
    private void push(String... keyValues) {
        // The category is the app's package name, so the broadcast reaches the receiver registered
        // for this action in this app.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        push.putExtra("from", "YOUR_GCM_SENDER_ID");
        // keyValues alternates key and value, and each pair becomes a string extra; an odd count
        // throws ArrayIndexOutOfBoundsException when the last key has no value.
        for (int i = 0; i < keyValues.length; i += 2) {
            push.putExtra(keyValues[i], keyValues[i + 1]);
        }
        app.sendOrderedBroadcast(push, null);
        // The condition holds at once, so the call only lets the main looper run the receiver's
        // queued work before the started services are read.
        TestEnv.waitUntil("push received", () -> true);
        Intent started;
        // Started services form a queue. Services started by anything else are taken off and
        // skipped until GcmIntentService turns up; null means the queue ran out without it.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !GcmIntentService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull("GcmIntentService started", started);
        // Robolectric records started services but does not run them. The service is therefore
        // built from the captured intent, handles it synchronously and is then destroyed.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent().destroy();
        // Lets the main looper run whatever the service posted back, so the assertions that follow
        // see its results.
        TestEnv.waitUntil("push handled", () -> true);
    }

    private void inBackground(boolean background) {
        // One process entry named after the app's package, with pid 1 and that package as its only
        // package.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        // IMPORTANCE_CACHED marks the app as in the background; IMPORTANCE_FOREGROUND marks it as
        // on screen.
        info.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The list replaces every process known to the shadow, so this single entry is all the app
        // can find. The setting lasts until inBackground is called again.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification(int id) {
        // Returns null when nothing is shown under that id. The pushes in these tests post under
        // id 1, so each new one replaces the last.
        return shadowOf(notifications()).getNotification(id);
    }

    private static String textOf(Notification n) {
        // Throws NullPointerException if the notification carries no EXTRA_TEXT.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The screen a tap on the notification opens (the last intent of its back stack). */
    private static Intent tapOpens(Notification n) {
        // The saved intents are the ones the PendingIntent was created with, in back stack order,
        // so the last one is the activity shown on top.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    /** The badge text of a bottom tab. */
    private static String badge(DashboardActivity dash, int tab) {
        List<View> badges = new ArrayList<>();
        // Badge views are gathered depth first in layout order. The tests treat index 4 as the
        // fifth badge found, sitting on the fifth tab.
        collect(dash.findViewById(R.id.bottom_navigation), badges);
        // An index past the last badge found throws IndexOutOfBoundsException.
        return ((TextView) badges.get(tab)).getText().toString();
    }

    private static void collect(View v, List<View> out) {
        // Every view with the badge id is kept, at any depth, and the search still goes on into
        // its children.
        if (v.getId() == R.id.bottom_navigation_notification) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Creates the group at the backend as the owner, listing only the given members by user id.
     * Returns the id the server assigns, read from data.id.
     */
    private static String group(String owner, String name, String... members) throws Exception {
        JSONArray ids = new JSONArray();
        for (String m : members) {
            ids.put(TestEnv.BACKEND.userId(m));
        }
        return new JSONObject(http("POST", "group", tokenOf(owner), new JSONObject().put("groupName", name).put("members", ids).toString()))
                .getJSONObject("data").getString("id");
    }

    /** The chat message a group member's phone sends, as the push carries it in msgText. */
    private static String groupMessage(String type, String groupId, String from, String toWhom, String text) {
        // The chat id is "group_" plus the group id, the same key stored looks up. Each call gets
        // a new message id from System.nanoTime().
        return JSONParser.createMessageJson(0, TestEnv.BACKEND.userId(from), "group_" + groupId, text, "group_" + groupId,
                "m" + System.nanoTime(), true, "", groupId, type, TestEnv.BACKEND.userId(from), toWhom, "").toString();
    }

    private Groups stored(String groupId) {
        // Reads the group as the app stored it locally; the tests take null as the group being
        // absent.
        return DataBaseHelper.getInstance(app).getGroupDetail(app, "group_" + groupId);
    }

    // ---------- J39 / J54 ----------

    @Test
    public void j39_groupMessageResyncsGroupsAndStore() throws Exception {
        // The old group is synced at login. It is then deleted at the server and a new one made
        // without the app being told, so only the push can bring the store up to date.
        String me = newUserName("gm"), owner = newUserName("go");
        registerAtServer(me, newPhone());
        user(owner);
        String old = group(owner, "Old group", me);
        login(me);
        TestEnv.waitUntil("groups synced", () -> stored(old) != null);
        http("DELETE", "group/" + old, tokenOf(owner), null);
        String fresh = group(owner, "New group", me);

        // One chat push in the new group must resync every group: the new one is stored with its
        // name and two members, and the old one is dropped.
        push("subject", "NewMessageGroup", "msgText", groupMessage("NewMessageGroup", fresh, owner, "", "hello all"));

        assertEquals("New group", stored(fresh).getGroupName());
        assertEquals(2, stored(fresh).getMembers().size());
        assertNull(stored(old));
    }

    @Test
    public void j39_groupDeletedOrMeRemovedDropsTheGroup() throws Exception {
        String me = newUserName("gd"), owner = newUserName("gw");
        registerAtServer(me, newPhone());
        user(owner);
        String deleted = group(owner, "Deleted", me), left = group(owner, "Left", me);
        login(me);
        TestEnv.waitUntil("groups synced", () -> stored(deleted) != null && stored(left) != null);

        // This push names the owner as the one removed, not me, so the group must stay.
        push("subject", "MemberRemoved", "msgText", groupMessage("MemberRemoved", left, owner, TestEnv.BACKEND.userId(owner), "removed"));
        assertNotNull(stored(left));
        http("DELETE", "group/" + left + "/" + TestEnv.BACKEND.userId(me), tokenOf(owner), null);
        push("subject", "MemberRemoved", "msgText", groupMessage("MemberRemoved", left, owner, TestEnv.BACKEND.userId(me), "removed"));
        assertNull(stored(left));

        http("DELETE", "group/" + deleted, tokenOf(owner), null);
        push("subject", "GroupDeleted", "msgText", groupMessage("GroupDeleted", deleted, owner, "", "deleted"));
        assertNull(stored(deleted));
    }

    /**
     * Key/value pairs for push. The wall post id travels under "id", and the name is "Name " plus
     * the user, as the notification texts below expect.
     */
    private String[] wallPush(String subject, String from, String wallId) {
        return new String[]{"subject", subject, "userId", TestEnv.BACKEND.userId(from), "name", "Name " + from, "userName", from,
                "gender", "male", "image", "", "WallImage", "", "id", wallId};
    }

    @Test
    public void j39_wallPushesNotifyOpenThePostAndCountOnTheBadge() throws Exception {
        String me = newUserName("wp"), friend = newUserName("wf");
        registerAtServer(me, newPhone());
        user(friend);
        request(friend, me, true);
        String mine = new JSONObject(http("POST", "wall", tokenOf(me), new JSONObject().put("text", "my post").toString())).getJSONObject("data").getString("id");
        DashboardActivity dash = login(me);
        // In the background, wall pushes post system notifications.
        inBackground(true);

        String posted = new JSONObject(http("POST", "wall", tokenOf(friend), new JSONObject().put("text", "hi").toString())).getJSONObject("data").getString("id");
        push(wallPush("wallPosted", friend, posted));
        // The notification's text, tap target and wall id come from the push. The badge on tab 4
        // shows the count LocalDB keeps.
        Notification n = notification(1);
        assertEquals("Name " + friend + " has posted a message in his wall post", textOf(n));
        assertEquals(WallDetailActivity.class.getName(), tapOpens(n).getComponent().getClassName());
        assertEquals(posted, tapOpens(n).getStringExtra("wallId"));
        assertEquals(1, LocalDB.getInstance().getWallNotificationCount(app));
        assertEquals("1", badge(dash, 4));

        // Each pair is a push subject and the verb its notification text uses; all of them react
        // to my own post.
        String[][] more = {{"wallLiked", "liked"}, {"walldisLiked", "disliked"}, {"commentPostedForWall", "commented on"}};
        for (String[] s : more) {
            push(wallPush(s[0], friend, mine));
            assertEquals("Name " + friend + " " + s[1] + " your wall post", textOf(notification(1)));
            assertEquals(mine, tapOpens(notification(1)).getStringExtra("wallId"));
        }
        // The count grows by one per wall push (one post, three reactions), while notification 1
        // is only replaced.
        assertEquals(4, LocalDB.getInstance().getWallNotificationCount(app));
        assertEquals("4", badge(dash, 4));
        // opening the app clears only the chat notification (id 0)
        Robolectric.buildActivity(DashboardActivity.class).setup();
        assertNotNull(notification(1));
    }

    @Test
    public void j39_noNotificationInTheForegroundOrWhenTurnedOff() throws Exception {
        String me = newUserName("nf"), friend = newUserName("nw");
        registerAtServer(me, newPhone());
        user(friend);
        login(me);
        String posted = new JSONObject(http("POST", "wall", tokenOf(friend), new JSONObject().put("text", "hi").toString())).getJSONObject("data").getString("id");

        // In the foreground neither push shows a notification, yet the wall push still counts.
        inBackground(false);
        push(wallPush("wallPosted", friend, posted));
        push("subject", "walletAmountAdded", "message", "10 credits added");
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(1, LocalDB.getInstance().getWallNotificationCount(app));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Unticks the notification setting; the wait below confirms the app stored it as off in
        // LocalDB.
        settings.findViewById(R.id.checkBoxNotification).performClick();
        TestEnv.waitUntil("notifications off", () -> !LocalDB.getInstance().getNotificationEnabled(app));
        inBackground(true);
        push(wallPush("wallPosted", friend, posted));
        push("subject", "contactAddRequest", "userId", TestEnv.BACKEND.userId(friend), "message", "asks");
        push("subject", "walletAmountAdded", "message", "10 credits added");
        push("subject", "subscriptionGettingExpired", "message", "expires soon");
        // With notifications off, none of the four subjects shows anything even in the background,
        // while the wall count still rises to two.
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(2, LocalDB.getInstance().getWallNotificationCount(app));
    }

    @Test
    public void j39_friendRequestPushesUpdateContactsAndNotify() throws Exception {
        String me = newUserName("fq"), asker = newUserName("fa"), accepter = newUserName("fc"), rejecter = newUserName("fj");
        registerAtServer(me, newPhone());
        for (String u : new String[]{asker, accepter, rejecter}) {
            user(u);
        }
        request(me, accepter, false);
        request(me, rejecter, false);
        DashboardActivity dash = login(me);
        TestEnv.waitUntil("sent requests synced", () -> "4".equals(contact(rejecter)));
        inBackground(true);

        request(asker, me, false);
        // The status string the push carries is stored for the asker as given, and its message
        // becomes the notification text.
        push("subject", "contactAddRequest", "userId", TestEnv.BACKEND.userId(asker), "status", "5", "message", "Name " + asker + " wants to be your friend");
        assertEquals("5", contact(asker));
        assertEquals("Name " + asker + " wants to be your friend", textOf(notification(1)));
        assertEquals(DashboardActivity.class.getName(), tapOpens(notification(1)).getComponent().getClassName());
        // The tap opens the dashboard with the isContact extra set to true.
        assertEquals(true, tapOpens(notification(1)).getBooleanExtra("isContact", false));
        TestEnv.waitUntil("contacts badge", () -> "1".equals(badge(dash, 2)));
        ListView list = tab(dash, 2, ContactsFragment.class);
        TestEnv.waitUntil("request listed", () -> list.getAdapter().getCount() == 3 && ("Name " + asker).equals(text(row(list, 0), R.id.textView_name)));

        http("POST", "contacts/acceptReject/true", tokenOf(accepter), id(TestEnv.BACKEND.userId(me)));
        // Accepting and rejecting each store the status the push carries and replace notification
        // 1 with the push's message.
        push("subject", "friendRequestAccepted", "userId", TestEnv.BACKEND.userId(accepter), "status", "1", "message", "accepted");
        assertEquals("1", contact(accepter));
        assertEquals("accepted", textOf(notification(1)));
        http("POST", "contacts/acceptReject/false", tokenOf(rejecter), id(TestEnv.BACKEND.userId(me)));
        push("subject", "friendRequestRejected", "userId", TestEnv.BACKEND.userId(rejecter), "status", "2", "message", "rejected");
        assertEquals("2", contact(rejecter));
        assertEquals("rejected", textOf(notification(1)));
    }

    private String contact(String userName) {
        // Returns null when the user is not a stored contact at all.
        Users u = DataBaseHelper.getInstance(app).getContactFromId(TestEnv.BACKEND.userId(userName));
        return u == null ? null : u.getContactStatus();
    }

    @Test
    public void j39_contactSignUpAddsTheNewUserAndNotifies() throws Exception {
        String me = newUserName("su"), newcomer = newUserName("nc");
        registerAtServer(me, newPhone());
        String phone = newPhone();
        // The local phone book holds the number before login, and the newcomer later registers
        // with that same number.
        phoneBook(app, "Cousin", phone);
        DashboardActivity dash = login(me);
        TestEnv.waitUntil("phone contact", () -> DataBaseHelper.getInstance(app).getPhoneContactList().size() == 1);
        inBackground(true);

        registerAtServer(newcomer, phone);
        push("subject", "contactSignUp", "userId", TestEnv.BACKEND.userId(newcomer), "message", "Cousin joined");
        // The newcomer is stored as a contact under the push's user id and listed on top of tab 3.
        assertEquals("3", contact(newcomer));
        ListView invite = tab(dash, 3, InviteFrgment.class);
        TestEnv.waitUntil("newcomer listed", () -> ("Name " + newcomer).equals(text(row(invite, 0), R.id.textView_name)));
        assertEquals("Cousin joined", textOf(notification(1)));
    }

    @Test
    public void j39_walletReferralSubscriptionAndOtherPushesNotifyAndOpenTheirScreens() throws Exception {
        String me = newUserName("wr");
        registerAtServer(me, newPhone());
        login(me);
        inBackground(true);

        // Each subject is paired with the activity its notification opens.
        String[][] cases = {{"walletAmountAdded", WalletActivity.class.getName()}, {"imbOmbCreditEarned", WalletActivity.class.getName()},
                {"FreeToFreeToReferral", SplashActivity.class.getName()}, {"subscriptionGettingExpired", SubscriptionActivity.class.getName()}};
        for (String[] c : cases) {
            push("subject", c[0], "message", "about " + c[0]);
            assertEquals("about " + c[0], textOf(notification(1)));
            assertEquals(c[1], tapOpens(notification(1)).getComponent().getClassName());
        }
        // A subject the app does not list still notifies, and its tap opens SplashActivity.
        push("subject", "somethingNew", "message", "news");
        assertEquals("news", textOf(notification(1)));
        assertEquals(SplashActivity.class.getName(), tapOpens(notification(1)).getComponent().getClassName());
    }

    // ---------- J40 ----------

    @Test
    public void j40_notificationsTabPagesInsertsLiveAndOpensThePost() throws Exception {
        String me = newUserName("nt"), friend = newUserName("nu");
        registerAtServer(me, newPhone());
        user(friend);
        request(friend, me, true);
        String friendToken = tokenOf(friend);
        String mine = new JSONObject(http("POST", "wall", tokenOf(me), new JSONObject().put("text", "mine").toString())).getJSONObject("data").getString("id");
        // Nine posts by the friend, plus a comment, a like and a dislike on my post, give me
        // twelve wall notifications.
        for (int i = 0; i < 9; i++) {
            http("POST", "wall", friendToken, new JSONObject().put("text", "post " + i).toString());
        }
        http("POST", "wall/" + mine + "/comment", friendToken, new JSONObject().put("comment", "nice").toString());
        http("PUT", "wall/" + mine + "/like", friendToken, null);
        http("PUT", "wall/" + mine + "/dislike", friendToken, null);
        DashboardActivity dash = login(me);

        ListView list = tab(dash, 4, WallNotificationFragment.class);
        // The first page holds ten, newest first, so the three reactions come ahead of the
        // friend's last post.
        TestEnv.waitUntil("first page", () -> list.getAdapter().getCount() == 10);
        String name = "Name " + friend;
        assertEquals(name + " disliked your wall post", text(row(list, 0), R.id.textView_text));
        assertEquals(name + " liked your wall post", text(row(list, 1), R.id.textView_text));
        assertEquals(name + " commented on your wall post", text(row(list, 2), R.id.textView_text));
        assertEquals(name + " has posted a message in his wall post", text(row(list, 3), R.id.textView_text));
        // Scrolling to the last row of the page loads the next page, which brings the remaining
        // two.
        list.setSelection(9);
        TestEnv.waitUntil("second page", () -> row(list, 9) != null && list.getAdapter().getCount() == 12);

        // In the foreground the push adds a row to the open tab at once, with no system
        // notification.
        inBackground(false);
        push(wallPush("wallLiked", friend, mine));
        assertEquals(13, list.getAdapter().getCount());
        list.setSelection(0);
        assertEquals(name + " liked your wall post", text(row(list, 0), R.id.textView_text));

        // Clears earlier starts so that nextActivity returns the one this click starts.
        clearStarted(app);
        // Row 2 is now the earlier like on my post, because the new like took row 0 and pushed the
        // others down.
        list.performItemClick(row(list, 2), 2, 2);
        Intent open = TestEnv.nextActivity();
        assertEquals(WallDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(mine, open.getStringExtra("wallId"));
    }

    @Test
    public void j40_aLivePushOntoTheEmptyTabShowsTheList() throws Exception {
        String me = newUserName("ne"), friend = newUserName("nl");
        registerAtServer(me, newPhone());
        user(friend);
        String mine = new JSONObject(http("POST", "wall", tokenOf(me), new JSONObject().put("text", "mine").toString())).getJSONObject("data").getString("id");
        DashboardActivity dash = login(me);
        ListView list = tab(dash, 4, WallNotificationFragment.class);
        // The empty-state view is a sibling of the list inside the same parent.
        View empty = ((View) list.getParent()).findViewById(R.id.rl_no_data);
        TestEnv.waitUntil("no notifications", () -> empty.getVisibility() == View.VISIBLE);

        inBackground(false);
        // A live push onto the empty tab swaps the empty view for the list.
        push(wallPush("wallLiked", friend, mine));
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Name " + friend + " liked your wall post", text(row(list, 0), R.id.textView_text));
    }
}
